/*
 * Stand-in for the Juphoon cloud SDK: one member of a room. Its video is a plain coloured view.
 */
package com.juphoon.cloud;

import android.graphics.Color;
import android.view.View;

public class JCMediaChannelParticipant {
    public static class ChangeParam {
    }

    private final JCClient client;
    boolean video = true;
    boolean audio = true;
    private JCMediaDeviceVideoCanvas canvas;

    JCMediaChannelParticipant(JCClient client) {
        this.client = client;
    }

    public String getDisplayName() {
        return client.getDisplayName();
    }

    public boolean isVideo() {
        return video;
    }

    /**
     * renderType and pictureSize are ignored; the view shows a flat colour, not the SDK's rendered
     * video.
     */
    public JCMediaDeviceVideoCanvas startVideo(int renderType, int pictureSize) {
        if (canvas == null) {
            View view = new View(client.context);
            view.setBackgroundColor(Color.rgb(40, 90, 140));
            canvas = new JCMediaDeviceVideoCanvas(view);
        }
        return canvas;
    }

    public void stopVideo() {
        canvas = null;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }
}
