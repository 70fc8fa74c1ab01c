/*
 * On every start command, reads the stored address and Tel and the push registration ID, and calls
 * ProxyService.DeviceOnLine with an empty position. It then asks the system to restart it if
 * killed. It keeps one Volley request queue for its life, created on the first start and stopped
 * in onDestroy; requestServer queues GET requests on it.
 */
package com.example.proxyservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.utils.SharedHelper;

public class TimeService extends Service {
    /**
     * Built with the service, so its token is whatever Token held at that moment.
     */
    private ProxyService proxyService = new ProxyService();
    private RequestQueue mQueue;
    private String deviceId;
    private SharedHelper helper;
    private  String data;
    /**
     * 请求的时间间隔 10s
     */
    final static int intervalTime=10*1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Rebuilt on every start command.
        helper=new SharedHelper(getApplicationContext());
        // One request queue for the service's life; onDestroy stops its threads.
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(getApplicationContext());
        }
        deviceId = JPushInterface.getRegistrationID(getApplicationContext());
        data="";
        String  httpUrl = String.format("%s/Service/CacheWebSvr.assx/DeviceOnLine?deviceId=%s&tel=%s&latLong=%s&token=TOKEN-PLACEHOLDER",
                helper.read("address","https://server.example:8203/"),deviceId,helper.read("Tel",""),data);
        // DeviceOnLine blocks until its GET finishes or fails; the latLong slot receives the empty
        // data string.
        proxyService.DeviceOnLine(helper.read("address","https://server.example:8203/"),deviceId,helper.read("Tel",""),data);

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again and repeats the DeviceOnLine call.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the foreground notification, if one was shown.
        stopForeground(true);
        if (mQueue != null) {
            mQueue.stop();
            mQueue = null;
        }
    }
    /**
     * Needs mQueue, so it works only between the first onStartCommand and onDestroy; replies are
     * logged and errors are dropped.
     */
    private void requestServer(String url){
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d("Config.TAG", "NetListenService->onResponse: "+response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        mQueue.add(request);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
