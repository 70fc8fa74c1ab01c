/*
 * Downloads a URL on its own thread into the app's first external files directory and reports to
 * the given handler. It sends DOWNLOAD messages carrying a percent under "progress", one empty
 * DOWNLOAD_FINISH at end of stream, or ERROR_VISITSD with text under "message" on any failure. The
 * caller constructs it and calls start(). setCancelUpdate(true) from another thread ends the loop
 * after the current chunk. mSavePath is filled in by run.
 */
package com.example.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadApkThread extends Thread
{
    //定义常量
    public static final int DOWNLOAD_FINISH = 21;
    /**
     * ERROR_VISITSD is the what code for every failure, not only storage trouble.
     */
    public static final int ERROR_VISITSD = 22;
    public static final int DOWNLOAD = 20;
    //是否取消更新 (set on the UI thread, read by the download loop)
    private volatile boolean cancelUpdate = false;

    private String mUrl;
    public String fileName;
    private Handler mHandler;
    private Context context;

    public String mSavePath;          //不能写final

    public DownloadApkThread(String mUrl, String fileName, Handler mHandler, Context context) {
        //传递参数
        this.mUrl = mUrl;
        this.fileName = fileName;
        this.mHandler = mHandler;
        this.context = context;
    }

    @Override
    public void run()
    {
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try
        {
            // 判断SD卡是否存在，并且是否具有读写权限
            if (Environment.getExternalStorageState().equals(Environment
                    .MEDIA_MOUNTED))
            {
                //应用外部存储路径
                File[] externalFilesDirs = context.getExternalFilesDirs(null);
                if (externalFilesDirs != null && externalFilesDirs.length > 0)
                {
                    // Only the first directory returned is used.
                    mSavePath = externalFilesDirs[0].getPath();
                }
                else
                {
                    throw new Exception("获取APK外部储存失败");
                }
                //进行下载
                URL url = new URL(mUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.connect();
                // This is -1 when the server sends no content length.
                int length = conn.getContentLength();
                is = conn.getInputStream();

                File file = new File(mSavePath);
                if (!file.exists())
                {
                    // mkdir creates only the last path level.
                    file.mkdir();
                }
                File apkFile = new File(mSavePath, fileName);
                fos = new FileOutputStream(apkFile);
                int count = 0;
                byte[] buffer = new byte[1024];

                while (true)
                {
                    int numread = is.read(buffer);
                    // At end of stream read returns -1, so count drops by one, but the progress
                    // from that pass is never sent.
                    count += numread;
                    // Without a content length (-1) no share can be told, so progress stays 0.
                    int progress = length > 0 ? (int) (((float) count / length) * 100) : 0;


                    if (numread > 0)
                    {

                        // Progress goes out before the chunk is written, once per chunk of up to
                        // 1024 bytes. For example, 512000 of 1024000 bytes gives 50.
                        sendMessage(DOWNLOAD, false, progress);
                        fos.write(buffer, 0, numread);
                    }
                    else
                    {
                        // The finish message has only its what code and no bundle.
                        sendMessage(DOWNLOAD_FINISH, true, 0);
                        break;
                    }
                    // A cancel breaks out here and leaves a partial file. Neither a finish nor an
                    // error message is sent.
                    if (cancelUpdate)
                    {
                        break;
                    }
                }
            }
            else
            {
                // The storage-state failure uses the text overload, the same as the exceptions
                // below.
                sendMessage(ERROR_VISITSD, "SD卡没有读写权限");
            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            Log.e("DownloadApkThread",Log.getStackTraceString(e));
            sendMessage(ERROR_VISITSD, e.getMessage());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.e("DownloadApkThread",Log.getStackTraceString(e));
            sendMessage(ERROR_VISITSD, e.getMessage());
        } catch (Exception e) {
            // This thread has no looper for a toast: the handler shows the error, as above.
            e.printStackTrace();
            sendMessage(ERROR_VISITSD, e.getMessage());
        }
        finally
        {
            // Closed on every path, an error mid-download included.
            try
            {
                // The null checks cover failures before a stream was opened. The input stream is
                // still closed after the output stream.
                if (fos != null) fos.close();
                if (is != null) is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * isEmpty picks a bare message with only what; otherwise progress is put in a bundle under
     * "progress".
     */
    private void sendMessage(int what, boolean isEmpty, int progress)
    {
        if (isEmpty)
        {
            mHandler.sendEmptyMessage(what);
        }
        else
        {
            Bundle bundle = new Bundle();
            bundle.putInt("progress", progress);
            Message msgMessage = mHandler.obtainMessage();
            msgMessage.what = what;
            msgMessage.setData(bundle);

            //发送消息
            mHandler.sendMessage(msgMessage);
        }
    }
    /**
     * The text goes under "message" and can be null, because e.getMessage() may return null.
     */
    private void sendMessage(int what, String message)
    {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        Message msgMessage = mHandler.obtainMessage();
        msgMessage.what = what;
        msgMessage.setData(bundle);

        //发送消息
        mHandler.sendMessage(msgMessage);
    }
    /**
     * The flag is volatile, so the download thread sees the change on its next check.
     */
    public void setCancelUpdate(boolean cancelUpdate)
    {
        this.cancelUpdate = cancelUpdate;
    }
}
