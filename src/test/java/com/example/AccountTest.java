package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.example.mycamera.JoinActivity;
import com.example.mycamera.LoginActivity;
import com.example.mycamera.R;
import com.example.mycamera.RegisterActivity;
import com.example.mycamera.SettingActivity;
import com.example.proxyservice.ProxyService;
import com.example.searchselect.PersonalCenterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AccountTest extends AppTestBase {
    private static final String STAFF = "13800000001";

    @Test
    public void newerVersionDownloadsButFailsTheSignatureCheck() {
        server.setVersion(99);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        grantStorage();
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitFor("signature refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "安装包校验失败".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(app.getHaveNewVersion());
        ProgressBar progress = ShadowDialog.getShownDialogs().get(0).findViewById(R.id.update_progress);
        assertTrue(progress.getProgress() > 90);
        assertFalse(new File(app.getExternalFilesDirs(null)[0], "app-release.apk").exists());
    }

    @Test
    public void noNewVersionLogsABoundDeviceInAutomatically() throws Exception {
        logIn(STAFF);
        helper.save("Tel", "");
        grantStorage();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitForStart(login, JoinActivity.class);
        assertEquals(STAFF, helper.read("Tel", ""));
        assertEquals("1", helper.read("3", ""));
    }

    @Test
    public void smsCodeIsSentAndTheButtonCountsDown() {
        LoginActivity login = start(LoginActivity.class, null);
        click(login, R.id.btn_code);
        waitForToast("手机号不能为空");
        type(login, R.id.PhoneNumber, STAFF);
        click(login, R.id.btn_code);
        Button button = login.findViewById(R.id.btn_code);
        waitFor("countdown", () -> !button.isEnabled() && button.getText().toString().endsWith("秒"));
        assertEquals(6, server.smsCode(STAFF).length());
    }

    @Test
    public void loginBindsTheDeviceAndOpensTheScreenForTheRole() {
        LoginActivity login = start(LoginActivity.class, null);
        requestCode(login, STAFF);
        type(login, R.id.verCode, server.smsCode(STAFF));
        click(login, R.id.btn_login);
        waitForStart(login, JoinActivity.class);
        assertEquals(STAFF, server.boundTel(deviceId()));
        assertNotEquals("", helper.read("Token", ""));
        assertEquals("张三", helper.read("UserName", ""));

        // A staff member with no project completes the personal centre first.
        requestCode(login, "13800000002");
        type(login, R.id.verCode, server.smsCode("13800000002"));
        click(login, R.id.btn_login);
        waitForStart(login, PersonalCenterActivity.class);
    }

    @Test
    public void loginRefusesAWrongCodeAndAnUnknownPhone() {
        LoginActivity login = start(LoginActivity.class, null);
        requestCode(login, STAFF);
        type(login, R.id.verCode, "000000".equals(server.smsCode(STAFF)) ? "111111" : "000000");
        click(login, R.id.btn_login);
        waitForToast("验证码错误或已过期");
        type(login, R.id.PhoneNumber, "13100000000");
        click(login, R.id.btn_login);
        waitForToast("未注册，请注册后再登录！");
        assertNull(server.boundTel(deviceId()));
    }

    @Test
    public void registerCreatesTheUserAndOpensThePersonalCentre() {
        RegisterActivity register = start(RegisterActivity.class, null);
        register.findViewById(R.id.btn_code).performClick();
        waitForToast("手机号不能为空！");
        requestCode(register, "13700000009");
        type(register, R.id.verCode, server.smsCode("13700000009"));
        type(register, R.id.login_user_name, "赵六");
        try {
            register.onRegister(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        Intent intent = waitForStart(register, PersonalCenterActivity.class);
        assertTrue(intent.getBooleanExtra("isRegister", false));
        assertEquals("赵六", server.user("13700000009").getString("Name"));
        assertEquals("13700000009", server.boundTel(deviceId()));
    }

    @Test
    public void registerNeedsNameAndPhone() throws Exception {
        RegisterActivity register = start(RegisterActivity.class, null);
        type(register, R.id.PhoneNumber, "13700000009");
        register.onRegister(null);
        waitForToast("姓名不能为空！");
        assertNull(server.user("13700000009"));
    }

    @Test
    public void settingsSaveTheAddressAndLogOut() throws Exception {
        SettingActivity settings = start(SettingActivity.class, null);
        assertEquals(server.address(), ((android.widget.TextView) settings.findViewById(R.id.serviceAddress)).getText().toString());
        assertEquals("1.1.7", ((android.widget.TextView) settings.findViewById(R.id.version)).getText().toString());
        assertEquals(deviceId(), ((android.widget.TextView) settings.findViewById(R.id.deviceId)).getText().toString());
        type(settings, R.id.serviceAddress, server.address() + "x/");
        click(settings, R.id.btn_setting);
        assertEquals(server.address() + "x/", helper.read("address", ""));
        helper.save("address", server.address());

        // A logout that the server refuses keeps the user for the next try.
        logIn(STAFF);
        new ProxyService().UntieVideoUser(server.address(), deviceId(), STAFF);
        SettingActivity check = start(SettingActivity.class, new Intent(app, SettingActivity.class).putExtra("Check", true));
        assertEquals("退出登录", ((Button) check.findViewById(R.id.btn_setting)).getText().toString());
        click(check, R.id.btn_setting);
        waitForToast("该设备未绑定此用户");
        assertEquals(STAFF, helper.read("userId", ""));
        logIn(STAFF);
        click(check, R.id.btn_setting);
        waitForStart(check, LoginActivity.class);
        assertNull(server.boundTel(deviceId()));
    }

    @Test
    public void unbindFromTheWorkOrderListReturnsToLogin() throws Exception {
        logIn(STAFF);
        JoinActivity join = start(JoinActivity.class, null);
        join.onUnbind(null);
        waitForStart(join, LoginActivity.class);
        assertEquals("", JSON.parseObject(new ProxyService().GetTel(server.address(), deviceId()).getMessage()).getString("Data"));
    }

    @Test
    public void staleTokenLogsInAgainAndRepeatsGetAndPost() throws Exception {
        logIn(STAFF);
        helper.save("Token", "stale");
        String reply = new ProxyService().GetUserInfo(server.address(), STAFF).getMessage();
        assertEquals("张三", JSON.parseObject(reply).getJSONObject("Data").getString("Name"));
        String fresh = helper.read("Token", "");
        assertNotEquals("stale", fresh);

        helper.save("Token", "stale");
        String data = URLEncoder.encode("{\"Guid\":\"u" + STAFF + "\",\"Name\":\"张三丰\"}", StandardCharsets.UTF_8.name());
        assertTrue(new ProxyService().EditPersonalInfo(server.address(), data, "").getOk());
        assertEquals("张三丰", server.user(STAFF).getString("Name"));
        assertNotEquals("stale", helper.read("Token", ""));

        // A file is posted as a base64 form.
        String photo = android.util.Base64.encodeToString(new byte[]{1, 2, 3}, android.util.Base64.DEFAULT);
        assertTrue(new ProxyService().UpLoadFile(server.address(), helper.read("Token", ""), "", photo).getMessage().contains("MD5"));
        assertEquals(2, server.fileCount());
    }

    /** Types the phone and asks for a code, as the user does, and waits for the server to make it. */
    private void requestCode(android.app.Activity screen, String tel) {
        type(screen, R.id.PhoneNumber, tel);
        click(screen, R.id.btn_code);
        waitFor("code", () -> server.smsCode(tel) != null);
    }
}
