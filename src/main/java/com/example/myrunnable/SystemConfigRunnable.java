/*
 * When run, looks up system configuration by keyWord through executeTwo. A non-empty reply goes
 * under ok, and everything else goes under error.
 */
package com.example.myrunnable;

import android.os.Handler;

public class SystemConfigRunnable extends BaseRunnable implements Runnable{


    String keyWord;


    public SystemConfigRunnable(String url, String keyWord, int ok, int error, Handler handler) {
        super(url, ok, error, handler);
        this.keyWord = keyWord;
    }

    @Override
    public void run() {
        executeTwo(proxyService -> proxyService.SystemConfig(this.address, this.keyWord) );
    }


}
