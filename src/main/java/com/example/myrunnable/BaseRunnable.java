/*
 * Base for the server-call runnables. A subclass passes in a reader that makes one ProxyService
 * call, and an execute variant runs it on a new ProxyService and turns the ServiceResult into a
 * Handler Message. The reply text or an error text goes into a Bundle under the key "result", and
 * Message.what is the ok or error code given to the constructor. Only executeEx also sets
 * Message.arg1, and if handler is null nothing is sent.
 */
package com.example.myrunnable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.proxyservice.ProxyService;
import com.example.proxyservice.ServiceResult;

public class BaseRunnable {
     /**
      * The server url that subclasses pass as the first argument of their ProxyService calls.
      */
     protected String address="";
     /**
      * ok and error are the Message.what codes the caller's Handler tells replies apart by; arg1
      * is read only by executeEx.
      */
     private int ok, error, arg1;
     private Handler handler;

     /**
      * Used when arg1 must come back in Message.arg1, as executeEx does.
      */
     public BaseRunnable(String url,int ok,int error, int arg1,Handler handler){
         address = url;
         this.ok = ok;
         this.arg1 = arg1;
         this.error = error;
         this.handler = handler;
     }

    /**
     * arg1 keeps its default of 0 with this constructor.
     */
    public BaseRunnable(String url,int ok,int error,Handler handler){
        address = url;
        this.ok = ok;
        this.error = error;
        this.handler = handler;
    }

    /**
     * Sends message under the code what, with the text in the Bundle under "result";
     * Handler.sendMessage delivers it on the Handler's own thread.
     */
    private void Notify(String message,int what){
        if(handler!=null){
            Message msg = handler.obtainMessage();
            msg.what = what;
            Bundle data = new Bundle();
            data.putString("result", message);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    /**
     * Same as Notify but also sets Message.arg1 to arg.
     */
    private void NotifyEx(String message,int what, int arg){
        if(handler!=null){
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.arg1 = arg;
            Bundle data = new Bundle();
            data.putString("result", message);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }

    public void execute(IServerDataReader reader){
        try {
            ProxyService proxyService = new ProxyService();
            ServiceResult serviceResult = reader.Read(proxyService);
            // A null ServiceResult throws at getOk, lands in the catch and is reported under
            // error.
            if(serviceResult.getOk()) {
                String result = serviceResult.getMessage();
                // Both null and "" fail this test and get the fixed empty-reply text under error,
                // so ok only ever carries non-empty text.
                if(!"".equals(result)&&result!=null) {
                   Notify(result,ok);
                }else {
                    Notify("返回值为空",error);
                }
            }
            else
                Notify("连接服务器失败！错误码："+serviceResult.getCode(),error);
        }catch (Exception e) {
            // Any exception from the reader, the call or ProxyService creation is logged and sent
            // under error with its message, so the Handler still receives a reply.
            e.printStackTrace();
            Notify("连接服务器异常！" + e.getMessage(),error);
        }
    }

    public void executeEx(IServerDataReader reader){
        try {
            ProxyService proxyService = new ProxyService();
            ServiceResult serviceResult = reader.Read(proxyService);
            if(serviceResult.getOk()) {
                String result = serviceResult.getMessage();
                if(!"".equals(result)&&result!=null) {
                    // The ok reply, the empty-reply text and the failure text all carry arg1 from
                    // the five-argument constructor.
                    NotifyEx(result,ok,arg1);
                }else {
                    NotifyEx("返回值为空",error,arg1);
                }
            }
            else
                NotifyEx("连接服务器失败！错误码："+serviceResult.getCode(),error,arg1);
        }catch (Exception e) {
            e.printStackTrace();
            // The exception path goes through Notify, so arg1 is not set on this message.
            Notify("连接服务器异常！" + e.getMessage(),error);
        }
    }

    /**
     * Same steps and the same messages as execute.
     */
    public void executeTwo(IServerDataReader reader){
        try {
            ProxyService proxyService = new ProxyService();
            ServiceResult serviceResult = reader.Read(proxyService);
            if(serviceResult.getOk()) {
                String result = serviceResult.getMessage();
                if(!"".equals(result)&&result!=null) {
                    Notify(result,ok);
                }else {
                    Notify("返回值为空",error);
                }
            }
            else
                Notify("连接服务器失败！错误码："+serviceResult.getCode(),error);
        }catch (Exception e) {
            e.printStackTrace();
            Notify("连接服务器异常！" + e.getMessage(),error);
        }
    }

    /**
     * There is no empty check here, so a null or empty reply is still sent under ok. An exception
     * is sent under error, as in execute, so the caller is not left waiting.
     */
    public void executePost(IServerDataReader reader)throws Exception {
        try {
            ProxyService proxyService = new ProxyService();
            ServiceResult serviceResult = reader.Read(proxyService);
            if(serviceResult.getOk()) {
                String result = serviceResult.getMessage();
                Notify(result,ok);
            }
            else
                Notify("连接服务器失败！错误码："+serviceResult.getCode(),error);
        }catch (Exception e) {
            e.printStackTrace();
            Notify("连接服务器异常！" + e.getMessage(),error);
        }
    }
}
