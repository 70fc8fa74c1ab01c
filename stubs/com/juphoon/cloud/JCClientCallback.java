/*
 * Stand-in for the Juphoon cloud SDK (video cloud, renderer and device), which cannot be had here.
 */
package com.juphoon.cloud;

public interface JCClientCallback {
    void onLogin(boolean succ, int errorCode);

    void onLogout(int code);

    void onClientStateChange(int state, int code);
}
