/*
 * Stand-in for the Juphoon cloud SDK: the result of a room query, which the app never reads.
 */
package com.juphoon.cloud;

/**
 * An empty class that carries no data.
 */
public class JCMediaChannelQueryInfo {
}
