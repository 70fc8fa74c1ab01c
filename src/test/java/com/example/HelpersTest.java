package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RadioButton;

import com.example.mycamera.MyApplication;
import com.example.mycamera.MyHelper;
import com.example.mycamera.SubViewRect;
import com.example.proxyservice.ServiceResult;
import com.example.utils.CompressImage;
import com.example.utils.FlowRadioGroup;
import com.example.utils.PermissionsUtils;
import com.example.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void tilesFollowTheParticipantCount() {
        assertEquals(0, MyHelper.caclSubViewRect(720, 1280, 0).size());
        assertRect(MyHelper.caclSubViewRect(720, 1280, 1).get(0), 0, 0, 720, 1280);
        assertRect(MyHelper.caclSubViewRect(720, 1280, 2).get(1), 0, 640, 720, 640);
        List<SubViewRect> three = MyHelper.caclSubViewRect(720, 1280, 3);
        assertRect(three.get(0), 180, 0, 360, 640);
        assertRect(three.get(2), 360, 640, 360, 640);
        List<SubViewRect> five = MyHelper.caclSubViewRect(720, 1280, 5);
        assertEquals(5, five.size());
        assertRect(five.get(4), 0, 640, 360, 320);
        List<SubViewRect> grid = MyHelper.caclSubViewRectEx(720, 1280, 5);
        assertEquals(6, grid.size());
        assertRect(grid.get(5), 480, 640, 240, 640);
    }

    @Test
    public void serviceResultTrimsTagsAndCutsText() {
        ServiceResult result = new ServiceResult();
        result.setMessage("<r><a>x</a></r>");
        assertEquals("x", result.trim("a").getMessage());
        assertEquals("x", result.trim("b").getMessage());
        result.setMessage("abcdef");
        assertEquals("abc…", result.cut(3).getMessage());
        assertEquals("abc…", result.cut(10).getMessage());
    }

    @Test
    public void convertDateKeepsTheDayPart() {
        assertEquals("2026-12-10", TimeUtils.convertDate("2026-12-10T09:30:00"));
        assertEquals("", TimeUtils.convertDate(""));
        assertEquals("", TimeUtils.convertDate(null));
    }

    @Test
    public void flowRadioGroupWrapsToTheNextLine() {
        FlowRadioGroup group = new FlowRadioGroup(MyApplication.getInstance());
        for (int i = 0; i < 3; i++) {
            RadioButton button = new RadioButton(MyApplication.getInstance());
            button.setMinWidth(0);
            button.setMinHeight(0);
            group.addView(button, new FlowRadioGroup.LayoutParams(80, 30));
        }
        group.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        group.layout(0, 0, 200, group.getMeasuredHeight());
        assertEquals(60, group.getMeasuredHeight());
        assertEquals(80, group.getChildAt(1).getLeft());
        assertEquals(0, group.getChildAt(2).getLeft());
        assertEquals(30, group.getChildAt(2).getTop());
    }

    @Test
    public void compressedImageIsWrittenAndTheBitmapFreed() {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        File file = CompressImage.compressImage(bitmap);
        assertTrue(file.length() > 0 && file.length() <= 500 * 1024);
        assertTrue(bitmap.isRecycled());
    }

    @Test
    public void overlayPermissionCheckAnswers() {
        PermissionsUtils activity = Robolectric.buildActivity(PermissionsUtils.class).setup().get();
        assertTrue(activity.isAlertWindowAllowed());
    }

    private static void assertRect(SubViewRect rect, int x, int y, int width, int height) {
        assertEquals(x, rect.getX());
        assertEquals(y, rect.getY());
        assertEquals(width, rect.getWidth());
        assertEquals(height, rect.getHeight());
    }
}
