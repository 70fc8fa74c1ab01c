/*
 * Covers startup and connectivity handling. The launcher screen asks for the overlay setting,
 * storage and other runtime permissions, then checks for updates and looks up the device.
 * SettingActivity and LoginActivity both show and close a prompt as the network drops and returns.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.mycamera.LoginActivity;
import com.example.mycamera.MyApplication;
import com.example.mycamera.R;
import com.example.mycamera.SettingActivity;
import com.example.utils.JCRoom;
import com.example.utils.PermissionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartTest extends AppTestBase {
    @Test
    public void launcherAsksPermissionsThenChecksForUpdate() {
        assertNotNull(MyApplication.getInstance());
        // Creating the application also gives JCRoom its media channel, before any screen exists.
        assertNotNull(JCRoom.getInstance().getJCMediaChannel());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.PhoneNumber));
        List<String> actions = new ArrayList<>();
        // Every intent the login screen started is drained; getNextStartedActivity returns null
        // once the queue is empty.
        for (Intent intent; (intent = shadowOf(login).getNextStartedActivity()) != null; ) {
            actions.add(intent.getAction());
        }
        assertTrue(actions.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        // The first request uses the screen's MREQCODE and includes storage.
        assertEquals(login.MREQCODE, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Granting storage starts the update check; the server has no newer version.
        grantStorage();
        login.onRequestPermissionsResult(login.MREQCODE, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The other runtime permissions are asked for, and not the overlay one, which no runtime
        // request can grant; once they are granted, the check passes.
        String[] others = shadowOf(login).getLastRequestedPermission().requestedPermissions;
        // The follow-up request uses code 100 and is granted through the shadow application.
        assertEquals(100, shadowOf(login).getLastRequestedPermission().requestCode);
        assertFalse(Arrays.asList(others).contains(Manifest.permission.SYSTEM_ALERT_WINDOW));
        shadowOf(app).grantPermissions(others);
        assertTrue(new PermissionManager(login).checkAndReqestPermission());
        // No newer version goes on to look up this device's phone; none is bound, so login stays.
        waitFor("device lookup after the update check", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The device lookup is done when the latest dialog is the closed ProgressDialog titled
            // "获取数据".
            return dialog instanceof ProgressDialog && !dialog.isShowing()
                    && "获取数据".contentEquals(shadowOf((ProgressDialog) dialog).getTitle());
        });
        // No activity was started, so the login screen stays.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void lostNetworkShowsThePromptAndReconnectingClosesIt() {
        for (Class<? extends Activity> type : Arrays.asList(SettingActivity.class, LoginActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The current network info is kept so it can be restored after the drop.
            NetworkInfo connected = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            // Setting no active network and sending CONNECTIVITY_ACTION simulates a lost
            // connection. Idling the looper delivers the broadcast.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            assertEquals("网络不给力，请检查网络设置。", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
            shadowOf(connectivity).setActiveNetworkInfo(connected);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(prompt.isShowing());
            // Reconnecting closes the prompt without finishing the screen. The screen is destroyed
            // before the next type is built, so only one screen is alive at a time.
            assertFalse(screen.get().isFinishing());
            screen.destroy();
        }
    }
}
