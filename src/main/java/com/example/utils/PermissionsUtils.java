/*
 * Asks the system AppOpsManager, through a reflective checkOp call, whether this package may draw
 * overlay windows; any failure along the way reads as not allowed.
 */
package com.example.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;

public class PermissionsUtils extends AppCompatActivity {

    /**
     * 判断是否有悬浮窗口权限
     *
     * @return 是否有权限
     */
    public boolean isAlertWindowAllowed() {
        try {
            // getSystemService and getPackageName come from the Activity base class, so this needs
            // an attached Activity instance.
            Object systemService = getSystemService(Context.APP_OPS_SERVICE);
            if (systemService == null) {
                return false;
            }
            // 24 为悬浮窗口权限的操作码
            Method method = systemService.getClass().getMethod("checkOp", int.class, int.class, String.class);
            if (method == null) {
                return false;
            } else {
                // Outside an incoming binder call getCallingUid gives this process's uid; only
                // MODE_ALLOWED counts as true.
                return  (int) method.invoke(systemService, 24, Binder.getCallingUid(), getPackageName()) == AppOpsManager.MODE_ALLOWED;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }




}
