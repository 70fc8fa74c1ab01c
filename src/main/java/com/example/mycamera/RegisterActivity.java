/*
 * Registration screen that chains several server requests, each run on its own thread and answered
 * through one shared Handler keyed by the message's what code. onVerifCode asks for an SMS code
 * (reply 1), and onRegister submits the name, phone and code (reply 0). A successful registration
 * starts binding (reply 5), then checkBind looks up the phone number for this device's JPush ID
 * (reply 2), then the user's info is fetched (reply 3) before PersonalCenterActivity opens. Each
 * step saves its results into SharedHelper preferences ("Tel", PersonType, "userId"), which later
 * steps and screens read.
 */
package com.example.mycamera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.example.keeplive.OnePixLiveService;
import com.example.myrunnable.BindingVideoUserRunnable;
import com.example.myrunnable.GetTelRunnable;
import com.example.myrunnable.GetUserInfoRunnable;
import com.example.myrunnable.RegisterRunnable;
import com.example.myrunnable.SendMessageRunnable;
import com.example.searchselect.PersonalCenterActivity;
import com.example.utils.CountDownTimerApi;
import com.example.utils.SharedHelper;
import com.example.utils.ToastApi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity {
    /**
     * One progress dialog serves every request: it is shown before a request starts and cancelled
     * at the top of every handler message.
     */
    private ProgressDialog mDialog;
    private EditText userName, photoNumber, verCode;
    private Button btn_code;
    ToastApi toastApi = new ToastApi();
    /**
     * Read once in onCreate and used by onRegister; the other requests read the "address"
     * preference again when they start.
     */
    private String address; //服务器地址

    private SharedHelper helper;
    /**
     * JPush registration ID, passed to RegisterRunnable, BindingVideoUserRunnable and
     * GetTelRunnable.
     */
    private String regId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        OnePixLiveService.toLiveService(this);
        helper = new SharedHelper(getApplicationContext());
        // The default URL applies only when no "address" preference has been saved.
        address = helper.read("address", "https://app-server.example:8203/");
        //极光RegId
        regId = JPushInterface.getRegistrationID(getApplicationContext());
        // Must run before any click handler fires, since those handlers dereference the view
        // fields set here.
        initView();
    }

    private void initView() {
        mDialog = new ProgressDialog(this);
        userName = findViewById(R.id.login_user_name);
        photoNumber = findViewById(R.id.PhoneNumber);
        verCode = findViewById(R.id.verCode);
        btn_code = findViewById(R.id.btn_code);
    }

    /**
     * 返回键
     * @param view
     */
    public void onBack(View view) {
        startActivity(new Intent(this,LoginActivity.class));
    }

    /**
     * 获取注册验证码
     * @param view
     */
    public void onVerifCode(View view) {
        // A true result from isNullString stops the request; "手机号" names the field being checked.
        boolean flag = toastApi.isNullString(getApplicationContext(),photoNumber.getText().toString(),"手机号");
        if(!flag){
            mDialog.setTitle("获取数据");
            mDialog.setMessage("正在请求服务器数据，请稍候...");
            // The dialog is shown only while the activity is still alive and not already showing,
            // since it needs a live window.
            if (!isFinishing() && !mDialog.isShowing()) {
                mDialog.show();
            }
            // The reply comes back on handler as what 1, which starts the countdown on btn_code
            // when ErrorCode is 0.
            new Thread(new SendMessageRunnable(helper.read("address", "https://app-server.example:8203/"),photoNumber.getText().toString(),1,1,handler)).start();
        }
    }

    /**
     * 注册
     * @param div
     */
    public void onRegister(View div) throws UnsupportedEncodingException {
        // The keys are display labels for isNullString; the verification code is not in the map,
        // so an empty code is still sent to the server.
        HashMap<String,String> hashMap = new HashMap<>();
        hashMap.put("姓名",userName.getText().toString().trim());
        hashMap.put("手机号",photoNumber.getText().toString().trim());
        boolean flag = toastApi.isNullString(getApplicationContext(),hashMap);
        if(!flag){
            mDialog.setTitle("获取数据");
            mDialog.setMessage("正在请求服务器数据，请稍候...");
            if (!isFinishing() && !mDialog.isShowing()) {
                mDialog.show();
            }
            // Only the name is URL-encoded as UTF-8, and the untrimmed text is used; this call is
            // the source of the declared UnsupportedEncodingException.
            String UrlCode = URLEncoder.encode(userName.getText().toString(),"UTF-8");
            // The reply arrives as what 0 and is handled in case 0 of the handler.
            new Thread(new RegisterRunnable(address,regId,
                    photoNumber.getText().toString(),
                    UrlCode,
                    "项目人员","",
                    "",verCode.getText().toString(),0,-1,
                    handler)).start();
        }
    }

    /**
     * Created on the UI thread with no Looper argument, so handleMessage runs on the main thread
     * and may touch views directly.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            // 在handler中更新UI
            if (mDialog != null && mDialog.isShowing()) {
                // Cancelled on every step of the chain; checkBind shows it again before the
                // phone-number lookup.
                mDialog.cancel();
            }
            Bundle b = msg.getData();
            String result=b.getString("result");

            try {
                JSONObject jsonObject =new JSONObject(result);
                // On success the chain runs 0 (register) → 5 (bind) → 2 (phone by device) → 3
                // (user info), and each case starts the next request.
                switch (msg.what){
                    case 0:
                        //注册
                        if(jsonObject.getInt("ErrorCode")==0){
                            ToastApi.toastMessage(getApplicationContext(), "注册成功！");
                            // Data holds the phone number, which later steps use as the user key.
                            // PersonType is set to "1" here, and step 3 overwrites it with the
                            // server's TypeCode. Binding reuses the code typed for registration
                            // and replies as what 5.
                            helper.save("Tel",jsonObject.getString("Data"));  //存储手机号，作为唯一标识
                            //存储用户类型为用户
                            helper.save(SharedHelper.PersonType,"1");
                            //调用绑定视频用户接口
                            new Thread(new BindingVideoUserRunnable(helper.read("address", "https://app-server.example:8203/"),
                                    regId, jsonObject.getString("Data"), verCode.getText().toString(), 5, -1, handler)).start();
                        }else{
                            ToastApi.toastMessage(getApplicationContext(), jsonObject.getString("Msg"));
                        }
                        break;
                    case 1:
                        //发送验证码
                        if(jsonObject.getInt("ErrorCode")==0){
                            ToastApi.toastMessage(getApplicationContext(),"验证码发送成功，请注意查收！");
                            // Blocks repeated code requests by counting down on the button.
                            new CountDownTimerApi().start(btn_code);
                        }else{
                            ToastApi.toastMessage(getApplicationContext(),jsonObject.getString("Msg"));
                        }
                        break;
                    // There is no else branch, so a non-zero ErrorCode here ends the chain without
                    // any message.
                    case 2:
                        //获取设备对应的手机号
                        if(jsonObject.getInt("ErrorCode")==0){
                            // Overwrites the phone number saved in case 0 with the one the server
                            // maps to this device, and step 3 looks it up.
                            helper.save("Tel",jsonObject.getString("Data"));//存储电话号码
                            //根据手机号获取用户信息
                            new Thread(new GetUserInfoRunnable(helper.read("address", "https://app-server.example:8203/"), helper.read("Tel",""), 3, -1, handler)).start();
                        }
                        break;
                    case 3:
                        if(jsonObject.getInt("ErrorCode")==0){
                            //从返回值中获取个人信息
                            JSONObject jsonInfo = new JSONObject(jsonObject.getString("Data"));
                            //存储TypeCode
                            helper.save(SharedHelper.PersonType,jsonInfo.getString("TypeCode"));
                            Toast.makeText(getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(RegisterActivity.this,PersonalCenterActivity.class);
                            //标记为注册后进入
                            intent.putExtra("isRegister",true);
                            startActivity(intent);
                        }else {
                            Toast.makeText(getApplicationContext(), "登录失败！", Toast.LENGTH_LONG).show();
                        }
                        break;
                    case 5:
                        //绑定视频用户
                        if(jsonObject.getInt("ErrorCode")==0){
                            // Binding succeeded, so the phone-number lookup starts, which replies
                            // as what 2.
                            checkBind();
                        }else{
                            ToastApi.toastMessage(getApplicationContext(), "自动登录失败！");
                        }
                        break;
                };
            } catch (JSONException e) {
                // A failed request's reason is plain text: it is shown, as the chain stops here.
                ToastApi.toastMessage(getApplicationContext(), result);
                e.printStackTrace();
            }
        }
    };

    /**
     * 获取绑定的用户，已绑定时跳转页面
     * @param result
     * @param flag 未绑定时是否提示错误信息
     */
    private void jumpJoin(String result,Boolean flag){
        // Treats an empty Data or the literal string "null" as not bound; otherwise it stores Data
        // as "userId" and opens JoinActivity with an empty bundle. The flag decides whether the
        // server's Msg is shown when the device is not bound.
        Log.i("绑定用户",result);
        JSONObject jsonObject =null;
        try {
            jsonObject =new JSONObject(result);
            // Example: {"Data":"null","Msg":"..."} takes the else branch, whereas {"Data":"42"}
            // saves "42" as userId.
            if(!TextUtils.isEmpty(jsonObject.getString("Data"))&&!"null".equals(jsonObject.getString("Data"))){
                helper.save("userId", jsonObject.getString("Data"));
                //已绑定直接进入详情界面
                Intent intent = new Intent(RegisterActivity.this,JoinActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
            }else{
                if(flag){
                    //提示绑定错误
                    Toast.makeText(getApplicationContext(), jsonObject.getString("Msg"), Toast.LENGTH_LONG).show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 绑定成功后获取当前设备对应的手机号
     */
    private void checkBind(){
        // Reshown here because the handler cancelled the dialog when the binding reply (what 5)
        // arrived.
        mDialog.setTitle("获取数据");
        mDialog.setMessage("正在请求服务器数据，请稍候...");
        if (!isFinishing() && !mDialog.isShowing()) {
            mDialog.show();
        }
        // The reply arrives as what 2, and case 2 then requests the user info.
        new Thread(new GetTelRunnable(helper.read("address", "https://app-server.example:8203/"), regId, 2, -3, handler)).start();
    }
}
