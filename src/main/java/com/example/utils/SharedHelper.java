/*
 * Holds preference key names and fixed app constants, and wraps one private SharedPreferences
 * file, "mysetting", with typed save and read calls. Each call reopens the file by name, writes
 * use apply so they reach disk in the background, and a key should be read back with the same type
 * it was saved with.
 */
package com.example.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedHelper {
    public  static  final  String SMS="sms";
    public static  final  String status="status";
    public static  final  String ROOM="room";
    public static final String POSITION="position";
    public static final String ADDRESS="address";
    public static final String DEFAULTADDRESS="https://server.example:8203/";
    public  static final String PUBLIC_Key="MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDARwhHch00lPCOn8ztfujtvwsb\n" +
            "VZDoduI/qdGKHUZduF5T5KBmB+Sb5V+HpZ6g7ft/6O5ohd6quShFPixEj1BwE50K\n" +
            "TWcVnqUByJOhc5cLQc9waD+cuC/ljkqwvRCLvbKkPOa4eLz1V/aojEIAC/ZDvBqv\n" +
            "CgQEi3iMycHy1vW/WQIDAQAB";
    /**
     * Holds a {0} placeholder where the verification code goes.
     */
    public static final String MsgContent="【视频绑定】您的验证码是{0},如果非本人操作，可不必理会（微信公众平台验证码，五分钟内有效）";
    public static  final  String Token="Token";
    public  static  final  String personGuid="PersonGuid";
    public static final  String USERID="userId";
    /**
     * Key of the user's role (TypeCode).
     */
    public static  final  String PersonType="3";
    public static final  String RecordGuid="RecordGuid";
    public static  final  String  Tel="Tel";
    public  static  final  String Guid="Guid";
    public static  final  String UserName="UserName";
    private  Context mContext;

    /**
     * Leaves mContext null; from such an instance only the static constants are usable, since
     * every save and read method dereferences mContext.
     */
    public  SharedHelper(){
    }

    public SharedHelper(Context context){
        this.mContext=context;
    }
    /**
     * apply returns before the write reaches disk, but a read right after still sees the new value
     * through the in-memory copy.
     */
    public  void save(String key,String value){
        SharedPreferences settings = mContext.getSharedPreferences("mysetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public  void save(String key,boolean value){
        SharedPreferences settings = mContext.getSharedPreferences("mysetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
    public  String read(String key,String defaultValue){
        SharedPreferences read = mContext.getSharedPreferences("mysetting", Context.MODE_PRIVATE);
        String value = read.getString(key, defaultValue);
       return  value;
    }

    /**
     * Returns the boxed result of getBoolean, which is never null.
     */
    public  Boolean readBoolean(String key,boolean defaultValue){
        SharedPreferences read = mContext.getSharedPreferences("mysetting", Context.MODE_PRIVATE);
        Boolean value = read.getBoolean(key, defaultValue);
        return  value;
    }

    public void save(String key,int value){
        SharedPreferences settings = mContext.getSharedPreferences("mysetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Reading a key that was saved as a String or boolean makes getInt throw ClassCastException.
     */
    public int read(String key,int defaultValue){
        SharedPreferences settings = mContext.getSharedPreferences("mysetting", Context.MODE_PRIVATE);
        int value = settings.getInt(key, defaultValue);
        return value;
    }
}
