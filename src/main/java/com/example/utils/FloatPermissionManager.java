package com.example.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The overlay ("draw over other apps") permission that an incoming call needs.
 */
public class FloatPermissionManager {
    public static boolean isRequestFloatPermission(Activity activity) {
        return Settings.canDrawOverlays(activity);
    }

    /**
     * Opens this app's overlay permission page.
     */
    public static void jumpToSetting(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
