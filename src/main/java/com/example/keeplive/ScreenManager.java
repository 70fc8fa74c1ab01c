/*
 * Declares an empty class in the keep-alive package, with no members.
 */
package com.example.keeplive;

public class ScreenManager {
}
