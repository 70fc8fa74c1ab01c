/*
 * Starts the camera or gallery for one of three screens, picked by type, and sends the result back
 * to that screen under TAKE_PHOTO or CHOOSE_PHOTO. For the camera it makes a target file in
 * app-specific external storage, exposes it through the FileProvider, and saves the content URI
 * under "ImageUrl" in SharedHelper so it can be read back when the picture arrives.
 */
package com.example.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.example.mycamera.DispatchActivity;
import com.example.mycamera.MyApplication;
import com.example.mycamera.PersonalCenterDirectorActivity;
import com.example.searchselect.PersonalCenterActivity;

import java.io.File;

public class TakePhotoUtil {
    /**
     * 拍照
     */
    public static final int TAKE_PHOTO = 1;
    /**
     * 相册
     */
    public static final int CHOOSE_PHOTO = 2;

    private  Context context;
    /**
     * 1, 2 and 3 select DispatchActivity, PersonalCenterActivity and
     * PersonalCenterDirectorActivity; context must be an instance of the chosen class or the cast
     * throws.
     */
    private int type;



    public TakePhotoUtil(int type,Context context) {

        this.context=context;
        this.type=type;
    }
    public void takePhoto(){
        //创建保存图片的文件
        File[] externalFilesDirs =context.getExternalFilesDirs(null);
        if(externalFilesDirs!=null&&externalFilesDirs.length>0){
            File file=new File(externalFilesDirs[0].getPath()+"/fileImage");
            if(!file.exists()){
                file.mkdir();
            }
            // Named by the current time in milliseconds, so each shot gets a new file; the camera
            // app writes it.
            File imageFile=new File(file+"/"+System.currentTimeMillis()+".jpg");
            // The authority is the package name plus ".fileprovider" and must match the provider
            // declared for the app.
            Uri imageUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
            //打开相机
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //设置Action
            intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
            //设置文件保存的地址
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            SharedHelper mSharedHelper = new SharedHelper(context);
            // Saved before any activity starts; with a type other than 1 to 3 the URI is still
            // saved but no camera opens.
            mSharedHelper.save("ImageUrl",imageUri.toString());
            if(type==1){
                ((DispatchActivity) context).startActivityForResult(intent,TakePhotoUtil
                        .TAKE_PHOTO);
            }
            if(type==2){
                ((PersonalCenterActivity)context).startActivityForResult(intent, TakePhotoUtil
                        .TAKE_PHOTO);
            }
            if(type==3){
                ((PersonalCenterDirectorActivity) context).startActivityForResult(intent, TakePhotoUtil
                        .TAKE_PHOTO);
            }
        }else{
            // Shown through the application context, so it does not depend on which screen called.
            ToastApi.toastMessage(MyApplication.getInstance().getApplicationContext(),"保存图片，获取外部储存失败");
        }
    }

    public  void openAlbum(){
        //打开系统的相册

        Intent intent=new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Any other type starts nothing.
        switch (type){
            case 1:
                ((DispatchActivity)context).startActivityForResult(intent,TakePhotoUtil.CHOOSE_PHOTO);
                break;
            case 2:
                ((PersonalCenterActivity)context).startActivityForResult(intent,TakePhotoUtil.CHOOSE_PHOTO);
                break;
            case 3:
                ((PersonalCenterDirectorActivity) context).startActivityForResult(intent, TakePhotoUtil
                        .CHOOSE_PHOTO);
                break;
        }
    }
}
