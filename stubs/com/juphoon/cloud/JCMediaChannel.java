/*
 * Stand-in for the Juphoon cloud SDK's media channel (rooms), which cannot be had here. Rooms are
 * shared between the clients of one process: joining, leaving, stopping and changing what one
 * sends reach every member's callback on the main thread. No network call is made.
 */
package com.juphoon.cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCMediaChannel {
    public static class JoinParam {
        public int maxResolution;
        public int framerate;
        public String password;
    }

    public static class PropChangeParam {
    }

    private static final Map<String, List<JCMediaChannel>> rooms = new HashMap<>();

    /**
     * Nothing here reads this flag, and this stub never sends volume changes, while the SDK
     * reports them through the callback when it is set.
     */
    public boolean volumeChangeNotify = true;
    private final JCClient client;
    private final JCMediaChannelCallback callback;
    private final JCMediaChannelParticipant self;
    private String roomId;
    private boolean audioOutput = true;

    private JCMediaChannel(JCClient client, JCMediaChannelCallback callback) {
        this.client = client;
        this.callback = callback;
        this.self = new JCMediaChannelParticipant(client);
    }

    /**
     * The device argument is ignored in this stub.
     */
    public static JCMediaChannel create(JCClient client, JCMediaDevice device, JCMediaChannelCallback callback) {
        return new JCMediaChannel(client, callback);
    }

    /**
     * joinParam is ignored here, so a room password, resolution and frame rate have no effect,
     * unlike the SDK, which applies them to the room.
     */
    public boolean join(String roomId, JoinParam joinParam) {
        if (client.getState() != JCClient.STATE_LOGINED || this.roomId != null) {
            return false;
        }
        List<JCMediaChannel> members;
        synchronized (rooms) {
            members = rooms.computeIfAbsent(roomId, k -> new ArrayList<>());
            members.add(this);
        }
        this.roomId = roomId;
        client.mainHandler.post(() -> callback.onJoin(true, 0, roomId));
        for (JCMediaChannel other : others()) {
            client.mainHandler.post(() -> other.callback.onParticipantJoin(self));
        }
        return true;
    }

    public boolean leave() {
        if (roomId == null) {
            return false;
        }
        List<JCMediaChannel> others = others();
        synchronized (rooms) {
            rooms.get(roomId).remove(this);
        }
        roomId = null;
        client.mainHandler.post(() -> callback.onLeave(0, ""));
        for (JCMediaChannel other : others) {
            client.mainHandler.post(() -> other.callback.onParticipantLeft(self));
        }
        return true;
    }

    /**
     * Ends the room for every member.
     */
    public boolean stop() {
        if (roomId == null) {
            return false;
        }
        List<JCMediaChannel> members;
        synchronized (rooms) {
            members = rooms.remove(roomId);
        }
        for (JCMediaChannel member : members) {
            member.roomId = null;
            client.mainHandler.post(() -> member.callback.onStop(true, 0));
        }
        return true;
    }

    public List<JCMediaChannelParticipant> getParticipants() {
        List<JCMediaChannelParticipant> participants = new ArrayList<>();
        synchronized (rooms) {
            for (JCMediaChannel member : roomId == null ? new ArrayList<JCMediaChannel>() : rooms.get(roomId)) {
                participants.add(member.self);
            }
        }
        return participants;
    }

    public JCMediaChannelParticipant getSelfParticipant() {
        return roomId == null ? null : self;
    }

    public boolean enableUploadAudioStream(boolean enable) {
        self.audio = enable;
        notifyUpdate();
        return true;
    }

    public boolean enableUploadVideoStream(boolean enable) {
        self.video = enable;
        notifyUpdate();
        return true;
    }

    public boolean getUploadLocalAudio() {
        return self.audio;
    }

    public boolean enableAudioOutput(boolean enable) {
        audioOutput = enable;
        return true;
    }

    /**
     * Only room, member count and output flag are reported, not the media statistics the SDK
     * gives.
     */
    public String getStatistics() {
        return "room=" + roomId + " members=" + getParticipants().size() + " audioOutput=" + audioOutput;
    }

    private List<JCMediaChannel> others() {
        List<JCMediaChannel> others = new ArrayList<>();
        synchronized (rooms) {
            if (roomId != null) {
                others.addAll(rooms.get(roomId));
            }
        }
        others.remove(this);
        return others;
    }

    private void notifyUpdate() {
        if (roomId == null) {
            return;
        }
        List<JCMediaChannel> members = others();
        members.add(this);
        for (JCMediaChannel member : members) {
            client.mainHandler.post(() -> member.callback.onParticipantUpdate(self, new JCMediaChannelParticipant.ChangeParam()));
        }
    }
}
