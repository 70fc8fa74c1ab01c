/*
 * Settings screen whose main button has two roles, chosen by the boolean "Check" intent extra.
 * Without it, the server address field is editable and onSave stores it. With it, the field is
 * made read-only and onSave sends an unbind request for the saved "userId" and this device's JPush
 * ID. The reply comes back on the handler as what 3, and jumpLogin clears the stored user
 * preferences and opens LoginActivity when the server reports ErrorCode 0.
 */
package com.example.mycamera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.example.myrunnable.UntieVideoUserRunnable;
import com.example.utils.SharedHelper;
import com.example.utils.UtilHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面，退出登录，查看版本信息，设备号
 */
public class SettingActivity extends BaseActivity {
    private EditText serviceAddress;
    private TextView version,deviceId;
    private Button btn_setting;
    private SharedHelper helper;
    private String address; //服务器地址
    private String devId;
    private ProgressDialog mDialog;
    /**
     * Set from the "Check" extra, which defaults to false; true switches onSave from saving the
     * address to unbinding.
     */
    private boolean check;      //判断进入方式

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // 读取本地数据
        helper = new SharedHelper(getApplicationContext());
        address = helper.read("address", "https://app-server.example:8203/");
        serviceAddress = findViewById(R.id.serviceAddress);
        version = findViewById(R.id.version);
        deviceId = findViewById(R.id.deviceId);
        btn_setting = findViewById(R.id.btn_setting);
        check = getIntent().getBooleanExtra("Check", false);
        if(check){
            // Removing the key listener makes the field non-editable, and the swapped background
            // shows it as read-only.
            serviceAddress.setKeyListener(null);
            serviceAddress.setBackground(getResources().getDrawable(R.drawable.edit_text_bg_ex));
            btn_setting.setText("退出登录");
        }
        serviceAddress.setText(helper.read("address","https://app-server.example:8203/"));
        // Because helper.read falls back to the default, this branch runs only when an empty
        // string was saved, for example by onSave with a blank field; the default is then restored
        // and saved.
        if("".equals(serviceAddress.getText().toString())){
            serviceAddress.setText("https://app-server.example:8203/");
            helper.save("address","https://app-server.example:8203/");
        }
        version.setText(UtilHelper.getAppVersionName(this));
        // The registration ID is filled in only while the label still shows the layout's
        // placeholder text; otherwise devId stays unset.
        if("暂无信息".equals(deviceId.getText())){
            devId= JPushInterface.getRegistrationID(getApplicationContext());
            deviceId.setText(devId);
        }
        mDialog = new ProgressDialog(this);
    }

    /**
     * 保存，退出登录
     * @param view
     */
    public void onSave(View view){
        // The field text is saved as-is, with no format check; an empty value is reset to the
        // default the next time this screen opens.
        if(!check){
            helper.save("address",String.valueOf(serviceAddress.getText()));
            Toast.makeText(this,"保存成功",Toast.LENGTH_SHORT).show();
        }else{
            //解除绑定
            mDialog.setTitle("获取数据");
            mDialog.setMessage("正在请求服务器数据，请稍候...");
            if (!isFinishing() && !mDialog.isShowing()) {
                mDialog.show();
            }
            // Empty string when no user was stored, for example after an earlier successful
            // unbind.
            String username= helper.read("userId", "");
            // The device ID sent is the label's current text, either the JPush registration ID or
            // the placeholder.
            new Thread(new UntieVideoUserRunnable(address,deviceId.getText().toString(),username,3,-1,handler)).start();
        }
    }

    public void onBack(View view) {
        finish();
    }

    /**
     * 解除绑定
     * @param view
     */
    public void onUnbind(View view) {

    }

    Handler handler=new Handler(){
        public void handleMessage(Message msg) {
            // 在handler中更新UI
            if (mDialog != null && mDialog.isShowing()) {
                // Replies 2 and 4 leave the dialog open; this screen sends only request 3, so its
                // reply always closes it.
                if(msg.what!=2&&msg.what!=4){   //2、4号请求不关闭对话框
                    mDialog.cancel();
                }
            }
            Bundle b = msg.getData();
            String result=b.getString("result");
            try {
                // A reply that is not JSON throws here, and only a stack trace is printed, so the
                // user sees the dialog close with no message.
                JSONObject jsonObject =new JSONObject(result);
                switch (msg.what){
                    case 3:
                        //解除绑定
                        jumpLogin(result);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 实现页面跳转及解除绑定的值是否成功，
     * @param result
     */
    private void jumpLogin(String result){
        Log.i("解除绑定",result);
        JSONObject jsonObject =null;
        try {
            jsonObject =new JSONObject(result);
            if(jsonObject.getInt("ErrorCode")==0){
                // userId is cleared only once the server has unbound the device.
                helper.save("userId", "");
                //清空已绑定手机信息
                helper.save(SharedHelper.PersonType,"3");
                // Clearing "Tel" and "userId" together leaves no bound identity for the next
                // login.
                helper.save("Tel","");
                Toast.makeText(getApplicationContext(), "解除成功!", Toast.LENGTH_LONG).show();
                // LoginActivity opens with an empty bundle, and this activity is not finished.
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                startActivity(intent);
            }else {
                //提示解除绑定错误
                Toast.makeText(getApplicationContext(), jsonObject.getString("Msg"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
