package com.example.myrunnable;

import android.os.Handler;

public class GetUserInfoRunnable extends BaseRunnable implements Runnable {
    private String uniqID;
    /**
     * paramsStr is sent as the uniqID of the GetUserInfo request.
     */
    public GetUserInfoRunnable(String url, String paramsStr, int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.uniqID = paramsStr;
    }

    @Override
    public void run() {
        executeTwo((ProxyService)-> ProxyService.GetUserInfo(this.address, this.uniqID));
    }
}
