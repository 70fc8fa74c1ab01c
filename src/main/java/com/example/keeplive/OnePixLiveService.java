/*
 * Runs a started service that watches screen on and off events. When the screen turns off, it
 * launches LiveActivity in a new task. When the screen turns on, it broadcasts the "LiveActivity"
 * action. The listener is created on the first start command and released in onDestroy.
 */
package com.example.keeplive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class OnePixLiveService extends Service {
    public static final String TAG = OnePixLiveService.class.getSimpleName();
    private ScreenBroadcastListener listener;

    /**
     * Starts the service with an explicit intent; repeat calls reach onStartCommand of the running
     * instance rather than creating a second one.
     */
    public static void toLiveService(Context context) {
        context.startService(new Intent(context, OnePixLiveService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // One listener serves the service's life, however often it is started; onDestroy removes it.
        if (listener != null) {
            return START_REDELIVER_INTENT;
        }
        listener = new ScreenBroadcastListener(this);
        listener.registerListener(new ScreenBroadcastListener.ScreenStateListener() {
            @Override
            public void onScreenOn(Context context, Intent intent) {
                Log.e(TAG, "开屏");
                context.sendBroadcast(new Intent("LiveActivity"));
            }

            @Override
            public void onScreenOff(Context context, Intent intent) {
                Log.e(TAG, "锁屏");

                Intent liveIntent = new Intent(context, LiveActivity.class);
                // Required because the activity is started from a service context, which has no
                // task of its own to hold it.
                liveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(liveIntent);
            }

        });

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.unregisterListener();
            listener = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
