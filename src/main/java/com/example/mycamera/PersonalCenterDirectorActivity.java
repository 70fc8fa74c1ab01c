/*
 * Shows and edits the signed-in user's profile: it loads the user's details from the server, lets
 * the user change the name and the avatar, and sends the changes back. Each server call runs a
 * runnable on a new thread, and the runnable answers through the shared handler, with a request
 * code in msg.what choosing how the handler reads the JSON reply. The userInfo object filled by
 * the load reply is the shared state: the avatar upload adds HeadUrl to it, and onSave edits it
 * and sends it. So a save carries the server's fields only after the load has answered. Two
 * progress dialogs divide the work: mLoadDialog covers the load, and mDialog covers the upload and
 * the save.
 */
package com.example.mycamera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.example.myrunnable.GetUserInfoRunnable;
import com.example.myrunnable.PersonalCenterRunnable;
import com.example.myrunnable.UpLoadRunnable;
import com.example.proxyservice.ProxyService;
import com.example.utils.SharedHelper;
import com.example.utils.ShowBottomDialog;
import com.example.utils.TakePhotoUtil;
import com.example.utils.ToastApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;

public class PersonalCenterDirectorActivity extends BaseActivity{

    private ImageView imageView;
    private SharedHelper helper;
    private String deviceId;
    private EditText login_user_name;
    private TextView tel;
    /**
     * Base server address, read once in onCreate; the request methods read it again from shared
     * storage rather than using this field.
     */
    private String address;
    private TextView unitName;
    /**
     * mDialog covers uploads and saves, and the handler closes it for every reply except what 4;
     * mLoadDialog covers only the profile load.
     */
    private ProgressDialog mDialog;
    private ProgressDialog mLoadDialog;
    /**
     * Instance used only for isNullString in onSave.
     */
    ToastApi toastApi = new ToastApi();
    private ShowBottomDialog showBottomDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center_director);
        helper = new SharedHelper(getApplicationContext());
        address = helper.read("address", "https://server.example:8203/");
        // Lifts StrictMode's thread checks, so disk or network access on the main thread is not
        // flagged from here on; the condition holds on every release after Gingerbread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        InitView();
        /**
         * 获取用户的信息
         */
        getUserInfo();
    }
    private void InitView() {
        mDialog = new ProgressDialog(this);
        mLoadDialog = new ProgressDialog(this);
        // 推送注册ID
        deviceId = JPushInterface.getRegistrationID(getApplicationContext());
        tel = findViewById(R.id.photoNumber);
        login_user_name = findViewById(R.id.login_user_name);
        unitName = findViewById(R.id.unitName);
        showBottomDialog = new ShowBottomDialog(this);
        imageView = findViewById(R.id.imageView4);
    }

    /**
     * Shows mLoadDialog and starts the profile request; besides case 4, the handler's JSON error
     * branch also closes the dialog when the reply is not JSON.
     */
    public void getUserInfo(){
        mLoadDialog.setTitle("获取数据");
        mLoadDialog.setMessage("正在请求服务器数据，请稍候...");
        mLoadDialog.show();
        String address = helper.read("address", "https://server.example:8203/");
        String tel = helper.read("Tel","");
        // what 4 routes the reply to case 4, which fills the fields and closes mLoadDialog. Tel is
        // empty if it was never saved.
        new Thread(new GetUserInfoRunnable(address,tel,4,-1,handler)).start();
    }

    /**
     * Opens SettingActivity with the boolean extra Check set to true.
     */
    public void onSetting(View view){
        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra("Check",true);
        startActivity(intent);
    }

    public void onBack(View view){
        finish();
    }

    /**
     * Handles an unbind reply (what 3): ErrorCode 0 clears userId and opens the login screen, any
     * other code shows the server's Msg, and a body that is not JSON is only logged.
     */
    private void jumpLogin(String result){
        Log.i("解除绑定",result);
        try {
            org.json.JSONObject jsonObject = new org.json.JSONObject(result);
            int errorCode = jsonObject.getInt("ErrorCode");
            if(errorCode == 0){
                // userId is cleared only once the server has unbound the device.
                helper.save("userId","");
                Toast.makeText(getApplicationContext(),"解除成功!", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }else{
                Toast.makeText(getApplicationContext(), jsonObject.getString("Msg"),Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the bottom dialog with the argument 3; onActivityResult below handles the TAKE_PHOTO
     * and CHOOSE_PHOTO results.
     */
    public void takePhoto(View view){
        showBottomDialog.BottomDialog(3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled camera or picker leaves the bottom dialog open
        // and the avatar unchanged.
        switch (requestCode) {
            case TakePhotoUtil.TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    if (showBottomDialog != null) {
                        showBottomDialog.CloseDialog();
                    }
                    // A capture is found through the location kept under ImageUrl in shared
                    // storage; data is not read in this branch.
                    String imagepath = helper.read("ImageUrl", "");
                    displayImage(imagepath);
                    mDialog.setTitle("获取数据");
                    mDialog.setMessage("正在上传头像，请稍候...");
                    // Showing a dialog on a finishing activity can fail, and a dialog already on
                    // screen must not be shown twice, hence both checks.
                    if(!isFinishing() && !mDialog.isShowing()){
                        mDialog.show();
                    }
                    // The upload URL is the UPLOADFILE template filled with the base address; what
                    // 5 sends the reply to the handler's case 5, which records the returned MD5 as
                    // HeadUrl.
                    new Thread(new UpLoadRunnable(imagepath, String.format(ProxyService.UPLOADFILE,helper.read("address", "https://server.example:8203/")), 5, -1, handler)).start();
                }
                break;
            case TakePhotoUtil.CHOOSE_PHOTO:
                if (resultCode == RESULT_OK) {
                    if (showBottomDialog != null) {
                        showBottomDialog.CloseDialog();
                    }
                    //判断手机系统版本号
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        //4.4及以上系统使用这个方法处理图片
                        handleImageOnKitKat(data);
                    } else {
                        handleImageBeforeKitKat(data);
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * 加载图片并显示为圆形
     */
    private void displayImage(String imagePath) {
        // centerCrop fills the square before rounding, and register_head shows while the image
        // loads.
        RequestOptions options = new RequestOptions().centerCrop().placeholder(R.drawable.register_head);
        //Glide加载图片简单用法
        Glide.with(this).asBitmap().load(Uri.parse(imagePath)).apply(options).into(new BitmapImageViewTarget(imageView) {
            //使用RoundedBitmapDrawable
            @Override
            protected void setResource(Bitmap resource) {
                // super sets the square bitmap first; it is then replaced by a circular drawable
                // of the same bitmap, so the view ends up round.
                super.setResource(resource);
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(PersonalCenterDirectorActivity.this.getBaseContext().getResources(), resource);
                circularBitmapDrawable.setCircular(true);
                imageView.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        // A missing URI, or one whose text contains video, is refused with a toast; any other URI
        // is resolved to a file path below.
        if (null != data.getData() && !data.getData().toString().contains("video")) {
            if (uri != null) {
                if (DocumentsContract.isDocumentUri(this, uri)) {
                    //如果是document类型的Uri，则通过document id处理
                    String docId = DocumentsContract.getDocumentId(uri);
                    if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        // A media document id such as image:123 splits into image and 123, which
                        // gives the selection _id=123 on the external images table.
                        String id = docId.split(":")[1];//解析出数字格式的id
                        String selection = MediaStore.Images.Media._ID + "=" + id;
                        imagePath = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                    } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        // Newer systems prefix the id ("raw:/storage/...", "msf:12"); only a plain
                        // number is a row of the public downloads table.
                        if (docId.startsWith("raw:")) {
                            imagePath = docId.substring(4);
                        } else if (TextUtils.isDigitsOnly(docId)) {
                            Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                            imagePath = getImagePath(contentUri, null);
                        }
                    }

                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    //如果是content类型的Uri，则使用普通方式处理
                    imagePath = getImagePath(uri, null);
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    //如果是file类型的uri，直接获取图片路径即可
                    imagePath = uri.getPath();
                }
            }
            // The permission request is asynchronous and does not wait: the decode below runs in
            // this same call whether or not access has been granted yet.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, TakePhotoUtil.CHOOSE_PHOTO);
            }
            // A path that could not be resolved, null or empty, ends the method here with no
            // message.
            if (!"".equals(imagePath) && null != imagePath) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                // The decoded bitmap is copied into MediaStore, and the content URI of that copy,
                // not the original path, is displayed and uploaded. A file that cannot be decoded
                // or stored gives no URI.
                String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
                if (inserted == null) {
                    return;
                }
                displayImage(inserted);
                // The progress and upload steps are the same as in the camera branch, now using
                // the URI of the MediaStore copy.
                mDialog.setTitle("获取数据");
                mDialog.setMessage("正在上传头像，请稍候...");
                if(!isFinishing() && !mDialog.isShowing()){
                    mDialog.show();
                }
                new Thread(new UpLoadRunnable(inserted, String.format(ProxyService.UPLOADFILE,helper.read("address", "https://server.example:8203/")), 5, -1, handler)).start();
            }
        } else {
            ToastApi.toastMessage(getApplicationContext(),"请选择图片");
        }

    }

    /**
     * Returns null when the query yields no cursor, no rows or no _data column. Otherwise it reads
     * the _data column of the first row.
     */
    private String getImagePath(Uri uri, String selection) {

        String path = null;

        //通过Uri和selection来获取真实的图片路径

        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);

        if (cursor != null) {

            // A provider without the data column gives no path.
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {

                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

            }

            cursor.close();

        }

        return path;

    }

    /**
     * Like the KitKat path, this one displays the copy and uploads it.
     */
    private void handleImageBeforeKitKat(Intent data) {

        String imagePath = null;

        Uri uri = data.getData();
        if (null != data.getData() && !data.getData().toString().contains("video")) {
            // Before KitKat the picker's URI is queried directly, with no document-id handling.
            imagePath = getImagePath(uri, null);
            if (!"".equals(imagePath) && null != imagePath) {

                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                String inserted = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, null, null);
                // Unlike the other two paths, this upload shows no progress dialog.
                if (inserted != null) {
                    displayImage(inserted);
                    new Thread(new UpLoadRunnable(inserted, String.format(ProxyService.UPLOADFILE,helper.read("address", "https://server.example:8203/")), 5, -1, handler)).start();
                }
            }
        }else {
            ToastApi.toastMessage(getApplicationContext(),"请选择图片");
        }
    }

    /**
     * The profile as the server last returned it, replaced as a whole by case 4; the upload and
     * the save add or overwrite keys in it, and onSave sends it.
     */
    JSONObject userInfo = new JSONObject();
    /**
     * Created with the activity on the main thread, so handleMessage runs there and can update
     * views. Each reply carries its body under the result key and its request code in what: 1
     * save, 3 unbind, 4 profile load, 5 avatar upload.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // mLoadDialog belongs to the user-info load (what 4) and is closed inside case 4, so
            // only the other replies close mDialog here.
            if (mDialog != null && mDialog.isShowing() && msg.what != 4) {
                mDialog.cancel();
            }
            Bundle data = msg.getData();
            String result = data.getString("result");
            try {
                // Each case first parses the body as org.json, so a body that is not JSON goes
                // straight to the catch below.
                org.json.JSONObject jsonObject = new org.json.JSONObject(result);
                int errCode;
                switch (msg.what) {
                    case 1:
                        errCode = jsonObject.getInt("ErrorCode");
                        if (errCode == 0) {
                            ToastApi.toastMessage(getApplicationContext(),"保存成功！");
                        } else {
                            ToastApi.toastMessage(getApplicationContext(),"保存失败:" + jsonObject.getString("Msg"));
                        }
                        break;
                    case 3:
                        jumpLogin(result);
                        break;
                    case 4:
                        errCode=jsonObject.getInt("ErrorCode");
                        if(errCode==0) {
                            // Data is parsed again with fastjson, the type of userInfo, which
                            // onSave and case 5 later write into.
                            userInfo=JSON.parseObject(jsonObject.getString("Data"));
                            tel.setText(userInfo.getString("UniqID"));
                            login_user_name.setText(userInfo.getString("Name"));
                            unitName.setText(userInfo.getString("UnitName"));
                            // Guid is kept as PersonGuid for onSave, which sends it back as the
                            // record's Guid.
                            helper.save("PersonGuid",userInfo.getString("Guid"));
                        }
                        if (mLoadDialog.isShowing()) {
                            mLoadDialog.cancel();
                        }
                        break;
                    case 5:
                        if (jsonObject.getInt("ErrorCode") == 0) {
                            // Data.MD5 from the upload reply becomes HeadUrl in userInfo; it
                            // reaches the profile only with the next onSave.
                            userInfo.put("HeadUrl", jsonObject.getJSONObject("Data").getString("MD5"));
                        } else {
                            ToastApi.toastMessage(PersonalCenterDirectorActivity.this, "上传照片失败！");
                        }
                        break;
                    default:
                        break;

                }
            } catch (JSONException e) {
                // A failed request's reason is plain text: the loading dialog closes and shows it.
                if (mLoadDialog.isShowing()) {
                    mLoadDialog.cancel();
                }
                ToastApi.toastMessage(getApplicationContext(), result);
                e.printStackTrace();
            }

        }
    };

    /**
     * Checks the phone and name fields, writes the edits into userInfo and sends its JSON; the
     * handler's case 1 reports the outcome as a toast.
     */
    public void onSave(View view) throws UnsupportedEncodingException {
        if(userInfo==null || "".equals(userInfo)){
            return;
        }
        HashMap<String,String> hashMap=new HashMap<>();
        // Keys are the field labels and values are the typed values, as isNullString reads them.
        hashMap.put("手机号",tel.getText().toString());
        hashMap.put("姓名",login_user_name.getText().toString());
        // A true result from isNullString stops the save.
        if(toastApi.isNullString(getApplicationContext(),hashMap)){
            return;
        }
        userInfo.put("Guid",helper.read("PersonGuid",""));
        userInfo.put("Name",login_user_name.getText().toString());
        // Detail gets the same text as Name.
        userInfo.put("Detail",login_user_name.getText().toString());
        mDialog.setTitle("获取数据");
        mDialog.setMessage("正在请求服务器数据，请稍候...");
        if(!isFinishing() && !mDialog.isShowing()){
            mDialog.show();
        }
        String address = helper.read("address", "https://server.example:8203/");
        // The JSON is URL-encoded as UTF-8 before it goes to the runnable, so a space, for
        // example, becomes +.
        String userJson= URLEncoder.encode(userInfo.toString(), "UTF-8");
        new Thread(new PersonalCenterRunnable(address, userJson, "",1, -1, handler)).start();
    }
}
