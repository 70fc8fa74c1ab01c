/*
 * Runs the app once as a smoke check and writes the launcher screen's texts and image out for
 * inspection.
 */
package com.example;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.mycamera.MyApplication;
import com.example.mycamera.R;
import com.example.mycamera.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * Starts the app as its host does: the manifest creates MyApplication, the server address is set
 * in the settings screen, and the launcher opens. Prints the screen's texts and saves a
 * screenshot to target/start-screenshot.png. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(0);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((TextView) settings.findViewById(R.id.serviceAddress)).setText(server.address());
        // The server address is typed into the settings field and saved through the button, so the
        // launcher talks to this stub server.
        settings.findViewById(R.id.btn_setting).performClick();

        MyApplication app = MyApplication.getInstance();
        // The launcher class is read from the manifest's launch intent, so the test does not fix
        // which activity opens first.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        View screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(android.app.Activity.class), launch).setup().get().getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(screen);
        // The bitmap is sized from the decor view after setup, when it has been laid out on
        // Robolectric's display.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screenshot.png");
        server.stop();
    }

    private static void printTexts(View view) {
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A TextView with empty text prints its hint in brackets instead, or "[null]" if it
            // has no hint. EditTexts and Buttons are TextViews, so they are printed here and not
            // descended into.
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
