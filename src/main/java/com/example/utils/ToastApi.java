/*
 * Shows short toasts near the bottom and checks form fields for emptiness, toasting a "不能为空！"
 * message for the first gap. toastMessage keeps one shared toast and cancels the previous one, so
 * a new message replaces it instead of queueing.
 */
package com.example.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

public class ToastApi {
    private  static Toast toast = null;



    public boolean isNullString(Context context,String data,String error){
        // Whitespace-only text counts as filled; null or empty shows the toast and returns true.
        if(!"".equals(data)&&data!=null&&!data.isEmpty()){

            return  false;
        }
        // A local toast, not the shared one, so toastMessage does not cancel it.
        Toast toast = Toast.makeText(context, error + "不能为空！", Toast.LENGTH_SHORT);
        //使Toast在底部显示
        toast.setGravity(Gravity.BOTTOM, 0, 280);
        toast.show();
        return  true;
    }

    public Boolean isNullString(Context context,HashMap<String,String > map){
        // HashMap order is unspecified, so when several fields are empty the one reported can
        // vary.
        for(Map.Entry<String,String> entry:map.entrySet()){
            if(StrUtil.isEmpty(entry.getValue())||entry.getValue().contains("请选择")){
                // A value containing "请选择" is shown as it is; an empty one is reported by its key.
                toastMessage(context
                        ,StrUtil.contains(entry.getValue(), "请选择")?entry.getValue():entry.getKey() + "不能为空！");
                return  true;
            }
        }
        return  false;
    }

    /**
     * Same check, but the message always names fieldName.
     */
    public Boolean isNullString(Context context, HashMap<String,String > map,String fieldName) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (StrUtil.isEmpty(entry.getValue())||entry.getValue().contains("请选择")){
                toastMessage(context, fieldName + "不能为空！");
                    return true;
            }
        }
        return false;
    }
    /**
     * 当前toast对象，全局使用的只需要一个toast对象，一个个的显示
     */
    public static void toastMessage(Context context, String message){
        if(toast!=null){

            toast.cancel();//显示上一个toast之前先隐藏
        }
        toast = Toast.makeText(context,message,Toast.LENGTH_SHORT);

        toast.setGravity(Gravity.BOTTOM, 0, 280);

        toast.show();
    }
}
