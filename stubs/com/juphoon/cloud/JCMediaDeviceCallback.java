/*
 * Stand-in for the Juphoon cloud SDK (video cloud, renderer and device), which cannot be had here.
 */
package com.juphoon.cloud;

/**
 * Device event callbacks; JCMediaDevice.create here accepts one but keeps none.
 */
public interface JCMediaDeviceCallback {
    void onCameraUpdate();

    void onAudioOutputTypeChange(int type);

    void onRenderStart(JCMediaDeviceVideoCanvas canvas);

    void onRenderReceived(JCMediaDeviceVideoCanvas canvas);
}
