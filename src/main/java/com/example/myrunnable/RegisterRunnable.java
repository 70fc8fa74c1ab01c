/*
 * When run, registers a user with the server through executeTwo, using an id, a phone number, a
 * name, a user type, a project name and type, and an SMS code. A non-empty reply comes under ok,
 * anything else under error.
 */
package com.example.myrunnable;

import android.os.Handler;

public class RegisterRunnable extends BaseRunnable implements Runnable {

    String id;
    String tel;
    String name;
    String userType;
    String projectName;
    String projectType;
    String code;


    public RegisterRunnable(String url, String id, String tel, String name, String userType, String projectName, String projectType, String code, int ok, int error, Handler handler) {
        super(url, ok, error, handler);

        this.id = id;
        this.tel = tel;
        this.name = name;
        this.userType = userType;
        this.projectName = projectName;
        this.projectType = projectType;
        this.code = code;
    }

    @Override
    public void run() {
        // After address, the arguments go in the constructor's order.
        executeTwo(proxyService -> proxyService.RegisteredUser(this.address, this.id, this.tel, this.name, this.userType,this.projectName,this.projectType,this.code));
    }


}
