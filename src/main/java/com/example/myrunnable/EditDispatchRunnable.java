/*
 * When run, submits dispatch data with a token through SubmitDispatch. It uses executePost, so
 * whatever a successful call returns is sent under ok.
 */
package com.example.myrunnable;

import android.os.Handler;

public class EditDispatchRunnable extends BaseRunnable implements Runnable {
    private String token;
    private String data;

    public EditDispatchRunnable(String url,String token,String data, int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.data = data;
        this.token = token;
    }

    /**
     * executePost sends even an empty reply under ok, and a failure under error.
     */
    @Override
    public void run() {
        // executePost declares throws Exception, so the call needs this catch even though
        // executePost reports its own exceptions.
        try {
            executePost(proxyService -> proxyService.SubmitDispatch(this.address,token,data) );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
