/*
 * Checks the app's runtime permissions against a fixed list or a caller's array, asks the system
 * for them when any is missing, and handles the answer. A check fires the request under
 * mRequestCode, and the Activity must pass its onRequestPermissionsResult arguments to
 * setPermissions, which opens the app's system settings page when any entry was denied. Both
 * checks reuse mPermissionList as scratch space, so it only reflects the latest call.
 */
package com.example.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.mycamera.R;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {
    /**
     * Must be an Activity, since requestPermissions and startActivity are both run on it.
     */
    private  Activity context;
    //需要动态申请的权限
    // The overlay permission is not among them: it cannot be granted at runtime, and the screens
    // ask for it through FloatPermissionManager.
    private String[] permissions = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    //没有授权的权限
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * Sent with every request made here; setPermissions passes over results that carry any other
     * code.
     */
    public final int mRequestCode = 100;//权限请求码
    /**
     * Used in place of asking the context for its package, so it must equal the installed package
     * for the settings page to show this app.
     */
    private String mPackName = "com.example.mycamera";

   public PermissionManager(Activity context){
        this.context = context;
   }

    /**
     * 检查权限并主动申请权限
     */
    public boolean checkAndReqestPermission() {
        // Cleared first so entries left by an earlier call don't make a fully granted set look
        // incomplete.
        mPermissionList.clear();
        //判断哪些权限未授予
        for (int i=0; i<permissions.length; i++) {
            // Collects each entry not yet granted; the list only decides whether a request is
            // needed.
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }
        /**
         * 判断是否为空
         */
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            // The whole permissions array is passed, granted entries included; the answer arrives
            // asynchronously, which is why false is returned now rather than the outcome.
            ActivityCompat.requestPermissions(context, permissions, mRequestCode);
        } else {
            //说明权限都已经通过，可以做你想做的事情去
            return true;
        }
        // False here means a request is in flight, not that anything was refused.
        return false;
    }

    /**
     * Same flow for a caller-chosen array; e.g. {CAMERA} with the camera already granted returns
     * true at once and shows no prompt, and an empty array also returns true.
     */
    public boolean checkAndReqestPermission(String[] permissionArray) {
        mPermissionList.clear();
        //判断哪些权限未授予
        for (int i=0; i<permissionArray.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissionArray[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissionArray[i]);
            }
        }
        /**
         * 判断是否为空
         */
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
            // Uses the same mRequestCode, so setPermissions cannot tell this request from the
            // fixed-list one.
            ActivityCompat.requestPermissions(context, permissionArray, mRequestCode);
        } else {
            //说明权限都已经通过，可以做你想做的事情去
            return true;
        }
        return false;
    }

    private QMUIDialog mPermissionDialog;

    /**
     * 显示提示对话框
     */
    private void showPermissionDialog() {
        // Built on the first call and reused by later ones.
        if (mPermissionDialog == null) {
            mPermissionDialog = new QMUIDialog.MessageDialogBuilder(context)
                    .setTitle("权限")
                    .setMessage("已禁用权限，请手动授予")
                    .addAction("取消", new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                              cancelPermissionDialog();
                        }
                    })
                    .addAction(0,"设置",  QMUIDialogAction.ACTION_PROP_NEGATIVE, new QMUIDialogAction.ActionListener() {
                        @Override
                        public void onClick(QMUIDialog dialog, int index) {
                            cancelPermissionDialog();
                            Uri packageURI = Uri.parse("package:" + mPackName);
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            context.startActivity(intent);
                        }
                    }).create(R.style.QMUI_Dialog);
        }
        mPermissionDialog.show();
    }

    // 引导用户到设置中去进行设置
    private void setPermissions(){
        Uri packageURI = Uri.parse("package:" + mPackName);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        context.startActivity(intent);
    }
    /**
     * Assumes the dialog was already built; only its own buttons call this.
     */
    private void cancelPermissionDialog(){
        mPermissionDialog.cancel();
    }

    /**
     * Pass the Activity's onRequestPermissionsResult arguments. Returns true for any other request
     * code or when nothing was denied, including an empty grantResults. Returns false after
     * opening settings when any entry is PERMISSION_DENIED.
     */
    public boolean setPermissions(int requestCode, String[] permissions, int[] grantResults){
        // Results for other requests come back as true so the caller can route them elsewhere.
        if (mRequestCode != requestCode) {
            return true;
        }
        boolean hasPermissionDismiss = false;//有权限没有通过
        // One denial is enough; e.g. results {GRANTED, DENIED} open settings and return false.
        for (int i=0; i<grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                hasPermissionDismiss = true;
            }
        }
        //如果有权限没有被允许
        if (hasPermissionDismiss) {
            // Calls the no-argument overload, which opens settings directly without showing the
            // dialog.
            setPermissions();
        }else{
            return true;
        }
        return false;
    }
}
