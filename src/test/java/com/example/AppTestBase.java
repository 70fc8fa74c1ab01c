package com.example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.mycamera.MyApplication;
import com.example.mycamera.R;
import com.example.proxyservice.ProxyService;
import com.example.utils.ActivityCollector;
import com.example.utils.JCRoom;
import com.example.utils.SharedHelper;
import com.juphoon.cloud.JCMediaChannel;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.jpush.android.api.JPushInterface;
import stubserver.StubServer;

/**
 * Each test gets its own stand-in server on 127.0.0.1, named in the "address" setting, and starts
 * with none of the app's process-wide state of an earlier test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected MyApplication app;
    protected SharedHelper helper;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        app = MyApplication.getInstance();
        helper = new SharedHelper(app);
        helper.save("address", server.address());
    }

    @After
    public void resetProcessState() throws Exception {
        ActivityCollector.finishAll();
        server.stop();
        setStatic(JCRoom.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        staticMap(JCMediaChannel.class, "rooms").clear();
        // FileProvider keeps the storage root of the first test's files folder.
        staticMap(FileProvider.class, "sCache").clear();
    }

    private static Map<?, ?> staticMap(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected String deviceId() {
        return JPushInterface.getRegistrationID(app);
    }

    protected void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, while the app's threads talk to the server. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Logs tel in as the login screen does: an SMS code, then the binding of this device. */
    protected void logIn(String tel) throws Exception {
        ProxyService proxy = new ProxyService();
        proxy.SendSMSMessage(server.address(), tel);
        String reply = proxy.BindingVideoUser(server.address(), deviceId(), tel, server.smsCode(tel)).getMessage();
        helper.save("Token", com.alibaba.fastjson.JSON.parseObject(reply).getString("Data"));
        helper.save("userId", tel);
        helper.save("3", server.user(tel).getString("TypeCode"));
        helper.save("UserName", server.user(tel).getString("Name"));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Waits until the activity has started the given screen, and returns that intent. */
    protected Intent waitForStart(Activity activity, Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor("start of " + screen.getSimpleName(), () -> {
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Picks from the album what a screen cannot use: a file that is no image, then a content URI
     * whose provider has no data column. opener brings up the photo dialog each time.
     */
    protected void pickUnusableImages(Activity activity, View opener) throws Exception {
        grantStorage();
        File note = new File(app.getExternalFilesDir(null), "note.txt");
        Files.write(note.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
        for (Uri uri : new Uri[]{Uri.fromFile(note), FileProvider.getUriForFile(app, "com.example.mycamera.fileprovider", note)}) {
            opener.performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_pic).performClick();
            Intent album = shadowOf(activity).getNextStartedActivity();
            shadowOf(activity).receiveResult(album, Activity.RESULT_OK, new Intent().setData(uri));
        }
    }
}
