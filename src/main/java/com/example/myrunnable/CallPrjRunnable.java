package com.example.myrunnable;

import android.os.Handler;

/**
 * When run, calls CallPrjCache for one device id through executeTwo. A non-empty reply goes under
 * ok; an empty reply, failure or exception goes under error.
 */
public class CallPrjRunnable extends BaseRunnable implements Runnable {
    private String deviceId;  //设备序列号
    public CallPrjRunnable(String url,  String deviceId,  int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        executeTwo(proxyService -> proxyService.CallPrjCache(this.address, this.deviceId));
    }
}
