/*
 * Background thread that fetches and parses the version file, compares its "version" with the
 * installed version code, and reports SHOW_NOTICEDIALOG or NOUPGRADE on the given handler. The
 * parsed map stays in the public mHashMap for the receiver to read.
 */
package com.example.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

public class UpdateTask extends Thread {

    private String urlFile="";
    private Context mContext;
    public static final int SHOW_NOTICEDIALOG=10;
    public static final int NOUPGRADE=11;//当前暂无新版本

    /**
     * Set by the loop itself and from outside through stopUpdate; the loop checks it once per
     * pass.
     */
    public boolean stop=false;
    private Handler mHandler;
    public HashMap<String, String> mHashMap = new HashMap<String, String>();
    public UpdateTask(Context context, String urlfile,Handler handler){
        mContext = context;
        urlFile=urlfile;
        mHandler = handler;
    }
    @Override
    public void run() {

        while(!stop) {
            // 当前应用版本
            long local_ver = UtilHelper.getAppVersionCode(mContext);
            try {
                InputStream inStream = UtilHelper.getInputStreamFromUrl(urlFile);
                ParseXmlService service = new ParseXmlService();
                try {
                    mHashMap = service.parseXml(inStream);
                } finally {
                    // Closed when the version file cannot be parsed, too.
                    inStream.close();
                }
                // When parsing gives null, stop stays false and the loop fetches again.
                if (null != mHashMap) {
                    // E.g. a server "12" against local 11 sends SHOW_NOTICEDIALOG, and 11 or lower
                    // sends NOUPGRADE; a missing or non-numeric value throws and ends the loop
                    // through the last catch.
                    int ser_ver = Integer.valueOf(mHashMap.get("version"));
                    if (ser_ver > local_ver) {
                        // 通知主类，发现新版本
                        mHandler.sendEmptyMessage(SHOW_NOTICEDIALOG);
                    }else{
                        mHandler.sendEmptyMessage(NOUPGRADE);
                    }
                    stop=true;
                }
            } catch (InterruptedException e) {
                // Each failure ends the loop without sending any message to the handler.
                e.printStackTrace();
                stop=true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
                stop=true;
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
                stop=true;
            } catch (IOException e) {
                e.printStackTrace();
                stop=true;
            } catch (Exception e) {
                e.printStackTrace();
                stop=true;
            }
        }

    }
}
