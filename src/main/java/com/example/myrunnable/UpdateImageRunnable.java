/*
 * Passes userGuid to BaseRunnable as its address and adds no run method or call of its own.
 */
package com.example.myrunnable;

import android.os.Handler;

public class UpdateImageRunnable extends BaseRunnable {
    public  UpdateImageRunnable(String userGuid,int ok, int error, Handler handler){
        super(userGuid, ok, error, handler);
    }
}
