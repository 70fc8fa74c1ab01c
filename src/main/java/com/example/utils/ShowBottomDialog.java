/*
 * Shows a full-width bottom sheet offering camera, album and cancel, and hands the first two to a
 * TakePhotoUtil built for the same type. The dialog is kept in a field so CloseDialog can dismiss
 * it later.
 */
package com.example.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.mycamera.R;

public class ShowBottomDialog {
    private Dialog dialog;
    private  Context context;
    public ShowBottomDialog(Context context){
        this.context = context;

    }

    /**
     * Each call builds a fresh dialog and TakePhotoUtil; type is passed through unchanged and
     * picks the Activity class that receives the result, so context must be that Activity.
     */
    public void  BottomDialog(final int type){
        final TakePhotoUtil takePhotoUtil = new TakePhotoUtil(type,context);
        dialog = new Dialog(context, R.style.DialogTheme);
        View view = View.inflate(context, R.layout.activity_dialog, null);

        //将布局设置给Dialog
        dialog.setContentView(view);
        //获取Dialog所在的窗体
        Window dialogWindow = dialog.getWindow();
        //设置Dialog从窗体底部弹出
        if (dialogWindow != null) {
            // With bottom gravity and MATCH_PARENT width the sheet spans the screen edge to edge
            // at its foot.
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.main_menu_animStyle);
            //设置窗口宽度铺满、高度为包裹内容
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();

        // Listeners are attached after show, looking up views through the dialog; choosing the
        // camera leaves the dialog open.
        dialog.findViewById(R.id.tv_take_photo).setOnClickListener(v -> {
            takePhotoUtil.takePhoto();
        });
        dialog.findViewById(R.id.tv_take_pic).setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in the given Activity's onRequestPermissionsResult with request
                // code 1.
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, 1);
            } else {
                // The album opens only when storage is already granted; after a grant the user has
                // to tap again.
                takePhotoUtil.openAlbum();
            }
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> dialog.dismiss());


    }


    /**
     * Needs BottomDialog to have run first, since dialog is only assigned there.
     */
    public void CloseDialog(){
        dialog.dismiss();
    }
}
