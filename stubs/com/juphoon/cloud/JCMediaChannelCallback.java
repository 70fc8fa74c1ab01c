/*
 * Stand-in for the Juphoon cloud SDK (video cloud, renderer and device), which cannot be had here.
 */
package com.juphoon.cloud;

public interface JCMediaChannelCallback {
    void onMediaChannelStateChange(int state, int code);

    void onMediaChannelPropertyChange(JCMediaChannel.PropChangeParam param);

    void onJoin(boolean succ, int code, String desc);

    void onLeave(int code, String desc);

    void onStop(boolean succ, int code);

    void onQuery(int callbackId, boolean succ, int code, JCMediaChannelQueryInfo queryInfo);

    void onParticipantJoin(JCMediaChannelParticipant participant);

    void onParticipantLeft(JCMediaChannelParticipant participant);

    void onParticipantUpdate(JCMediaChannelParticipant participant, JCMediaChannelParticipant.ChangeParam changeParam);

    void onParticipantVolumeChange(JCMediaChannelParticipant participant);

    void onMessageReceive(String from, String displayName, String msg);

    void onInviteSipUserResult(int requestId, boolean succ, int code);
}
