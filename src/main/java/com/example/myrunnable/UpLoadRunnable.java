package com.example.myrunnable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.example.mycamera.MyApplication;
import com.example.utils.CompressImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class UpLoadRunnable extends BaseRunnable implements Runnable {
    private File file;
    private String url;

    /**
     * address is left null because UploadFile receives url directly.
     */
    public UpLoadRunnable(String uri, String url, int ok, int error, Handler handler)
    {
        super(null, ok, error, handler);
        Uri mPhotoUri = Uri.parse(uri);
        Bitmap bitmap= null;
        // Decoding and compression run in the constructor, on the caller's thread. If the
        // stream is missing or cannot be decoded, file stays null. The stream is closed after.
        try (InputStream in = MyApplication.getInstance().getContentResolver().openInputStream(mPhotoUri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(bitmap!= null) {
            file= CompressImage.compressImage(bitmap);
        }

        this.url = url;
    }


    @Override
    public void run() {
        try {
            executePost(proxyService -> proxyService.UploadFile(file,url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
