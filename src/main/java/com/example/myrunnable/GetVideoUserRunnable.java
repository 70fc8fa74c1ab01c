/*
 * When run, hands execute a reader that returns null. execute then throws at getOk, catches the
 * exception and sends it under error, so the Handler never gets an ok message from this class.
 */
package com.example.myrunnable;

import android.os.Handler;

import com.example.proxyservice.ProxyService;
import com.example.proxyservice.ServiceResult;

public class GetVideoUserRunnable extends BaseRunnable implements Runnable{
    private String id;
    public GetVideoUserRunnable(String address,String id,int ok, int error, Handler handler) {
        super(address,ok, error, handler);
        this.id = id;
    }

    @Override
    public void run() {

        execute(new IServerDataReader() {
            @Override
            public ServiceResult Read(ProxyService proxyService) {
                return null;
            }
        });
    }
}
