package com.example.keeplive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Passes the system's screen on and screen off broadcasts to a ScreenStateListener.
 */
public class ScreenBroadcastListener {
    private final Context context;
    private BroadcastReceiver receiver;

    public interface ScreenStateListener {
        void onScreenOn(Context context, Intent intent);

        void onScreenOff(Context context, Intent intent);
    }

    public ScreenBroadcastListener(Context context) {
        this.context = context;
    }

    public void registerListener(ScreenStateListener listener) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    listener.onScreenOn(context, intent);
                } else {
                    listener.onScreenOff(context, intent);
                }
            }
        };
        context.registerReceiver(receiver, filter);
    }

    public void unregisterListener() {
        context.unregisterReceiver(receiver);
    }
}
