/*
 * Checks standalone helpers under the plain Robolectric runner, without the shared test base. The
 * helpers covered are the participant tile layouts, trimming and cutting of server messages, date
 * formatting, a radio group that wraps its children, image compression to a size limit,
 * empty-field toasts and the overlay permission check. Each test builds its own inputs and asserts
 * on the results directly.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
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
import com.example.utils.ToastApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void tilesFollowTheParticipantCount() {
        // Worked on a 720x1280 screen: one participant gets the full screen, and two are stacked,
        // so the second tile starts at y 640 with a height of 640.
        assertEquals(0, MyHelper.caclSubViewRect(720, 1280, 0).size());
        assertRect(MyHelper.caclSubViewRect(720, 1280, 1).get(0), 0, 0, 720, 1280);
        assertRect(MyHelper.caclSubViewRect(720, 1280, 2).get(1), 0, 640, 720, 640);
        List<SubViewRect> three = MyHelper.caclSubViewRect(720, 1280, 3);
        // With three participants, the top tile is half the width and centred, at x 180, which is
        // (720-360)/2. The other two share the bottom half, so the third tile starts at x 360.
        assertRect(three.get(0), 180, 0, 360, 640);
        assertRect(three.get(2), 360, 640, 360, 640);
        List<SubViewRect> five = MyHelper.caclSubViewRect(720, 1280, 5);
        assertEquals(5, five.size());
        // With five participants there are five tiles, and the fifth is a 360x320 cell at the left
        // edge, starting at y 640.
        assertRect(five.get(4), 0, 640, 360, 320);
        // The Ex variant rounds five participants up to a full grid of six cells, each 240x640, so
        // the sixth cell starts at x 480.
        List<SubViewRect> grid = MyHelper.caclSubViewRectEx(720, 1280, 5);
        assertEquals(6, grid.size());
        assertRect(grid.get(5), 480, 640, 240, 640);
        // Every participant gets a cell, however many there are.
        assertEquals(22, MyHelper.caclSubViewRect(720, 1280, 22).size());
        // For these counts, the Ex variant gives at least as many cells as there are participants.
        assertEquals(0, MyHelper.caclSubViewRectEx(720, 1280, 0).size());
        for (int size : new int[]{7, 10, 13, 17}) {
            assertTrue(size + " participants", MyHelper.caclSubViewRectEx(720, 1280, size).size() >= size);
        }
    }

    @Test
    public void serviceResultTrimsTagsAndCutsText() {
        ServiceResult result = new ServiceResult();
        result.setMessage("<r><a>x</a></r>");
        // trim and cut change the result's own message and return the same object. After trim("a")
        // the message is x, so trim("b") still leaves x.
        assertEquals("x", result.trim("a").getMessage());
        assertEquals("x", result.trim("b").getMessage());
        result.setMessage("abcdef");
        assertEquals("abc…", result.cut(3).getMessage());
        // cut(3) turns abcdef into abc…, and that shortened message is what cut(10) then sees, so
        // it stays as it is.
        assertEquals("abc…", result.cut(10).getMessage());
    }

    @Test
    public void convertDateKeepsTheDayPart() {
        // Only the day part before the T is kept, and both an empty string and null give an empty
        // string.
        assertEquals("2026-12-10", TimeUtils.convertDate("2026-12-10T09:30:00"));
        assertEquals("", TimeUtils.convertDate(""));
        assertEquals("", TimeUtils.convertDate(null));
    }

    @Test
    public void flowRadioGroupWrapsToTheNextLine() {
        FlowRadioGroup group = new FlowRadioGroup(MyApplication.getInstance());
        for (int i = 0; i < 3; i++) {
            RadioButton button = new RadioButton(MyApplication.getInstance());
            // The minimum sizes are set to zero so every button is exactly 80x30. In a width of
            // 200, two buttons fit on a row, taking 160, so the third wraps to left 0, top 30, and
            // the group is 60 high.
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
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compressedImageIsWrittenAndTheBitmapFreed() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A small bitmap gives a non-empty file within 500 KB, and the source bitmap is recycled
        // afterwards.
        File file = CompressImage.compressImage(bitmap);
        assertTrue(file.length() > 0 && file.length() <= 500 * 1024);
        assertTrue(bitmap.isRecycled());

        // Noise that stays above 500 KB even at quality 0 is kept at quality 0.
        int side = 3000;
        // The random source is seeded with 1, so every run compresses the same 3000x3000 noise
        // image.
        int[] pixels = new int[side * side];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = random.nextBoolean() ? 0xFFFFFFFF : 0xFF000000 | random.nextInt(0x1000000);
        }
        assertTrue(CompressImage.compressImage(Bitmap.createBitmap(pixels, side, side, Bitmap.Config.ARGB_8888)).length() > 500 * 1024);

        // Storage that cannot be written gives no file.
        File notAFolder = File.createTempFile("storage", null);
        // A temporary file, not a folder, is set as the external storage directory, so the output
        // cannot be written and the call returns null.
        ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath());
        assertNull(CompressImage.compressImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void missingFieldsAreReportedEvenWhenNull() {
        HashMap<String, String> fields = new HashMap<>();
        // A key whose value is null still counts as missing, and the toast reads the key followed
        // by 不能为空！. When a field name is passed, the toast uses that name instead.
        fields.put("姓名", null);
        Context context = MyApplication.getInstance();
        assertTrue(new ToastApi().isNullString(context, fields));
        assertEquals("姓名不能为空！", ShadowToast.getTextOfLatestToast());
        assertTrue(new ToastApi().isNullString(context, fields, "岗位名称"));
        assertEquals("岗位名称不能为空！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overlayPermissionCheckAnswers() {
        PermissionsUtils activity = Robolectric.buildActivity(PermissionsUtils.class).setup().get();
        // Under Robolectric the overlay check answers true.
        assertTrue(activity.isAlertWindowAllowed());
    }

    /**
     * Compares all four values of a tile, stopping at the first mismatch.
     */
    private static void assertRect(SubViewRect rect, int x, int y, int width, int height) {
        assertEquals(x, rect.getX());
        assertEquals(y, rect.getY());
        assertEquals(width, rect.getWidth());
        assertEquals(height, rect.getHeight());
    }
}
