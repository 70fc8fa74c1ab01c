/*
 * Encodes a bitmap as JPEG, lowering the quality until the bytes fit in 500 KB or the quality
 * reaches 0. It then writes them to a file in external storage named from the current time, and
 * recycles the bitmap. The caller gets that file, or null if writing fails, and must not use the
 * bitmap after the call.
 */
package com.example.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CompressImage {
    public static File compressImage(Bitmap image)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，把压缩后的数据存放到baos中 (100表示不压缩，0表示压缩到最小)
        // Quality goes 90, 80 and so on down to 0, so there are at most ten re-encodes after the
        // first.
        int options = 100;
        // Quality 0 is the lowest there is: an image still above 500 KB there is kept as it is.
        while ( baos.toByteArray().length / 1024>500 && options > 0) {	//循环判断如果压缩后图片是否大于500kb,大于继续压缩
            baos.reset();//重置baos即让下一次的写入覆盖之前的内容

            options -= 10;//图片质量每次减少10
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//将压缩后的图片保存到baos中
        }
        //格式化时间
        SimpleDateFormat formatter   =   new SimpleDateFormat   ( "yyyyMMddHHmmss" ); //获取当前时间
        // The name has one-second resolution, so two calls within the same second write the same
        // file and the later one overwrites the earlier.
        String  startdate  =  formatter.format( new  Date(System.currentTimeMillis()));
        File file= null;
        FileOutputStream fos = null;
        try {
            file = new File(Environment.getExternalStorageDirectory(),startdate +".jpg" );
            fos = new FileOutputStream(file);
            try {
                fos.write(baos.toByteArray());
                fos.flush();
            } finally {
                // Runs even when write or flush throws; a failure in close is caught by the outer
                // catch as well.
                fos.close();
            }
        } catch (IOException e) {
            // Nothing whole was written, so no file is handed back.
            file = null;
            Log.i("测试",String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        //释放image
        CompressImage.recycleBitmap(image);
        // This is null only when the IOException path ran.
        return file;
    }
    /**
     * Bitmap对象回收
     */
    public static void  recycleBitmap (Bitmap... bitmaps){
        // Varargs is null only when a caller passes an explicit null array.
        if (bitmaps==null){
            return;
        }
        for (Bitmap bm:bitmaps){
            // Null and already recycled bitmaps are skipped, so recycling the same bitmap twice
            // does nothing more.
            if (null!=bm&&!bm.isRecycled()){
                bm.recycle();
            }
        }
    }
}
