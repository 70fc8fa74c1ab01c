package com.example.mycamera;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.juphoon.cloud.JCMediaChannelParticipant;
import com.juphoon.cloud.JCMediaDeviceVideoCanvas;

/**
 * One tile of the meeting screen: the video view of its participant with the name below it.
 */
public class RoomItem {
    private final ConstraintLayout constraintLayout;
    private final TextView tvName;
    private JCMediaChannelParticipant participant;
    private JCMediaDeviceVideoCanvas canvas;
    private SubViewRect subViewRect;

    public RoomItem(MainActivity activity) {
        constraintLayout = new ConstraintLayout(activity);
        constraintLayout.setBackgroundColor(Color.DKGRAY);
        tvName = new TextView(activity);
        tvName.setId(View.generateViewId());
        tvName.setTextColor(Color.WHITE);
        tvName.setGravity(Gravity.CENTER);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        constraintLayout.addView(tvName, params);
    }

    public ConstraintLayout getConstraintLayout() {
        return constraintLayout;
    }

    public JCMediaChannelParticipant getJCMediaChannelParticipant() {
        return participant;
    }

    public void setJCMediaChannelParticipant(JCMediaChannelParticipant participant) {
        this.participant = participant;
    }

    public void setSubViewRect(SubViewRect subViewRect) {
        this.subViewRect = subViewRect;
    }

    /**
     * Stops the participant's video and leaves the tile empty.
     */
    public void reset() {
        stopVideo();
        participant = null;
        tvName.setText("");
    }

    /**
     * Shows the participant's name, and its video while the participant sends video.
     */
    public void deal() {
        if (participant == null) {
            return;
        }
        tvName.setText(participant.getDisplayName());
        if (participant.isVideo() && canvas == null) {
            canvas = participant.startVideo(0, MyHelper.caclRequestVideoSize(subViewRect));
            constraintLayout.addView(canvas.getVideoView(), 0, new ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        } else if (!participant.isVideo()) {
            stopVideo();
        }
    }

    private void stopVideo() {
        if (canvas != null) {
            constraintLayout.removeView(canvas.getVideoView());
            participant.stopVideo();
            canvas = null;
        }
    }
}
