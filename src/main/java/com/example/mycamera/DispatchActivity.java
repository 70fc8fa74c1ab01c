/*
 * Loads one dispatch record's problems, lets the user attach reply photos to each problem, and
 * submits the replies. onCreate reads Guid and Status from the Intent and starts a background
 * fetch, whose reply comes back as a Message to the main-thread handler. Case 0 of that handler
 * keeps the whole record in dispatchData and its problem list in myArray, then binds the list to
 * the adapter. Picked or captured photos go through displayImage into the row named by the
 * SharedHelper key position and are uploaded, and case 4 records the returned MD5 in that
 * problem's ReplyPhoto items. submit checks every reply, posts the whole record, and case 2
 * reports the outcome and returns to JoinActivity.
 */
package com.example.mycamera;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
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
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.adapter.ImageAdapter;
import com.example.adapter.RecyclerViewAdapterDispatch;
import com.example.model.ImageInfo;
import com.example.model.InspectionFileInfo;
import com.example.myrunnable.EditDispatchRunnable;
import com.example.myrunnable.GetDispatchRunnable;
import com.example.myrunnable.UpLoadRunnable;
import com.example.proxyservice.AlarmService;
import com.example.proxyservice.ProxyService;
import com.example.utils.ServiceUtils;
import com.example.utils.SharedHelper;
import com.example.utils.SpacesItemDecoration;
import com.example.utils.TakePhotoUtil;
import com.example.utils.ToastApi;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DispatchActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult switch on; TAKE_PHOTO is
     * also handed to TakePhotoUtil.
     */
    private static final int TAKE_PHOTO = 1;
    private static final int CHOOSE_PHOTO = 2;

    private RecyclerView recyclerView;
    private Button button;
    /**
     * Problem list of the loaded record, replaced in handler case 0. The same array object is
     * passed to the list adapter and read by displayImage and case 4, so edits made through any of
     * them are seen by all.
     */
    JSONArray myArray = new JSONArray();
    /**
     * Image list of the row that displayImage last added a picture to.
     */
    JSONArray arrayImage = new JSONArray();
    /**
     * Whole record from the fetch reply. It stays null until case 0 runs, and submit writes the
     * edited problem list back into it before sending.
     */
    JSONObject dispatchData=null;
    private String imageUrl;
    private SharedHelper helper;
    private ProgressDialog mDialog;
    private ToastApi toastApi = new ToastApi();
    private TakePhotoUtil takePhotoUtil;
    private RecyclerViewAdapterDispatch recyclerViewAdapter;
    private ImageAdapter imageAdapter;
    private List<RecyclerView> viewList = new ArrayList<>();
    private String status;
    private String guid;
    private boolean isUpdate=false;
    ServiceUtils serviceUtils;

    /**
     * Created on the main thread, so messages are handled there after onCreate returns. This is
     * why recyclerView can be assigned after the fetch is started.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Each worker reports through the Bundle string result; an empty or missing result
            // only closes the progress dialog.
            String result = msg.getData().getString("result");
            if (!"".equals(result) && result != null) {
                // A failed request (what below 0) carries its reason as plain text, not JSON.
                JSONObject jsonObject = msg.what < 0 ? null : JSON.parseObject(result);
                switch (msg.what) {
                    // Fetch succeeded: stores status, keeps the record and its problems, and fills
                    // in a display URL for every reply photo.
                    case 0:
                        helper.save("status", status);
                        dispatchData = jsonObject.getJSONObject("Data");
                        myArray = dispatchData.getJSONObject("DispatchProblems").getJSONArray("_Items");
                        // A non-empty list hides the two placeholder views. An empty one instead
                        // shows the back and submit buttons.
                        if (myArray.size() != 0) {
                            findViewById(R.id.imageView13).setVisibility(View.GONE);
                            findViewById(R.id.textView13).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.button_back).setVisibility(View.VISIBLE);
                            findViewById(R.id.button1).setVisibility(View.VISIBLE);
                        }
                        for (int i = 0; i < myArray.size(); i++) {
                            JSONObject myObject = myArray.getJSONObject(i);
                            if (myObject != null) {
                                JSONObject replyJson = myObject.getJSONObject("ReplyPhoto");
                                // Only problems that already have reply photos are visited. Each
                                // photo gets a key ImageUrl used for display, which submit removes
                                // again before sending.
                                if (replyJson.getJSONArray("_Items").size() > 0) {
                                    JSONArray photoItems = replyJson.getJSONArray("_Items");
                                    for (int j = 0; j < photoItems.size(); j++) {
                                        JSONObject image = photoItems.getJSONObject(j);
                                        // Synchronous request made on the main thread, which the
                                        // permissive StrictMode policy set in onCreate allows. The
                                        // returned message is a quoted path: a message of
                                        // "\"a/b.jpg\"" becomes a/b.jpg, and ImageUrl is then the
                                        // stored address followed by a/b.jpg.
                                        String re = new ProxyService().GetImageUrl(helper.read("address", "https://server.example:8203/"), image.getString("FileMd5"), image.getString("FileName")).getMessage();
                                        String imageUrl = StrUtil.removeSuffix(StrUtil.removePrefix(re, "\""), "\"");
                                        photoItems.getJSONObject(j).put("ImageUrl", helper.read("address", "https://server.example:8203/") + imageUrl);
                                    }
                                    replyJson.put("_Items", photoItems);
                                }
                            }
                        }
                        // The adapter receives myArray itself, so replies typed into the rows end
                        // up in the same objects that submit later reads back.
                        recyclerViewAdapter = new RecyclerViewAdapterDispatch(getApplicationContext(), myArray, DispatchActivity.this,status);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
                        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
                        recyclerView.setLayoutManager(linearLayoutManager);
                        recyclerView.setAdapter(recyclerViewAdapter);
                        recyclerViewAdapter.notifyDataSetChanged();
                        mDialog.cancel();
                        break;
                    // Reply to submit. On success, every file under fileImage in the first
                    // external files directory is deleted. In both outcomes the user is sent to
                    // JoinActivity.
                    case 2:
                        if (jsonObject.getInteger("ErrorCode") == 0) {
                            File[] dirs = getApplicationContext().getExternalFilesDirs(null);
                            if (dirs != null && dirs.length > 0) {
                                File dir = new File(dirs[0].getPath() + "/fileImage");
                                if (dir.exists()) {
                                    for (File file : FileUtil.loopFiles(dir)) {
                                        file.delete();
                                    }
                                }
                            }
                            ToastApi.toastMessage(getApplicationContext(), "提交成功");
                        }else {
                            ToastApi.toastMessage(getApplicationContext(), "提交失败:"+jsonObject.getString("Message"));
                        }
                        startActivity(new Intent(DispatchActivity.this, JoinActivity.class));
                        mDialog.cancel();
                        break;
                    // Reply to a photo upload from displayImage. It reads position again, so that
                    // key must still name the same row when the reply arrives. The default here is
                    // 0, unlike the 1000 used by displayImage.
                    case 4:
                        if (jsonObject.getInteger("ErrorCode") == 0) {
                            int position = helper.read("position", 0);
                            JSONObject messageObject = jsonObject.getJSONObject("Data");
                            String md5 = messageObject.getString("MD5");
                            InspectionFileInfo fileInfo = new InspectionFileInfo();
                            fileInfo.setFileMd5(md5);
                            JSONArray itemsArray = myArray.getJSONObject(position).getJSONObject("ReplyPhoto").getJSONArray("_Items");
                            // Every item without a FileMd5 is dropped from the live array through
                            // the iterator. Each item is read from a parsed copy, so only
                            // it.remove changes the array. If several match, the ImageUrl of the
                            // last one is kept. A single entry carrying the new MD5 is then
                            // appended.
                            for (Iterator<Object> it = itemsArray.iterator(); it.hasNext(); ) {
                                JSONObject item = JSON.parseObject(JSON.toJSONString(it.next()));
                                if (StrUtil.isEmpty(item.getString("FileMd5"))){
                                    fileInfo.setImageUrl(item.getString("ImageUrl"));
                                    it.remove();
                                }
                            }
                            itemsArray.add(JSON.toJSON(fileInfo));
                        } else {
                            ToastApi.toastMessage(DispatchActivity.this, "上传照片失败！");
                        }
                        mDialog.cancel();
                        break;
                    // Any other what value, including the negative failure codes given to the
                    // workers, shows the raw result text.
                    default:
                        Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                        mDialog.cancel();
                        break;
                }
            }else {
                mDialog.cancel();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        guid = intent.getStringExtra("Guid");
        setContentView(R.layout.activity_dispatch_detail);
        serviceUtils=new ServiceUtils(getApplicationContext());
        // The alarm service is started only when ServiceUtils does not find it running under that
        // class name; onPostResume repeats the check.
        if (!serviceUtils.serviceIsRun("com.example.proxyservice.AlarmService")){
            startService(new Intent(this, AlarmService.class));
        }
        status = getIntent().getStringExtra("Status");
        button = findViewById(R.id.button1);
        // Status 查看 ("view") hides the submit button. The status is also passed to the row adapter
        // and saved in case 0.
        if ("查看".equals(status)) {
            button.setVisibility(View.GONE);
        }
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // 允许在主线程中进行网络请求等阻塞操作
        StrictMode.setThreadPolicy(policy);
        helper = new SharedHelper(this);
        mDialog=new ProgressDialog(this);
        // Not cancelable, so each path that shows the dialog relies on a handler branch to close
        // it.
        mDialog.setCancelable(false);
        takePhotoUtil = new TakePhotoUtil(TAKE_PHOTO, this);
        // Called before recyclerView is found; this works because the reply is handled only after
        // onCreate has returned.
        GetDispatchQuestion();
        recyclerView = findViewById(R.id.recyclerView2);
        // Keeps up to 2000 scrolled-off row views cached. They come back without being rebound, so
        // a row keeps the image list that displayImage attached to it.
        recyclerView.setItemViewCacheSize(2000);
    }

    @Override
    protected void onPostResume() {
        if (!serviceUtils.serviceIsRun("com.example.proxyservice.AlarmService")){
            startService(new Intent(this, AlarmService.class));
        }
        super.onPostResume();
    }

    private void GetDispatchQuestion() {
        mDialog.setTitle("获取数据");
        mDialog.setMessage("正在请求服务器数据，请稍候...");
        // A dialog is never shown on an activity that is finishing, since it would have no window
        // to attach to.
        if (!isFinishing()) {
            if (!mDialog.isShowing()) mDialog.show();
        }
        // The 0 and -1 match handler case 0 and the negative failure path, which reaches the
        // default branch.
        new Thread(new GetDispatchRunnable(
                helper.read("address", "https://server.example:8203/"),
                helper.read("Token", ""),
                guid,
                0,
                -1,
                handler
        )).start();
    }

    /**
     * Nothing happens until the fetch has bound an adapter, and the fetch also sets dispatchData.
     * The first empty reply stops the check with a 1-based message: an empty third reply shows
     * 第3个.
     */
    public void submit(View view) throws UnsupportedEncodingException {
        RecyclerViewAdapterDispatch adapter = (RecyclerViewAdapterDispatch) recyclerView.getAdapter();
        boolean flag = true;
        if (adapter!=null) {
            JSONArray listData = adapter.getListData();
            if (listData != null) {
                for (int i = 0; i < listData.size(); i++) {
                    JSONObject itemObject = listData.getJSONObject(i);
                    String problemReply = itemObject.getString("ProblemReply");
                    if ("".equals(problemReply) || problemReply == null) {
                        ToastApi.toastMessage(this, "第" + (i + 1) + "个问题回复描述不能为空");
                        flag = false;
                        break;
                    }
                }
            }
            if (flag) {
                // Removes the display-only ImageUrl added in case 0 from every photo before the
                // record is serialized.
                for (int i = 0; i < listData.size(); i++) {
                    JSONArray photoItems = listData.getJSONObject(i).getJSONObject("ReplyPhoto").getJSONArray("_Items");
                    for (int j=0;j<photoItems.size();j++){
                        photoItems.getJSONObject(j).remove("ImageUrl");
                    }
                    listData.getJSONObject(i).getJSONObject("ReplyPhoto").put("_Items", photoItems);
                }
                mDialog.setTitle("提交信息");
                mDialog.setMessage("正在请求服务器数据，请稍候...");
                if (!isFinishing()) {
                    if (!mDialog.isShowing()) mDialog.show();
                }
                dispatchData.getJSONObject("DispatchProblems").put("_Items", listData);
                // The whole record is sent as URL-encoded UTF-8 JSON, with 2 and -2 as the success
                // and failure codes for the handler.
                new Thread(new EditDispatchRunnable(
                        helper.read("address", "https://server.example:8203/"),
                        helper.read("Token", ""),
                        URLEncoder.encode(JSON.toJSONString(dispatchData), "UTF-8"),
                        2,
                        -2,
                        handler
                )).start();
            }
        }
    }

    public void back(View view) {
        startActivity(new Intent(this, JoinActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case TAKE_PHOTO:
                // Only a grant for the TAKE_PHOTO code opens the album; a denial, or an empty
                // result from a cancelled prompt, shows a toast asking for read and write
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhotoUtil.openAlbum();
                } else {
                    Toast.makeText(this, "请开启读、写权限！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PHOTO:
                if (resultCode == RESULT_OK) {
                    // A captured photo's location is read from the SharedHelper key ImageUrl, not
                    // from the result Intent.
                    displayImage(helper.read("ImageUrl", ""),false);
                }
                break;
            case CHOOSE_PHOTO:
                if (resultCode == RESULT_OK) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//4.4及以上用这个方法处理照片
                        if (data != null) {
                            handleImageOnKitKat(data);
                        }
                    } else {//4.4以下用这个方法处理照片
                        if (data != null) {
                            handleImageBeforeKitKat(data);
                        }
                    }
                }
                break;
        }
    }

    /**
     * The target row is the SharedHelper key position, defaulting to 1000. findViewByPosition
     * returns a view only for a row that is currently laid out; otherwise nothing is shown and
     * nothing is uploaded.
     */
    public void displayImage(String imageUrl,boolean check) {
        int position = helper.read("position",1000);
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.setImageUrl(imageUrl);
        View view = null;
        if (recyclerView.getLayoutManager() != null) {
            view = recyclerView.getLayoutManager().findViewByPosition(position);
        }
        if (view != null) {
            RecyclerView recyclerView3 = view.findViewById(R.id.recyclerView3);
            if (recyclerView3 != null) {
                imageAdapter = (ImageAdapter) recyclerView3.getAdapter();
                // The first picture in a row creates its adapter: a new list holding just this
                // image, that problem's live ReplyPhoto items, and a three-column grid. Later
                // pictures are appended to the existing adapter's list, and check is reset to
                // false.
                if (imageAdapter == null) {
                    arrayImage = new JSONArray();
                    arrayImage.add(imageInfo);
                    imageAdapter = new ImageAdapter(DispatchActivity.this, arrayImage, myArray.getJSONObject(position).getJSONObject("ReplyPhoto").getJSONArray("_Items"),check);
                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
                    recyclerView3.setLayoutManager(gridLayoutManager);
                    recyclerView3.setAdapter(imageAdapter);
                    // The spacing decoration is added only when the adapter is created, so a row's
                    // grid gets it once.
                    recyclerView3.addItemDecoration(new SpacesItemDecoration(20, 10));
                } else {
                    arrayImage = imageAdapter.getList();
                    arrayImage.add(imageInfo);
                    imageAdapter.setCheck(false);
                    imageAdapter.setList(arrayImage);
                    imageAdapter.notifyDataSetChanged();
                }
            }
            mDialog.setTitle("获取数据");
            mDialog.setMessage("正在请求服务器数据，请稍候...");
            if (!isFinishing()) {
                if (!mDialog.isShowing()) mDialog.show();
            }
            // The image is uploaded from the same Uri or path that was shown. The reply comes back
            // as handler case 4, or -1 on failure.
            new Thread(new UpLoadRunnable(
                    imageUrl,
                    String.format(ProxyService.UPLOADFILE, helper.read("address", "https://server.example:8203/")),
                    4,
                    -1,
                    handler
            )).start();
        }
    }

    /**
     * 4.4及以上系统处理图片的方法
     */
    private void handleImageOnKitKat(Intent data) {
        String imagePath = null;
        Uri uri = data.getData();
        // Uris whose text contains video are rejected with the message asking the user to pick a
        // picture.
        if (data.getData() != null && !data.getData().toString().contains("video")) {

            if (uri != null) {
                if (DocumentsContract.isDocumentUri(this, uri)) {
                    //如果是document类型的Uri，则通过document id处理
                    String docId = DocumentsContract.getDocumentId(uri);
                    if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        // A media document id such as image:42 yields 42, giving the selection
                        // _id=42 in the external images table.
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
                    //如果是file类型的Uri，直接获取图片路径即可
                    imagePath = uri.getPath();
                }
            }
            // The permission request does not block. Decoding and inserting continue in the same
            // call whether or not it is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED||ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},CHOOSE_PHOTO);
            }
            //根据图片路径显示图片
            if (!"".equals(imagePath) && imagePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                ContentResolver resolver = getContentResolver();
                // The file is decoded and inserted into MediaStore as a new image. Its content
                // Uri, not the original path, is what gets displayed and uploaded. A file that
                // cannot be decoded or stored gives no Uri, and nothing is added.
                String inserted = MediaStore.Images.Media.insertImage(resolver, bitmap, null, null);
                if (inserted != null) {
                    displayImage(inserted, false);
                }
            }
        } else {
            ToastApi.toastMessage(getApplicationContext(), "请选择图片");
        }

    }

    /**
     * 4.4以下系统处理图片的方法
     */
    private void handleImageBeforeKitKat(Intent data) {
        Uri uri = data.getData();
        if (data.getData() != null && !data.getData().toString().contains("video")) {
            // Before 4.4 the Uri is queried directly for its file path.
            String imagePath = getImagePath(uri, null);
            if (!"".equals(imagePath) && imagePath != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                ContentResolver resolver = getContentResolver();
                String inserted = MediaStore.Images.Media.insertImage(resolver, bitmap, null, null);
                if (inserted != null) {
                    displayImage(inserted, false);
                }
            }
        } else {
            ToastApi.toastMessage(getApplicationContext(), "请选择图片");
        }
    }

    /**
     * 通过Uri和selection获取图片路径
     */
    private String getImagePath(Uri uri, String selection) {
        String path = null;
        // With a null selection every row of the Uri is returned, and only the first is read.
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
                // Reads the DATA column of the first row only. An empty cursor, or a provider
                // without that column, leaves the path null, which the callers skip.
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            // The cursor is closed whether or not a path was found.
            cursor.close();
        }
        return path;
    }
}
