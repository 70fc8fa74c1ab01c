/*
 * When run, sends a device id, a record id and a state code to the server through execute. A
 * non-empty reply is posted under ok; an empty reply, failed call or exception is posted under
 * error.
 */
package com.example.myrunnable;

import android.os.Handler;

public class AppStateRunnable extends BaseRunnable implements Runnable {
    private String guid; //设备序列号
    private int state ; //设备状态
    private String recordGuid;
    public AppStateRunnable( String url, String guid, String recordGuid, int state, int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.guid = guid;
        this.state = state;
        this.recordGuid = recordGuid;
    }

    @Override
    public void run() {

        execute(proxyService -> proxyService.AppState(this.address, this.guid, this.recordGuid,this.state ));
    }
}
