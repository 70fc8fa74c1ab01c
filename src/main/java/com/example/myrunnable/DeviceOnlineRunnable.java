/*
 * When run, sends a device id, a phone number and a data string to DeviceOnLine through execute. A
 * non-empty reply is posted under ok, and an empty reply, failure or exception under error.
 */
package com.example.myrunnable;

import android.os.Handler;

import com.example.proxyservice.ProxyService;
import com.example.proxyservice.ServiceResult;

public class DeviceOnlineRunnable extends BaseRunnable implements Runnable{
    private String deviceId;     //设备号
    private  String tel;         //手机号
    private String data;         //数据信息
    public DeviceOnlineRunnable(String url, String deviceId, String tel, String data, int ok, int error, Handler handler)
    {
        super(url, ok, error, handler);
        this.deviceId = deviceId;
        this.tel = tel;
        this.data = data;
    }

    @Override
    public void run()
    {
       // The anonymous reader reads the outer fields directly, just as the lambdas in the sibling
       // runnables do.
       execute(new IServerDataReader() {
           @Override
           public ServiceResult Read(ProxyService proxyService) {
               return proxyService.DeviceOnLine(address, deviceId, tel, data);
           }
       });
    }
}
