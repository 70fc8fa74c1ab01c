package com.example.utils;

/**
 * The type of BaseActivity's cache field; nothing reads or writes through it yet.
 */
public class ACache {
}
