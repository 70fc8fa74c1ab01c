/*
 * When run, fetches one dispatch by token and guid through execute. A non-empty reply goes under
 * ok, and an empty reply, failed call or exception goes under error.
 */
package com.example.myrunnable;

import android.os.Handler;

import com.example.proxyservice.ProxyService;
import com.example.proxyservice.ServiceResult;

public class GetDispatchRunnable extends BaseRunnable implements Runnable {
    private String token;
    private String guid;

    public GetDispatchRunnable(String url,String token,String guid, int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.token = token;
        this.guid = guid;
    }

    @Override
    public void run()
    {
        // The anonymous reader uses the outer address, token and guid as they were set in the
        // constructor.
        execute(new IServerDataReader() {
            @Override
            public ServiceResult Read(ProxyService proxyService) {
                return proxyService.GetDispatch(address,token,guid);
            }
        });
    }
}
