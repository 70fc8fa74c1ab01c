/*
 * When run, asks the server to unbind a phone number from a device id through execute. A non-empty
 * reply goes under ok; an empty reply, failure or exception goes under error.
 */
package com.example.myrunnable;

import android.os.Handler;

public class UntieVideoUserRunnable extends BaseRunnable implements Runnable {
    private String tel;//电话号码
    private String id;//设备序列号
    public UntieVideoUserRunnable(String url,String id,String tel,int ok,int error,Handler handler)
    {
        super(url, ok, error, handler);
        this.tel = tel;
        this.id = id;
    }

    @Override
    public void run() {

        execute(proxyService -> proxyService.UntieVideoUser(this.address,this.id,this.tel) );
    }
}
