/*
 * Forms a shared base for the app's activities. Each activity registers with ActivityCollector and
 * listens for network changes through a broadcast receiver and EventBus. While the network is
 * down, it shows a non-cancelable dialog. initTipView runs before EventBus registration, so
 * network events never meet a null builder. onDestroy undoes each registration so the receiver and
 * subscriber don't outlive the activity.
 */
package com.example.mycamera;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.receiver.NetworkChangeEvent;
import com.example.receiver.NetworkConnectChangedReceiver;
import com.example.utils.ACache;
import com.example.utils.ActivityCollector;
import com.example.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity {

    protected Context mContext;
    /**
     * Subclasses turn this off through setCheckNetWork to suppress the dialog; hasNetWork then
     * does nothing.
     */
    protected boolean mCheckNetWork = true;
    protected AlertDialog.Builder dialog;
    protected AlertDialog alertDialog;
    protected Boolean netWorkState;
    protected ACache mACache;

    private NetworkConnectChangedReceiver networkConnectChangedReceiver;
    /**
     * Tracks whether the dialog is up, so repeated disconnect events don't stack a second dialog.
     */
    private boolean isShow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        filter.addAction("android.net.wifi.STATE_CHANGE");
        networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
        registerReceiver(networkConnectChangedReceiver, filter);

        mContext = this;
        initTipView();

        EventBus.getDefault().register(this);
        netWorkState = NetUtils.isConnected(mContext);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rechecks connectivity on each resume, so the dialog matches the current state, for
        // example after returning from the settings screen.
        hasNetWork(NetUtils.isConnected(mContext));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkConnectChangedReceiver);
        ActivityCollector.removeActivity(this);
        EventBus.getDefault().unregister(this);
    }

    //退出程序
    public void exit() {
        ActivityCollector.finishAll();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNetworkChangeEvent(NetworkChangeEvent event) {
        hasNetWork(event.isConnected);
    }


    /**
     * 检查网络，弹出网络设置提示
     */
    protected void hasNetWork(boolean connected) {
        if (isCheckNetWork()) {
            // Worked case: a disconnect shows the dialog and sets isShow; a later connect cancels
            // it and clears isShow, so the next disconnect shows it again.
            if (connected && alertDialog != null) {
                alertDialog.cancel();
                isShow = false;
            }
            if (!connected) {
                if (!isShow && dialog != null) {
                    alertDialog = dialog.show();
                }
                isShow = true;
            }
        }
    }

    /**
     * 设置是否检查网络
     */
    public void setCheckNetWork(boolean isCheckNetWork) {
        this.mCheckNetWork = isCheckNetWork;
    }

    public boolean isCheckNetWork() {
        return this.mCheckNetWork;
    }


    private void initTipView() {
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage("网络不给力，请检查网络设置。");
        dialog.setCancelable(false);
        // Clears isShow before opening settings. Because the dialog is not cancelable, this button
        // is the only way to close it, and the hasNetWork call in onResume can show it again if
        // the device is still offline.
        dialog.setPositiveButton("设置", (dialog, which) -> {
            isShow = false;
            startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
        });
    }
}
