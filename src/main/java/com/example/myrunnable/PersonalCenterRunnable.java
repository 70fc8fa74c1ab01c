/*
 * When run, sends the edited user JSON and the user-project-job map to EditPersonalInfo through
 * execute. A non-empty reply goes under ok; an empty reply, failure or exception goes under error.
 */
package com.example.myrunnable;

import android.os.Handler;

public class PersonalCenterRunnable extends BaseRunnable implements Runnable {

    String data;
    String userProjectJobMap;


    public PersonalCenterRunnable(String url,String editUserJson, String userProjectJobMap, int ok, int error, Handler handler) {
        super(url, ok, error, handler);
        this.data = editUserJson;
        this.userProjectJobMap = userProjectJobMap;
    }

    @Override
    public void run() {
        execute(proxyService -> proxyService.EditPersonalInfo(this.address,data,userProjectJobMap) );
    }


}
