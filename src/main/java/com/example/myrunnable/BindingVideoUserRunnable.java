/*
 * When run, asks the server to bind a phone number, checked by an SMS code, to a device id. It
 * goes through executeTwo, so a non-empty reply comes under ok and anything else under error.
 */
package com.example.myrunnable;

import android.os.Handler;

public class BindingVideoUserRunnable extends BaseRunnable implements Runnable {
    private String deviceId;     //设备序列号
    private String tel;   //电话号码
    private String code;  //短信验证码
    public BindingVideoUserRunnable(String url, String deviceId, String tel, String code,int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.deviceId = deviceId;
        this.code = code;
        this.tel = tel;
    }

    @Override
    public void run() {
     executeTwo(proxyService -> proxyService.BindingVideoUser(this.address, this.deviceId, this.tel, this.code));
    }
}
