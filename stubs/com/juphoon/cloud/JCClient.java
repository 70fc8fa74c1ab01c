/*
 * Stand-in for the Juphoon cloud SDK's client, which cannot be had here. Login succeeds for any
 * non-empty user id, in process and without a network call; callbacks come on the main thread.
 */
package com.juphoon.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class JCClient {
    public static final int STATE_IDLE = 1;
    public static final int STATE_LOGINED = 3;

    public static class CreateParam {
    }

    public static class LoginParam {
        public String serverAddress;
    }

    final Context context;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final JCClientCallback callback;
    private int state = STATE_IDLE;
    private String userId;
    private String displayName;

    private JCClient(Context context, JCClientCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public static JCClient create(Context context, String appKey, JCClientCallback callback, CreateParam createParam) {
        return new JCClient(context, callback);
    }

    public int getState() {
        return state;
    }

    public String getDisplayName() {
        return displayName == null || displayName.isEmpty() ? userId : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Password and loginParam are ignored, so any password logs in; the SDK checks credentials
     * with its server and can report a failed login.
     */
    public boolean login(String userId, String password, LoginParam loginParam) {
        if (userId == null || userId.isEmpty()) {
            return false;
        }
        this.userId = userId;
        mainHandler.post(() -> {
            state = STATE_LOGINED;
            callback.onClientStateChange(STATE_LOGINED, 0);
            callback.onLogin(true, 0);
        });
        return true;
    }
}
