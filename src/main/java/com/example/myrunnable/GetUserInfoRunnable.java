/*
 * When run, fetches user info by uniqID through executeTwo. The non-empty reply comes under ok; an
 * empty reply, failure or exception comes under error.
 */
package com.example.myrunnable;

import android.os.Handler;

public class GetUserInfoRunnable extends BaseRunnable implements Runnable {
    private String uniqID;
    public GetUserInfoRunnable(String url, String uniqID, int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.uniqID = uniqID;
    }

    @Override
    public void run() {
        executeTwo(proxyService -> proxyService.GetUserInfo(this.address, this.uniqID));
    }
}
