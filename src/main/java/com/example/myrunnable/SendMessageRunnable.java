/*
 * When run, asks the server to send an SMS to tel through execute. A non-empty reply goes under
 * ok; an empty reply, failure or exception goes under error.
 */
package com.example.myrunnable;

import android.os.Handler;

import com.example.proxyservice.ProxyService;
import com.example.proxyservice.ServiceResult;

import java.io.UnsupportedEncodingException;

public class SendMessageRunnable extends BaseRunnable implements Runnable{
    private String tel;
    public SendMessageRunnable(String url, String tel, int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.tel = tel;
    }

    @Override
    public void run() {

        execute(new IServerDataReader() {
            @Override
            public ServiceResult Read(ProxyService proxyService) throws UnsupportedEncodingException {
                return proxyService.SendSMSMessage(address, tel);
            }
        });
    }
}
