/*
 * When run, fetches the site configuration from address with no other arguments, through execute.
 * A non-empty reply goes to the Handler under ok; an empty reply, failure or exception goes under
 * error.
 */
package com.example.myrunnable;

import android.os.Handler;

import com.example.proxyservice.ProxyService;
import com.example.proxyservice.ServiceResult;

public class GetSiteConfigRunnable extends BaseRunnable implements Runnable{

    public GetSiteConfigRunnable( String url,int ok, int error, Handler handler)
    {
        super(url,ok, error, handler);
    }

    @Override
    public void run() {

        execute(new IServerDataReader() {
            @Override
            public ServiceResult Read(ProxyService proxyService) {
                return proxyService.getSiteConfig(address);
            }
        });
    }
}
