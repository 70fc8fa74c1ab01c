/*
 * Stand-in for the Juphoon cloud SDK's media device (camera and speaker), which cannot be had
 * here. It only keeps the state the app sets.
 */
package com.juphoon.cloud;

/**
 * Keeps speaker and camera-facing flags in memory only; create ignores its callback, and the
 * camera and screen-capture property setters do nothing.
 */
public class JCMediaDevice {
    public boolean defaultSpeakerOn;
    final JCClient client;
    private boolean speakerOn;
    private boolean frontCamera = true;

    private JCMediaDevice(JCClient client) {
        this.client = client;
    }

    public static JCMediaDevice create(JCClient client, JCMediaDeviceCallback callback) {
        return new JCMediaDevice(client);
    }

    public void setCameraProperty(int width, int height, int framerate) {
    }

    public void setScreenCaptureProperty(int width, int height, int framerate) {
    }

    public void enableSpeaker(boolean enable) {
        speakerOn = enable;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }
}
