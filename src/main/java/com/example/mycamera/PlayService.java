package com.example.mycamera;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Brings up the incoming-call screen; PlayActivity stops this service when it closes.
 */
public class PlayService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent play = new Intent(this, PlayActivity.class);
        play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(play);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
