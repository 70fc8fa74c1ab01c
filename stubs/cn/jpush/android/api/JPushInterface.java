/*
 * Stand-in for the JPush push SDK, which cannot be had here. It gives each install its own
 * registration ID, kept in the app's preferences, and makes no network call.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    /** There is nothing to log: the stand-in makes no calls. */
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        getRegistrationID(context);
    }

    /**
     * The ID is made locally and is ready on the first call. The real JPush SDK instead obtains it
     * by registering with its server.
     */
    public static String getRegistrationID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("jpush_stub", Context.MODE_PRIVATE);
        String id = preferences.getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            preferences.edit().putString("registrationId", id).apply();
        }
        return id;
    }
}
