/*
 * When run, asks GetTel for the data tied to one device id through executeTwo. A non-empty reply
 * goes under ok, everything else under error.
 */
package com.example.myrunnable;

import android.os.Handler;

public class GetTelRunnable extends BaseRunnable implements Runnable{

    private String deviceId; //设备序列号

    public GetTelRunnable(String url,String deviceId, int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.deviceId = deviceId;
    }
    @Override
    public void run()
    {
        executeTwo(proxyService -> proxyService.GetTel(this.address, this.deviceId));
    }
}
