/*
 * Exercises the work-order screens against the test server. The tests cover the order list on the
 * join screen, opening an order, replying to its problems with text and photos, submitting, and
 * the read-only view of an archived order. The open helper starts the dispatch screen for a given
 * Guid and status, then waits until the problems list has laid-out rows. The rows helper returns
 * the JSON array that the problems adapter binds from, and tests read it or write into it
 * directly. Several tests call an adapter's create and bind methods by hand to imitate how the
 * list recycles rows.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.adapter.ImageAdapter;
import com.example.adapter.RecyclerViewAdapterDispatch;
import com.example.mycamera.DispatchActivity;
import com.example.mycamera.JoinActivity;
import com.example.mycamera.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DispatchTest extends AppTestBase {
    @Before
    public void logInStaff() throws Exception {
        // The server gives this staff member four orders, while the number used in
        // emptyListShowsTheNotice has none.
        logIn("13800000001");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void listShowsEveryOrderAndOpensTheTappedOne() {
        JoinActivity join = start(JoinActivity.class, null);
        RecyclerView list = join.findViewById(R.id.recyclerView);
        // The check waits for both the adapter count and the laid-out child count to reach 4, so
        // that getChildAt can reach every row.
        waitFor("work orders", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.getChildCount() == 4);
        View first = list.getChildAt(0);
        assertEquals("2026-12-10", ((TextView) first.findViewById(R.id.textView_date)).getText().toString());
        // The first order has the 待回复 status, so its action label reads 回复, while the third
        // order's label reads 查看.
        assertEquals("待回复", ((TextView) first.findViewById(R.id.textView_status)).getText().toString());
        assertEquals("回复", ((TextView) first.findViewById(R.id.textView10)).getText().toString());
        assertEquals("查看", ((TextView) list.getChildAt(2).findViewById(R.id.textView10)).getText().toString());
        View screen = join.getWindow().getDecorView();
        // Drawing the whole window into an off-screen bitmap runs every row's draw code, which
        // needs the native graphics mode set on this test.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // Past what the screen has opened so far, a voided order opens nothing.
        while (shadowOf(join).getNextStartedActivity() != null) {
            // set aside
        }
        // Draining the started activities just before this click lets the following null check see
        // only what this click started. Row 3 is the voided order.
        list.getChildAt(3).performClick();
        assertNull(shadowOf(join).getNextStartedActivity());
        // Row 1 opens the dispatch screen with its order's Guid and the 补充回复 status in the intent
        // extras.
        list.getChildAt(1).performClick();
        Intent intent = waitForStart(join, DispatchActivity.class);
        assertEquals("d2", intent.getStringExtra("Guid"));
        assertEquals("补充回复", intent.getStringExtra("Status"));
        // A row reused for the voided order keeps nothing of the order it showed before.
        RecyclerView.ViewHolder reused = list.getChildViewHolder(first);
        ((RecyclerView.Adapter) list.getAdapter()).bindViewHolder(reused, 3);
        // Binding the first row's holder to the voided order clears its date and tag.
        assertEquals("", ((TextView) first.findViewById(R.id.textView_date)).getText().toString());
        assertNull(first.getTag());
    }

    @Test
    public void emptyListShowsTheNotice() throws Exception {
        // Logging in a second time, after the @Before login, switches to a staff member with no
        // orders.
        logIn("13800000002");
        JoinActivity join = start(JoinActivity.class, null);
        // For an empty list, textView5 is the notice that becomes visible, and the list itself is
        // hidden.
        waitFor("empty notice", () -> join.findViewById(R.id.textView5).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, join.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void replyWithAPhotoIsSubmitted() throws Exception {
        // For an order with the 待回复 status, textView13 stays hidden.
        DispatchActivity dispatch = open("d1", "待回复");
        RecyclerView problems = dispatch.findViewById(R.id.recyclerView2);
        assertEquals(View.GONE, dispatch.findViewById(R.id.textView13).getVisibility());

        // A photo from the camera for the first problem: uploaded, then shown in its grid.
        problems.getChildAt(0).findViewById(R.id.linearLayout).performClick();
        // Tapping the first problem's add area opens the photo chooser dialog, and tapping
        // take-photo there starts a camera intent that carries an EXTRA_OUTPUT Uri.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        Intent camera = shadowOf(dispatch).getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The test plays the part of the camera: it writes a JPEG into that Uri and then delivers
        // RESULT_OK.
        writePhoto(photo);
        shadowOf(dispatch).receiveResult(camera, Activity.RESULT_OK, null);
        JSONArray photos = rows(problems).getJSONObject(0).getJSONObject("ReplyPhoto").getJSONArray("_Items");
        // The photo counts as uploaded once the single item in the row's ReplyPhoto._Items has a
        // FileMd5.
        waitFor("upload", () -> photos.size() == 1 && photos.getJSONObject(0).getString("FileMd5") != null);
        RecyclerView grid = problems.getChildAt(0).findViewById(R.id.recyclerView3);
        waitFor("photo in the grid", () -> grid.getChildCount() == 1);
        // Tapping a thumbnail opens a dialog that shows the photo full size.
        grid.getChildAt(0).findViewById(R.id.item_img).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing() && full.findViewById(android.R.id.content) != null);
        full.dismiss();

        // Every problem needs a reply before the record is sent.
        EditText first = problems.getChildAt(0).findViewById(R.id.edit_question);
        // Each editor gains focus before its text is typed, in the same way the focus change comes
        // before typing in reusedRowsShowTheirOwnReplyAndPhotos.
        first.requestFocus();
        first.setText("已加固 连墙件");
        dispatch.submit(null);
        // The first problem has a reply and the second does not, so the toast names problem 2 and
        // the record is not sent.
        waitForToast("第2个问题回复描述不能为空");
        EditText second = problems.getChildAt(1).findViewById(R.id.edit_question);
        second.requestFocus();
        second.setText("已设置防护栏");
        dispatch.submit(null);
        // A successful submit returns to the join screen.
        waitForStart(dispatch, JoinActivity.class);

        JSONObject stored = server.dispatch("d1");
        // On the server, the order is now marked 已回复, and each reply is stored with its whitespace
        // removed: 已加固 连墙件 becomes 已加固连墙件.
        assertEquals("已回复", stored.getString("AuditStateVal"));
        JSONArray storedProblems = stored.getJSONObject("DispatchProblems").getJSONArray("_Items");
        assertEquals("已加固连墙件", storedProblems.getJSONObject(0).getString("ProblemReply"));
        assertEquals("已设置防护栏", storedProblems.getJSONObject(1).getString("ProblemReply"));
        assertEquals(1, storedProblems.getJSONObject(0).getJSONObject("ReplyPhoto").getJSONArray("_Items").size());
        // After the submit, the fileImage folder under the app's external files directory holds no
        // files.
        File folder = new File(app.getExternalFilesDirs(null)[0], "fileImage");
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void failedSubmitClosesTheDialogAndSaysWhy() throws Exception {
        // Both replies are written straight into the JSON rows, without going through the editors,
        // so validation passes and the submit reaches the stopped server.
        DispatchActivity dispatch = open("d1", "回复");
        for (int i = 0; i < 2; i++) {
            rows(dispatch.findViewById(R.id.recyclerView2)).getJSONObject(i).put("ProblemReply", "已整改");
        }
        server.stop();
        dispatch.submit(null);
        // The failed request is reported with error code 0, and the progress dialog is closed.
        waitForToast("连接服务器失败！错误码：0");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void reusedRowsShowTheirOwnReplyAndPhotos() {
        // The loop runs once for each status. Each pass builds a fresh adapter on two rows: row a
        // has one stored photo URL, and row b has no photos.
        DispatchActivity dispatch = open("d2", "补充回复");
        RecyclerView parent = dispatch.findViewById(R.id.recyclerView2);
        for (String status : new String[]{"补充回复", "回复"}) {
            JSONArray rows = JSON.parseArray("[{ProblemContent:'a',ProblemReply:'',ReplyPhoto:{_Items:[{ImageUrl:'"
                    + server.address() + "Files/adf83104f62ba9e2db4578d741b99dea'}]}},{ProblemContent:'b',ProblemReply:'',ReplyPhoto:{_Items:[]}}]");
            RecyclerView.Adapter adapter = new RecyclerViewAdapterDispatch(app, rows, dispatch, status);
            // Holders are made ahead of binding, as the list does when it prefetches.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(parent, 0);
            // A second holder is created and thrown away. Binding the same holder twice must still
            // leave exactly one photo and one item decoration in its grid.
            adapter.createViewHolder(parent, 0);
            adapter.bindViewHolder(holder, 0);
            adapter.bindViewHolder(holder, 0);
            RecyclerView grid = holder.itemView.findViewById(R.id.recyclerView3);
            assertEquals(1, grid.getAdapter().getItemCount());
            assertEquals(1, grid.getItemDecorationCount());

            // A reply typed in row 1 stays there when the holder is reused for row 2 and back.
            EditText editor = holder.itemView.findViewById(R.id.edit_question);
            // Attaching the holder and giving the editor focus is what sends the typed text into
            // row 0. Detaching it before the rebind keeps row 1 clear of that text.
            adapter.onViewAttachedToWindow(holder);
            editor.getOnFocusChangeListener().onFocusChange(editor, true);
            editor.setText("已 补拍");
            adapter.onViewDetachedFromWindow(holder);
            adapter.bindViewHolder(holder, 1);
            // The status is passed as the assertion message so a failure shows which pass of the
            // loop broke. Row 1 has no photos, so its grid is left with no adapter.
            assertEquals(status, "", editor.getText().toString());
            assertNull(grid.getAdapter());
            adapter.bindViewHolder(holder, 0);
            // Binding back to row 0 brings back its reply, with the space removed.
            assertEquals(status, "已补拍", editor.getText().toString());
        }

        // A photo stored under the lowercase key loads its thumbnail, not the error image.
        RecyclerView.Adapter photos = new ImageAdapter(dispatch, JSON.parseArray("[{imageUrl:'"
                + server.address() + "Files/adf83104f62ba9e2db4578d741b99dea'}]"), null, true);
        // The constant state of the thumbnail's drawable is compared with that of the error
        // drawable, so a failed load would make the two match.
        RecyclerView.ViewHolder cell = photos.createViewHolder(parent, 0);
        photos.bindViewHolder(cell, 0);
        assertNotSame(app.getDrawable(R.drawable.error).getConstantState(),
                ((ImageView) cell.itemView.findViewById(R.id.item_img)).getDrawable().getConstantState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPicksThatCannotBeReadAreSkipped() throws Exception {
        // Album picks that cannot be decoded add nothing: the grid never gets an adapter, and the
        // server file count stays at 1.
        DispatchActivity dispatch = open("d1", "回复");
        View row = ((RecyclerView) dispatch.findViewById(R.id.recyclerView2)).getChildAt(0);
        pickUnusableImages(dispatch, row.findViewById(R.id.linearLayout));
        assertNull(((RecyclerView) row.findViewById(R.id.recyclerView3)).getAdapter());
        assertEquals(1, server.fileCount());
    }

    @Test
    public void storedPhotosLoadWithUrlsAndCanBeDeleted() {
        // Order d2 arrives with one stored photo whose ImageUrl is built from the server address
        // plus Files/, and with the reply 已整改 already filled in.
        DispatchActivity dispatch = open("d2", "补充回复");
        RecyclerView problems = dispatch.findViewById(R.id.recyclerView2);
        JSONArray photos = rows(problems).getJSONObject(0).getJSONObject("ReplyPhoto").getJSONArray("_Items");
        assertTrue(photos.getJSONObject(0).getString("ImageUrl").startsWith(server.address() + "Files/"));
        assertEquals("已整改", ((EditText) problems.getChildAt(0).findViewById(R.id.edit_question)).getText().toString());
        RecyclerView grid = problems.getChildAt(0).findViewById(R.id.recyclerView3);
        waitFor("stored photo", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.imageView_delete).performClick();
        // The delete tap removes the photo from the row's JSON array at once, with no wait needed.
        assertEquals(0, photos.size());
    }

    @Test
    public void archivedOrderIsReadOnly() {
        // Under the 查看 status, the submit button, the reply editor, the add-photo area and every
        // delete icon are hidden, and the reply is shown as plain text instead.
        DispatchActivity dispatch = open("d3", "查看");
        RecyclerView problems = dispatch.findViewById(R.id.recyclerView2);
        View row = problems.getChildAt(0);
        assertEquals(View.GONE, dispatch.findViewById(R.id.button1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.edit_question).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.linearLayout).getVisibility());
        assertEquals("已清理", ((TextView) row.findViewById(R.id.text_dispatch)).getText().toString());
        RecyclerView grid = row.findViewById(R.id.recyclerView3);
        waitFor("stored photo", () -> grid.getChildCount() == 1);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imageView_delete).getVisibility());
    }

    /**
     * Starts the dispatch screen with the order's Guid and status as extras. It returns only once
     * the problems list has an adapter and at least one laid-out row.
     */
    private DispatchActivity open(String guid, String status) {
        DispatchActivity dispatch = start(DispatchActivity.class,
                new Intent(app, DispatchActivity.class).putExtra("Guid", guid).putExtra("Status", status));
        RecyclerView problems = dispatch.findViewById(R.id.recyclerView2);
        waitFor("problems", () -> problems.getAdapter() != null && problems.getChildCount() > 0);
        return dispatch;
    }

    /**
     * Works only while the problems list uses the dispatch adapter; any other adapter throws
     * ClassCastException here.
     */
    private static JSONArray rows(RecyclerView problems) {
        return ((RecyclerViewAdapterDispatch) problems.getAdapter()).getListData();
    }

    /**
     * Fills a 64x48 bitmap with one colour and writes it as a JPEG at quality 90, through the
     * content resolver, to the Uri taken from the camera intent.
     */
    private void writePhoto(Uri uri) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
