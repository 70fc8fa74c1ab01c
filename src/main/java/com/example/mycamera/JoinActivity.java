package com.example.mycamera;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.example.Enum.EnumStatus;
import com.example.adapter.RecyclerViewAdapter;
import com.example.myrunnable.SearchDispatchListRunnable;
import com.example.myrunnable.UntieVideoUserRunnable;
import com.example.proxyservice.AlarmService;
import com.example.searchselect.PersonalCenterActivity;
import com.example.utils.ActivityCollector;
import com.example.utils.FloatPermissionManager;
import com.example.utils.JCRoom;
import com.example.utils.PermissionManager;
import com.example.utils.ServiceUtils;
import com.example.utils.SharedHelper;
import com.example.utils.SpacesItemDecoration;
import com.example.utils.ToastApi;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

//加入会议活动页面
public class JoinActivity extends BaseActivity {
    private Button btnJoin;
    private SharedHelper helper;
    private ProgressDialog mDialog;
    private String roomId;
    private String userId;
    private String deviceId;
    private String regId;
    private String address;
    ServiceUtils serviceUtils;
    private RecyclerViewAdapter recyclerViewAdapter;
    private JSONArray list;
    private RecyclerView recyclerView;

    /**
     * Runs on the main thread, since it is built there. Every reply cancels the dialog first, even
     * one that was never shown. The what codes are 0 for the join reply, 1 for the dispatch list
     * and 3 for unbind; any other code shows the raw result as a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("handleMessage", String.valueOf(msg.what));
            Bundle b = msg.getData();
            String result = b.getString("result");
            // 取消dialog的显示
            mDialog.cancel();
            // A null or empty result does nothing beyond closing the dialog.
            if (!"".equals(result) && result != null) {
                try {
                    switch (msg.what) {
                        // 加入会议结果
                        case 0:
                            // 加入成功就跳转到视频页面
                            if ("OK".equals(result)) {
                                jumpVideo();
                            }
                            break;
                        // 查询派遣列表
                        case 1:
                            JSONObject object = new JSONObject(result);
                            // 判断是否返回正常
                            if (object.getInt("ErrorCode") == 0) {
                                // "Data" arrives as a JSON string, so it is parsed a second time.
                                // The resulting array becomes the list that the adapter and the
                                // click listener index into.
                                com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(object.getString("Data"));
                                list = jsonObject.getJSONArray("_Items");
                                // An empty list shows textView5 and hides textView6 and the list
                                // view.
                                if (list.size() <= 0) {
                                    findViewById(R.id.textView5).setVisibility(View.VISIBLE);
                                    findViewById(R.id.textView6).setVisibility(View.GONE);
                                    findViewById(R.id.recyclerView).setVisibility(View.GONE);
                                } else {
                                    dispatchList();
                                }
                            } else {
                                // 返回错误取出提示信息
                                ToastApi.toastMessage(getApplicationContext(), object.getString("Message"));
                            }
                            break;
                        // 解除绑定
                        case 3:
                            jumpLogin(result);
                            break;
                        default:
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private PermissionManager permissionManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        helper = new SharedHelper(getApplicationContext());
        serviceUtils = new ServiceUtils(getApplicationContext());
        // The service is looked up by its fully qualified class name, so this string must match
        // AlarmService's package and name. onPostResume repeats the same check.
        boolean isFlag = serviceUtils.serviceIsRun("com.example.proxyservice.AlarmService");
        Log.i("在线", String.valueOf(isFlag));
        if (!isFlag) {
            startService(new Intent(this, AlarmService.class));
        }
        // Starts before initView creates mDialog. This is fine because the handler shares the main
        // looper, and the reply cannot be handled until onCreate returns. It uses the saved Token,
        // which LoginActivity stores after binding.
        Thread thread = new Thread(
                new SearchDispatchListRunnable(helper.read("address", "https://api.example:8203/"),
                        helper.read("Token", ""), "", null, "", "", 1, 100000, 1, -1, handler)
        );
        thread.start();
        // android 6.0判断摄像头权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
        address = helper.read("address", "https://api.example:8203/");
        regId = JPushInterface.getRegistrationID(getApplicationContext());
        initView();
        // 登录聚变移动端
        JCRoom.getInstance().initialize().login(helper.read("userId", "13000000000"));
        // 检查悬浮窗权限
        if(!FloatPermissionManager.isRequestFloatPermission(JoinActivity.this)){
            FloatPermissionManager.jumpToSetting(JoinActivity.this);
        }
        // android 6.0检查权限
        permissionManager = new PermissionManager(JoinActivity.this);
        permissionManager.checkAndReqestPermission();
    }


    private void initView() {
        mDialog = new ProgressDialog(this);
        // Same JPush registration ID as regId; it identifies this device to the unbind request.
        deviceId = JPushInterface.getRegistrationID(getApplicationContext());
        btnJoin = findViewById(R.id.btnJoin);
        // Saved room captured at startup; jumpVideo writes it back after a join.
        roomId = helper.read("room", "");
    }

    @Override
    protected void onPostResume() {
        boolean isFlag = serviceUtils.serviceIsRun("com.example.proxyservice.AlarmService");
        if (!isFlag) {
            startService(new Intent(this, AlarmService.class));
        }
        super.onPostResume();
    }

    private void dispatchList() {
        recyclerView = findViewById(R.id.recyclerView);
        //创建适配器
        recyclerViewAdapter = new RecyclerViewAdapter(getApplicationContext(), list);
        //设置布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        //设置为垂直布局，这也是默认的
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setScrollbarFadingEnabled(false);
        recyclerView.setScrollBarFadeDuration(0);
        SpacesItemDecoration decoration = new SpacesItemDecoration(0, 50);
        recyclerView.addItemDecoration(decoration);
        //设置适配器
        recyclerView.setAdapter(recyclerViewAdapter);
        // requireNonNull throws if an item lacks "Guid" or "AuditStateVal". A state matching none
        // of the three enum values starts DispatchActivity without a "Status" extra.
        recyclerViewAdapter.setonItemClickListener((view, position) -> {
            String dispatchId = Objects.requireNonNull(list.getJSONObject(position).get("Guid")).toString();
            String auditState = Objects.requireNonNull(list.getJSONObject(position).get("AuditStateVal")).toString();
            Intent it = new Intent(JoinActivity.this, DispatchActivity.class);
            // 传递参数
            it.putExtra("Guid", dispatchId);
            // EnumStatus是自定义的枚举类型，对状态进行判断
            if (EnumStatus.待回复.toString().equals(auditState)) {
                it.putExtra("Status", "待回复");
            }
            if (EnumStatus.已回复.toString().equals(auditState)) {
                it.putExtra("Status", "补充回复");
            }
            if (EnumStatus.已归档.toString().equals(auditState)) {
                it.putExtra("Status", "查看");
            }
            startActivity(it);
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press, not key repeats, closes every activity in ActivityCollector.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            ActivityCollector.finishAll();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //加入会议
    public void onJoin(View v) {
        // 如果userId为空则不处理
        if ("".equals(helper.read("userId", ""))) {
        } else {
            mDialog.setTitle("正在加入会议");
            mDialog.setMessage("正在请求加入会议，请稍候...");
            if (!isFinishing() && !mDialog.isShowing()) {
                mDialog.show();
            }
            String room = helper.read("room", "");
            // With no saved room, the room name is built from the saved phone, e.g. Tel "123"
            // gives "room_123". It is saved so the next read returns it. jumpVideo later restores
            // the value from startup, so a room that was empty then goes back to empty.
            if ("".equals(room)) {
                String tel = helper.read("Tel", "");
                helper.save("room", "room_" + tel);
                room = helper.read("room", "");
            }
            // The reply comes back to the handler as what 0, and only "OK" opens the video page.
            JCRoom.getInstance().join(room, "", 0, -1, handler);
        }
    }

    //加入成功跳转
    private void jumpVideo() {
        // Own video is stopped before leaving for MainActivity.
        JCRoom.getInstance().getJCMediaChannel().getSelfParticipant().stopVideo();
        helper.save("room", roomId);
        Intent it = new Intent(JoinActivity.this, MainActivity.class);
        Bundle b = new Bundle();
        it.putExtras(b);
        startActivity(it);
    }

    //解除绑定
    public void onUnbind(View v) {
        mDialog.setTitle("获取数据");
        mDialog.setMessage("正在请求服务器数据，请稍候...");
        if (!isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
        String userId = helper.read("userId", "");
        // The reply arrives as what 3 and goes to jumpLogin.
        new Thread(new UntieVideoUserRunnable(address, deviceId, userId, 3, -1, handler)).start();
    }

    // 解绑后跳转登录
    private void jumpLogin(String result) {
        Log.i("解除绑定", result);
        try {
            JSONObject object = new JSONObject(result);
            // 判断是否返回正常
            if (object.getInt("ErrorCode") == 0) {
                // userId is cleared only once the server has unbound the device; after that
                // onJoin does nothing.
                helper.save("userId", "");
                Toast.makeText(getApplicationContext(), "解除成功!", Toast.LENGTH_LONG).show();
                Intent it = new Intent(JoinActivity.this, LoginActivity.class);
                Bundle b = new Bundle();
                it.putExtras(b);
                startActivity(it);
            } else {
                // 返回错误取出提示信息
                Toast.makeText(getApplicationContext(), object.getString("Msg"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void personalCenter(View v) {
        // PersonType holds the TypeCode that LoginActivity saves. The default "3" means no role was
        // ever saved. "1" and "0" pick a page, and any other value does nothing.
        String loginType = helper.read(SharedHelper.PersonType, "3");
        if ("1".equals(loginType)) {
            Intent it = new Intent(JoinActivity.this, PersonalCenterActivity.class);
            startActivity(it);
        }
        if ("0".equals(loginType)) {
            Intent it = new Intent(JoinActivity.this, PersonalCenterDirectorActivity.class);
            startActivity(it);
        }
        if ("3".equals(loginType)) {
            ToastApi.toastMessage(getApplicationContext(), "个人中心获取失败！");
        }
    }
}
