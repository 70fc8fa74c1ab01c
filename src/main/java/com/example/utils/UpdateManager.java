/*
 * Drives an in-app upgrade on the main thread: one non-cancelable progress dialog serves both the
 * version check and the download, and mHandler turns worker-thread messages into progress,
 * installation or error dialogs. The caller's mainHandler receives only UpdateTask.NOUPGRADE. The
 * context must be an Activity, since a started install finishes it.
 */
package com.example.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.example.mycamera.MyApplication;
import com.example.mycamera.R;

import java.io.File;
import java.util.Arrays;

/**
 * checkUpdate runs UpdateTask on url + "/version.xml" and gets its answer on mHandler. A newer
 * version starts DownloadApkThread, whose DOWNLOAD, DOWNLOAD_FINISH and ERROR_VISITSD messages
 * carry progress, completion and error. The APK is installed only if its signatures match the
 * installed app's.
 */
public class UpdateManager {
    /**
     * Static, so constructing another UpdateManager changes the base URL for every instance.
     */
    private static String url = "";
    private String VERFILE = "/version.xml";
    private ProgressBar mProgress;
    private Dialog mDownloadDialog;
    private Context mContext;
    private UpdateTask utask;
    private Handler mainHandler;
    private DownloadApkThread downloader;

    /**
     * The field initializers create mHandler here, bound to this thread's Looper, so construction
     * must happen on a thread that has one, normally the main thread.
     */
    public UpdateManager(Context context, String fileUrl, MyApplication app, Handler mainhandler){
        this.app = app;
        url=fileUrl;
        mContext=context;
        mainHandler = mainhandler;
        initDialog();
    }

    /**
     * 检查是否有新版本
     */
    public void checkUpdate(){
        // E.g. a base of "X" is fetched as "X/version.xml".
        String verurl=url+VERFILE;
        mDownloadDialog.setTitle("正在检查版本...");
        mDownloadDialog.show();
        utask = new UpdateTask(mContext, verurl, mHandler);
        utask.start();
    }
    /**
     * Sets both the interrupt and the stop flag; the task ends at its next loop check, and a
     * message it already sent still arrives.
     */
    public void stopUpdate(){
        if(utask!=null)
            if(utask.isAlive()){
                utask.interrupt();
                utask.stop=true;
            }
    }
    /**
     * 准备下载
     */
    private void readyDownload(String downUrl,String downName,Context context){
        // Marks on the application that a newer version exists before the download starts.
        app.setHaveNewVersion(true);
        mDownloadDialog.setTitle("正在下载新版本");
        mDownloadDialog.show();
        downloader = new DownloadApkThread(downUrl, downName, mHandler, context);
        downloader.start();

    }

    private MyApplication app;
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(null==mContext)
                return;
            switch (msg.what) {
                // The bar's value comes from the "progress" key of the message's Bundle.
                case DownloadApkThread.DOWNLOAD:
                    // 下载进度更新
                    mProgress.setProgress(msg.getData().getInt("progress"));
                    break;
                case DownloadApkThread.DOWNLOAD_FINISH:
                    mDownloadDialog.cancel();
                    installApk();
                    break;
                case DownloadApkThread.ERROR_VISITSD:
                    mDownloadDialog.cancel();
                    showErrorDialog(msg.getData().getString("message"));
                    break;
                case UpdateTask.SHOW_NOTICEDIALOG:
                    mDownloadDialog.cancel();
                    // Reads "url" and "name" straight from the task's map, which the task filled
                    // before sending this message.
                    readyDownload(utask.mHashMap.get("url"), utask.mHashMap.get("name"), mContext);
                    break;
                case UpdateTask.NOUPGRADE:
                    mDownloadDialog.cancel();
                    // Only the no-upgrade result is forwarded to the caller's handler.
                    mainHandler.sendEmptyMessage(UpdateTask.NOUPGRADE);
                    break;
                default:
                    break;
            }

        };

    };
    private void initDialog() {
        View v = LayoutInflater.from(mContext).inflate(R.layout.softupdate_progress, null);
        mProgress = v.findViewById(R.id.update_progress);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("正在下载新版本");
        builder.setView(v);
        mDownloadDialog = builder.create();
        // Neither back nor outside taps close it, so it goes away only when a handler case cancels
        // it.
        mDownloadDialog.setCancelable(false);
        mDownloadDialog.setCanceledOnTouchOutside(false);
    }
    /**
     * 安装apk
     */
    private void installApk(){
        // Built from the downloader's save directory and file name; a missing file returns without
        // any message.
        File apkfile = new File(downloader.mSavePath,downloader.fileName);
        if (!apkfile.exists()) {
            return;
        }
        Log.i("downloader.mSavePath",downloader.mSavePath);
        Log.i("downloader.fileName",downloader.fileName);
        // An APK whose signatures don't match is deleted and never handed to the installer.
        if (!hasSameSignature(apkfile)) {
            apkfile.delete();
            showErrorDialog("安装包校验失败");
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//适配Android 7.0操作系统及以上版本的手机
            Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkfile);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }else{
            i.setDataAndType(Uri.parse("file://"+apkfile.toString()), "application/vnd.android.package-archive");
        }

        // Then finishes the calling Activity, which is why mContext must be one.
        mContext.startActivity(i);
        ((Activity)mContext).finish();
    }

    private boolean hasSameSignature(File apkfile) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
        // Fails when the archive can't be read, carries no signatures, or names a different
        // package.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !mContext.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element in order, so both must list the same
            // signatures in the same order.
            return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    /**
     * 出现错误
     */
    private void showErrorDialog(String errinfo){
        Log.e("UpdateManager",errinfo);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("出错提示");
        builder.setMessage(errinfo);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        try {
            // Any exception from showing is swallowed, leaving only the log line.
            builder.create().show();
        } catch (Exception e) {

        }

    }
}
