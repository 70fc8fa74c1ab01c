/*
 * Drives the personal-centre screens through their views against the stub server and helpers
 * inherited from AppTestBase, then checks the outcome in toasts, started activities or the
 * server's stored users and files. Screens are started with start(), clicks and typed text are
 * applied directly, and waitFor polls until background loading or uploads finish. open() is the
 * entry for the staff screen: it returns only after the user info has loaded and the progress
 * dialog has closed. takePhoto plays the camera, writing a JPEG to the URI the screen asked for
 * and returning RESULT_OK.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.mycamera.JoinActivity;
import com.example.mycamera.PersonalCenterDirectorActivity;
import com.example.mycamera.R;
import com.example.mycamera.SettingActivity;
import com.example.searchselect.PersonalCenterActivity;
import com.example.searchselect.SearchView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Arrays;

public class PersonalCenterTest extends AppTestBase {
    @Test
    public void personalCentreOpensByRole() throws Exception {
        // JoinActivity is started with no intent. The first personalCenter call comes before
        // helper.save has stored anything, and it only toasts a failure. With "1" saved under "3"
        // the same call opens the staff screen, and with "0" the director's, so the routing
        // follows that saved value.
        JoinActivity join = start(JoinActivity.class, null);
        join.personalCenter(null);
        waitForToast("个人中心获取失败！");
        helper.save("3", "1");
        join.personalCenter(null);
        waitForStart(join, PersonalCenterActivity.class);
        helper.save("3", "0");
        join.personalCenter(null);
        waitForStart(join, PersonalCenterDirectorActivity.class);
    }

    @Test
    public void staffPicksProjectsJobsAndSaves() throws Exception {
        // This account starts with projects 06 and 12, as the next assertion shows.
        logIn("13800000001");
        PersonalCenterActivity centre = open();
        assertEquals("房建项目06,房建项目12", text(centre, R.id.projectName));
        assertEquals("房建、市政(轨道交通)", ((Spinner) centre.findViewById(R.id.ProjectType)).getSelectedItem());

        // The picker: first page, next page at the end of the list, search, checked only.
        centre.findViewById(R.id.projectName).performClick();
        // The latest dialog can still be the loading dialog, which has no listview, so the wait
        // also requires the list to exist before the cast and lookups below.
        waitFor("project picker", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.listview) != null);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.listview);
        // The first page holds 15 rows. Paging is checked by reaching the last row, index 14.
        assertEquals(15, list.getAdapter().getCount());
        list.setSelection(14);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not scroll, so the idle scroll state is sent straight to the list's
        // listener once layout has run. That is what makes it fetch the next page, and the count
        // goes from 15 to 20.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor("second page", () -> list.getAdapter().getCount() == 20);
        CheckBox checkedOnly = picker.findViewById(R.id.btn_dialog_select_search);
        checkedOnly.performClick();
        // With the filter on, only the two projects already chosen (06 and 12) remain. The second
        // click clears the filter so the search runs over the whole list.
        assertEquals(2, list.getAdapter().getCount());
        checkedOnly.performClick();
        EditText search = (EditText) ((SearchView) picker.findViewById(R.id.searchView)).getChildAt(0);
        search.setText("项目03");
        // Sending IME_ACTION_SEARCH to the SearchView's inner EditText, its first child, acts like
        // pressing search on the keyboard.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("search result", () -> list.getAdapter().getCount() == 1);
        // A row view is built from the adapter and its select area is clicked, which ticks project
        // 03. Confirm then merges it with 06 and 12 in that order.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tv_select_info).performClick();
        picker.findViewById(R.id.btn_confirm).performClick();
        assertEquals("房建项目03,房建项目06,房建项目12", text(centre, R.id.projectName));

        // A job that needs an ID card shows the field, and the card is checked.
        LinearLayout rows = centre.findViewById(R.id.project_post_layout);
        // There is one row per chosen project, so three after the confirm. The job spinner is the
        // fourth child of a row.
        assertEquals(3, rows.getChildCount());
        Spinner job = (Spinner) ((LinearLayout) rows.getChildAt(0)).getChildAt(3);
        job.setSelection(Arrays.asList(centre.getResources().getStringArray(R.array.jobType)).indexOf("安全员"));
        // Idling the main looper delivers the spinner's selection callback, which is what shows
        // the IdCard field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, centre.findViewById(R.id.IdCard).getVisibility());
        ((TextView) centre.findViewById(R.id.IdCard)).setText("110105194912310021");
        centre.onSave(null);
        // The two ID numbers differ only in the final check character. This one fails the format
        // check, so nothing is saved yet.
        waitForToast("身份证格式错误!");

        // An avatar from the camera is uploaded and saved with the rest.
        centre.findViewById(R.id.imageView4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        takePhoto(centre);
        // The server already holds one file (the album test still counts 1 after its picks are
        // skipped). A count of 2 therefore means exactly one avatar upload.
        waitFor("avatar upload", () -> !((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).isShowing()
                && server.fileCount() == 2);
        ((TextView) centre.findViewById(R.id.IdCard)).setText("11010519491231002X");
        ((TextView) centre.findViewById(R.id.login_user_name)).setText("张三");
        centre.onSave(null);
        // A successful save leaves for JoinActivity. The server user is then checked for the card,
        // three project rows and the chosen job.
        waitForStart(centre, JoinActivity.class);
        JSONObject user = server.user("13800000001");
        assertEquals("11010519491231002X", user.getString("IDCard"));
        assertEquals(3, user.getJSONObject("UserProjectInfoList").getJSONArray("_Items").size());
        assertEquals("安全员", user.getJSONObject("UserProjectInfoList").getJSONArray("_Items").getJSONObject(0).getString("Job"));
        // Only the length of the stored avatar reference is asserted, so the test does not pin its
        // exact value.
        assertEquals(32, user.getString("HeadUrl").length());
    }

    @Test
    public void staffWithoutProjectsIsWarnedOnSaveAndBack() throws Exception {
        // This account has no projects. Clearing the name makes the save fail on an empty field
        // before anything reaches the server.
        logIn("13800000002");
        PersonalCenterActivity centre = open();
        ((TextView) centre.findViewById(R.id.login_user_name)).setText("");
        centre.onSave(null);
        assertTrue(shadowOfToast().endsWith("不能为空！"));
        centre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only warns, and the name stored on the server stays as it was.
        waitForToast("请完善个人信息，再按一次退出系统！");
        assertEquals("李四", server.user("13800000002").getString("Name"));
    }

    @Test
    public void failedLoadClosesTheDialogAndSaysWhy() throws Exception {
        logIn("13800000001");
        // The server is stopped before the screen starts, so loading fails with error code 0. The
        // wait also requires the loading dialog to be dismissed.
        server.stop();
        start(PersonalCenterActivity.class, null);
        waitFor("failure shown", () -> ShadowToast.showedToast("连接服务器失败！错误码：0")
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPicksThatCannotBeReadAreSkipped() throws Exception {
        logIn("13800000001");
        PersonalCenterActivity staff = open();
        pickUnusableImages(staff, staff.findViewById(R.id.imageView4));
        logIn("13900000001");
        PersonalCenterDirectorActivity director = start(PersonalCenterDirectorActivity.class, null);
        pickUnusableImages(director, director.findViewById(R.id.imageView4));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither screen uploads anything, so the count stays at the server's initial one file.
        assertEquals(1, server.fileCount());
    }

    @Test
    public void directorEditsNameAndAvatar() throws Exception {
        logIn("13900000001");
        PersonalCenterDirectorActivity centre = start(PersonalCenterDirectorActivity.class, null);
        // The director screen has no open() helper, so it waits directly for the unit name to
        // load.
        waitFor("user info", () -> "市建设工程质量监督站".equals(text(centre, R.id.unitName)));
        assertEquals("13900000001", text(centre, R.id.photoNumber));
        centre.findViewById(R.id.imageView4).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        takePhoto(centre);
        waitFor("avatar upload", () -> server.fileCount() == 2);
        ((TextView) centre.findViewById(R.id.login_user_name)).setText("");
        centre.onSave(null);
        // An empty name is rejected locally: the toast is shown and the server name is still the
        // old one.
        assertEquals("姓名不能为空！", shadowOfToast());
        assertEquals("王主任", server.user("13900000001").getString("Name"));
        ((TextView) centre.findViewById(R.id.login_user_name)).setText("王站长");
        centre.onSave(null);
        waitForToast("保存成功！");
        assertEquals("王站长", server.user("13900000001").getString("Name"));
        assertEquals(32, server.user("13900000001").getString("HeadUrl").length());
        centre.onSetting(null);
        Intent settings = waitForStart(centre, SettingActivity.class);
        // The settings screen is opened with the Check extra set to true.
        assertTrue(settings.getBooleanExtra("Check", false));
        centre.onBack(null);
        assertTrue(centre.isFinishing());
    }

    /**
     * The cast assumes the latest dialog is the loading ProgressDialog shown by the screen.
     */
    private PersonalCenterActivity open() {
        PersonalCenterActivity centre = start(PersonalCenterActivity.class, null);
        waitFor("user info", () -> !text(centre, R.id.photoNumber).isEmpty()
                && !((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        return centre;
    }

    private void takePhoto(Activity activity) throws Exception {
        // This must run right after the take-photo click, while the camera intent is still the
        // next started activity.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFAA5500);
        // The image is written to the EXTRA_OUTPUT URI because the screen reads the photo from
        // there. The result intent is null, as with a camera given an output URI.
        try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String shadowOfToast() {
        // String.valueOf turns a missing toast into "null", so a failed assertion reports a
        // mismatch instead of throwing a NullPointerException.
        return String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
