/*
 * Keeps a static reference to the running Application and, once per process at startup, turns on
 * JPushInterface debug mode, initializes it, and initializes the JCRoom singleton. It also holds
 * an in-memory flag for whether a new version exists.
 */
package com.example.mycamera;

import android.app.Application;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.example.utils.JCRoom;

public class MyApplication extends Application {
    private static final String TAG = "JIGUANG-Example";

    private static MyApplication instance = null;

    private boolean _haveNewVersion;

    @Override
    public void onCreate(){
        Log.d(TAG, "[ExampleApplication] onCreate");
        super.onCreate();

        // getInstance returns null until this assignment has run.
        instance = this;

        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

        // sdk初始化
        JCRoom.getInstance().initialize();
    }

    public static MyApplication getInstance(){
        return instance;
    }

    public boolean getHaveNewVersion() {
        return _haveNewVersion;
    }

    public void setHaveNewVersion(boolean haveNewVersion) {
        this._haveNewVersion = haveNewVersion;
    }

}
