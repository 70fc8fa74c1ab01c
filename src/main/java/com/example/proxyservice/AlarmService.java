package com.example.proxyservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.mycamera.PlayService;
import com.example.myrunnable.CallPrjRunnable;
import com.example.utils.SharedHelper;

/**
 * Each run reports the device online, asks the server for a call waiting for this device, and
 * sets an alarm to run again after TimeService's interval. A waiting call brings up PlayService.
 */
public class AlarmService extends Service {
    private SharedHelper helper;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        helper = new SharedHelper(getApplicationContext());
        startService(new Intent(this, PushMessageService.class));
        String deviceId = JPushInterface.getRegistrationID(getApplicationContext());
        new Thread(new CallPrjRunnable(helper.read("address", SharedHelper.DEFAULTADDRESS), deviceId, 1, -1, handler)).start();

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent next = PendingIntent.getService(this, 0, new Intent(this, AlarmService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + TimeService.intervalTime, next);
        return START_STICKY;
    }

    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (msg.what != 1) {
                return;
            }
            JSONObject reply = JSON.parseObject(data.getString("result"));
            // Data is "" when no call is waiting.
            JSONObject call = reply.getIntValue("ErrorCode") == 0 ? reply.getJSONObject("Data") : null;
            if (call == null) {
                return;
            }
            helper.save(SharedHelper.Guid, call.getString("Guid"));
            helper.save(SharedHelper.RecordGuid, call.getString("RecordGuid"));
            helper.save(SharedHelper.ROOM, call.getString("Room"));
            startService(new Intent(AlarmService.this, PlayService.class));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
