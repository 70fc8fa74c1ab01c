/*
 * Reports whether a service with the given fully qualified class name appears among the running
 * services the ActivityManager returns.
 */
package com.example.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class ServiceUtils {

    Context context;

    public ServiceUtils(Context context){
        this.context=context;
    }

    public boolean serviceIsRun(String serviceName ){
        boolean isRun = false;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 40 entries are searched, so a match beyond them reads as not running.
        List<ActivityManager.RunningServiceInfo> servicesList =activityManager.getRunningServices(40);
        if (servicesList.size() <= 0) {
            return isRun;
        }
        for (int i = 0; i < servicesList.size(); i++){
            // Exact match on the full class name, e.g. "com.example.Foo" does not match "Foo".
            if(servicesList.get(i).service.getClassName().equals(serviceName)){

                isRun = true;
                break;
            }
        }
        return isRun;
    }
}
