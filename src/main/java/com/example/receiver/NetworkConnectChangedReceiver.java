/*
 * On each broadcast it receives, reads the current connectivity from NetUtils, logs it, and posts
 * that value on the default EventBus as two separate event objects.
 */
package com.example.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.utils.NetUtils;

import org.greenrobot.eventbus.EventBus;

public class NetworkConnectChangedReceiver extends BroadcastReceiver{


    private static final String TAG = "NetworkConnectChanged";

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean isConnected = NetUtils.isConnected(context) ;
        Log.i(TAG, "onReceive: 当前网络 "+isConnected);
        // Both events carry the same flag, so subscribers to either type are told.
        EventBus.getDefault().post(new NetworkChangeEvent(isConnected));
        EventBus.getDefault().post(new NetWorkChangeEventUpdate(isConnected));

    }
}
