package com.example.mycamera;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.jpush.android.api.JPushInterface;

import com.example.keeplive.OnePixLiveService;
import com.example.myrunnable.BindingVideoUserRunnable;
import com.example.myrunnable.GetTelRunnable;
import com.example.myrunnable.GetUserInfoRunnable;
import com.example.myrunnable.SendMessageRunnable;
import com.example.receiver.NetworkChangeEvent;
import com.example.searchselect.PersonalCenterActivity;
import com.example.utils.ActivityCollector;
import com.example.utils.CountDownTimerApi;
import com.example.utils.FloatPermissionManager;
import com.example.utils.PermissionManager;
import com.example.utils.SharedHelper;
import com.example.utils.ToastApi;
import com.example.utils.UpdateManager;
import com.example.utils.UpdateTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

//登录活动页面
public class LoginActivity extends BaseActivity {
    private Button btnLogin;
    private Button btn_code;
    private EditText phoneNumber;
    private SharedHelper helper;
    private ProgressDialog mDialog;
    private String mcodeEx;
    private EditText verCode;
    private String regId;
    private Context context;
    private PermissionManager permissionManager;
    /**
     * Request code for the storage permissions. Results under the permission manager's own request
     * code are passed to it instead.
     */
    public final int MREQCODE = 110;
    /**
     * isUpdate: an update check has run. isCheckUpdate: both storage permissions are granted.
     */
    private boolean isUpdate = false;
    private boolean isCheckUpdate = false;
    // 有网络变化，且没有执行
    private boolean isState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // 启动后台服务
        OnePixLiveService.toLiveService(LoginActivity.this);
        helper = new SharedHelper(getApplicationContext());
        regId = JPushInterface.getRegistrationID(getApplicationContext());
        initView();
        permissionManager = new PermissionManager(LoginActivity.this);
        // 检查悬浮窗权限
        if(!FloatPermissionManager.isRequestFloatPermission(LoginActivity.this)){
            FloatPermissionManager.jumpToSetting(LoginActivity.this);
        }
        // 动态申请读写外部存储权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},MREQCODE);
        }else {
            isCheckUpdate = true;
            //执行版本检测
            if (netWorkState) { // 有网
                new UpdateManager(LoginActivity.this,helper.read("address", "https://api.example:8203/"), MyApplication.getInstance(),handler).checkUpdate();
                isUpdate = true;
            }
        }
    }

    //监听网络变化,开启网络的时候才执行一次
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onNetworkChangeEvent(NetworkChangeEvent event) {
        super.onNetworkChangeEvent(event);
        // 有网 且 权限都允许 且尚未检测更新的时候 只执行一次
        if(event.isConnected && isCheckUpdate && !isState && !isUpdate){
            if(!FloatPermissionManager.isRequestFloatPermission(LoginActivity.this)){
                FloatPermissionManager.jumpToSetting(LoginActivity.this);
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},MREQCODE);
            }else {
                new UpdateManager(LoginActivity.this,helper.read("address", "https://api.example:8203/"), MyApplication.getInstance(),handler).checkUpdate();
            }
            isState = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            ActivityCollector.finishAll();
            // Kills the whole process after closing activities, so background threads stop with
            // it.
            Process.killProcess(Process.myPid());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode ==  MREQCODE) {  // 此处要和requestPermissions()中的请求码保持一致
            // An interrupted request comes back with no results, which grants nothing.
            boolean  allpermission = grantResults.length > 0;      // 标记同意权限
            for(int grantResult:grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allpermission = false;      // 发现有没有同意的权限
                    break;
                }
            }
            if (allpermission) {    // 权限均被同意则检测更新
                isCheckUpdate = true;
                // Storage is granted first; only then are the other permissions requested through
                // permissionManager.
                permissionManager.checkAndReqestPermission();
                if(netWorkState) { // 有网
                    new UpdateManager(LoginActivity.this, helper.read("address", "https://api.example:8203/"), MyApplication.getInstance(), handler).checkUpdate();
                    isUpdate = true;
                }
            } else {                // 提示帮助用户打开权限
                Toast.makeText(this, "请打开写外部存储的权限", Toast.LENGTH_LONG).show();
            }
        }
        if (requestCode == permissionManager.mRequestCode) {
            permissionManager.setPermissions(requestCode, permissions, grantResults);
        }
    }

    private void initView() {
        mDialog = new ProgressDialog(LoginActivity.this);
        // The dialog cannot be dismissed by the user; only the handler closes it when a reply
        // arrives.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        phoneNumber = findViewById(R.id.PhoneNumber);
        verCode = findViewById(R.id.verCode);
        btnLogin = findViewById(R.id.btn_login);
        btn_code = findViewById(R.id.btn_code);
    }

    /**
     * Login chain on the main thread: what 0 (bind) saves Tel and Token, then asks for user info
     * as what 3. what 2 (phone lookup) saves Tel, then also asks as what 3. what 3 saves role and
     * name, then calls jumpJoin.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //取消对话框
            if (mDialog != null) {
                if (mDialog.isShowing()) {
                    mDialog.cancel();
                }
            }
            Bundle b = msg.getData();
            String result = b.getString("result");
            // 没有返回结果时：检测绑定
            if (result == null && (msg.what == UpdateTask.NOUPGRADE || msg.what == 2)) {
                // A phone lookup (2) without a result finds no phone: the user stays on this page.
                if (msg.what == UpdateTask.NOUPGRADE) {
                    checkBind();
                }
            } else {
                try {
                    // Results containing either server message skip parsing. Of those, only ones
                    // that also contain "请注册" show a toast; the rest are silent.
                    if ("".equals(result) || result == null || (!result.contains("未找到指定的用户信息") && !result.contains("连接服务器失败"))) {
                        if (result == null) {
                            return;
                        }
                        // An empty result reaches here and throws JSONException, which shows the
                        // parse-failure toast.
                        JSONObject object = new JSONObject(result);
                        // For the phone lookup, an empty "Data" means no phone is bound to this
                        // device, so the user stays on this page.
                        if(msg.what == 2 && "".equals(object.getString("Data"))){
                            return;
                        }
                        switch (msg.what) {
                            // 登录
                            case 0:
                                // 判断是否返回正常
                                if (object.getInt("ErrorCode") == 0) {
                                    // The phone is read from the field when the reply arrives, not
                                    // when the request was sent.
                                    helper.save("Tel", phoneNumber.getText().toString());
                                    helper.save("Token", object.getString("Data"));
                                    //获取用户角色
                                    new Thread(new GetUserInfoRunnable(helper.read("address", "https://api.example:8203/"), phoneNumber.getText().toString(), 3, -1, handler)).start();
                                } else {
                                    // 返回错误取出提示信息
                                    Toast.makeText(getApplicationContext(), object.getString("Msg"), Toast.LENGTH_LONG).show();
                                }
                                break;
                            // 获取验证码
                            case 1:
                                // 判断是否返回正常
                                if (object.getInt("ErrorCode") == 0) {
                                    new CountDownTimerApi().start(btn_code);
                                    ToastApi.toastMessage(getApplicationContext(), "验证码发送成功，请注意查收！");
                                } else {
                                    // 返回错误取出提示信息
                                    ToastApi.toastMessage(getApplicationContext(), object.getString("Msg"));
                                }
                                break;
                            // 获取手机号
                            case 2:
                                // 判断是否返回正常
                                if (object.getInt("ErrorCode") == 0) {
                                    //保存电话
                                    helper.save("Tel", object.getString("Data"));
                                    //获取用户角色
                                    new Thread(new GetUserInfoRunnable(helper.read("address", "https://api.example:8203/"), helper.read("Tel", ""), 3, -1, handler)).start();
                                }
                                break;
                            // 获取用户信息
                            case 3:
                                // 判断是否返回正常
                                if (object.getInt("ErrorCode") == 0) { // 返回成功
                                    JSONObject data = new JSONObject(object.getString("Data"));
                                    //保存用户角色
                                    helper.save(SharedHelper.PersonType, data.getString("TypeCode"));
                                    //保存用户名
                                    helper.save("UserName", data.getString("Name"));
                                    ToastApi.toastMessage(getApplicationContext(), "登陆成功");
                                    //根据不同的角色进行登录
                                    Class<?> nextActivity = JoinActivity.class;
                                    //查询后更换页面跳转
                                    if ("1".equals(data.getString("TypeCode"))) {
                                        //如果获取到的有项目，那么跳转到加入会议，如果没有项目要进入人员信息补录页面（PersonalCenterActivity）
                                        JSONObject projects = data.getJSONObject("ProjectInfoVideoList");
                                        if (projects.getJSONArray("_Items").length() == 0) {
                                            nextActivity = PersonalCenterActivity.class;
                                        } else {
                                            nextActivity = JoinActivity.class;
                                        }
                                    }
                                    // UniqID becomes the saved userId. JoinActivity requires it to
                                    // be non-empty before joining.
                                    jumpJoin(data.getString("UniqID"), nextActivity);
                                } else {
                                    // 返回错误取出提示信息
                                    ToastApi.toastMessage(getApplicationContext(), "登录失败！");
                                }
                                break;
                            default:
                                // 返回错误取出提示信息
                                ToastApi.toastMessage(getApplicationContext(), b.getString("result"));
                        }
                    } else if (result.contains("请注册")) {
                        ToastApi.toastMessage(getApplicationContext(), "未注册，请注册后再登录！");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastApi.toastMessage(getApplicationContext(), "用户信息解析失败！");
                }
            }
        }
    };

    // 检测是否有绑定
    private void checkBind() {
        mDialog.setTitle("获取数据");
        mDialog.setMessage("正在请求服务器数据，请稍候...");
        if (!isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
        // Looks up the phone bound to this device's registration ID; the reply returns as what 2.
        new Thread(new GetTelRunnable(helper.read("address", "https://api.example:8203/"), regId, 2, -3, handler)).start();
    }

    // 获取验证码
    public void onVerifCode(View v) {
        if (!"".equals(phoneNumber.getText().toString())) {
            mDialog.setTitle("获取数据");
            mDialog.setMessage("正在请求服务器数据，请稍候...");
            if (!isFinishing() && !mDialog.isShowing()) {
                mDialog.show();
            }
            new Thread(new SendMessageRunnable(helper.read("address", "https://api.example:8203/"), phoneNumber.getText().toString(), 1, 1, handler)).start();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    // 登录按钮
    public void onLogin(View v) {
        // 电话号码不为空
        if (!"".equals(phoneNumber.getText().toString())) {
            // Read again in case the ID was still null or empty when onCreate ran.
            if (regId == null || "".equals(regId)) {
                regId = JPushInterface.getRegistrationID(getApplicationContext());
            }
            mDialog.setTitle("绑定用户");
            mDialog.setMessage("正在绑定用户，请稍候...");
            if (!isFinishing() && !mDialog.isShowing()) {
                mDialog.show();
            }
            // The reply returns as what 0.
            new Thread(new BindingVideoUserRunnable(helper.read("address", "https://api.example:8203/"), regId, phoneNumber.getText().toString(), verCode.getText().toString(), 0, -1, handler)).start();
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    //设置
    public void onSetting(View v) {
        Intent it = new Intent(LoginActivity.this, SettingActivity.class);
        startActivity(it);
    }

    //注册
    public void onRegister(View v) {
        Intent it = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(it);
    }

    //登录跳转
    private void jumpJoin(String result, Class<?> nextActivity) {
        Log.i("绑定用户", result);
        // Overwrites userId even when it was already set from an earlier login.
        helper.save("userId", result);
        Intent it = new Intent(LoginActivity.this, nextActivity);
        Bundle b = new Bundle();
        it.putExtras(b);
        startActivity(it);
    }
}
