/*
 * Starts a DeviceOnlineRunnable on a new thread each time the service is created or started. The
 * runnable gets the stored address and Tel, the push registration ID, the last GPS position as
 * text and a main-thread handler. On Android 6 or later, if neither location permission is held,
 * only a log line is written and no thread starts.
 */
package com.example.proxyservice;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import cn.jpush.android.api.JPushInterface;

import com.example.myrunnable.DeviceOnlineRunnable;
import com.example.utils.SharedHelper;

public class PushMessageService extends Service {
  public  PushMessageService()
  {

  }

    @Override
    public void onCreate() {
        super.onCreate();
      // The first start runs pushMessage twice, here and again in onStartCommand, so two runnables
      // start.
      pushMessage();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        pushMessage();
      return super.onStartCommand(intent,flags,startId);
    }

    private  void  pushMessage()
    {
        Log.i("推送接口","推送接口");
        SharedHelper sharedHelper=new SharedHelper(getApplicationContext());
        String registerId =JPushInterface.getRegistrationID(getApplicationContext());
        // Below Android 6 the check is skipped; otherwise holding either the fine or the coarse
        // permission is enough to go on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            Log.e("权限","暂无位置权限");
        }
        else {
            String latlong = "";
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // This is null when no GPS fix is cached, or when only the coarse permission is held
            // where GPS needs the fine one. latlong then stays empty.
            Location location = null;
            try {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            if(location!=null)
            {
                // Written as {latitude,longitude}, e.g. {30.5,114.3}.
                latlong = "{"+location.getLatitude()+","+location.getLongitude()+"}";
            }
            // Each call starts a fresh thread; the address falls back to the default and Tel to
            // empty when not stored.
            Thread thread = new Thread(new DeviceOnlineRunnable(sharedHelper.read("address","https://server.example:8203/"), registerId,sharedHelper.read("Tel",""),latlong,2,-2,handler));
            thread.start();
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
       // Returning null means clients can only start this service, not bind to it.
       return  null;
    }



    /**
     * Bound to the main looper, so messages the runnable sends here are handled on the main
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
        }
    };
}
