/*
 * Stand-in for the Juphoon cloud SDK's video renderer: a plain view in place of video.
 */
package com.juphoon.cloud;

import android.view.View;

/**
 * Wraps the view handed to its package-private constructor.
 */
public class JCMediaDeviceVideoCanvas {
    private final View videoView;

    JCMediaDeviceVideoCanvas(View videoView) {
        this.videoView = videoView;
    }

    public View getVideoView() {
        return videoView;
    }
}
