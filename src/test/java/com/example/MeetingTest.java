/*
 * Covers the video meeting. Joining from the join screen opens the meeting screen in a room built
 * from the user's phone number. The meeting screen keeps one tile per participant and wires up its
 * speaker, mute, camera and control toggles. Leaving either reports State 4 or stops the room, and
 * the web screen has its own controls. A second participant is made with a separate client that
 * logs in as another number and joins the same room, using no-op proxy callbacks. Assertions read
 * the channel and device state from the JCRoom singleton, the same one the screens use.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.mycamera.JoinActivity;
import com.example.mycamera.MainActivity;
import com.example.mycamera.PlayActivity;
import com.example.mycamera.R;
import com.example.mycamera.WebViewActivity;
import com.example.utils.JCRoom;
import com.juphoon.cloud.JCClient;
import com.juphoon.cloud.JCClientCallback;
import com.juphoon.cloud.JCMediaChannel;
import com.juphoon.cloud.JCMediaChannelCallback;
import com.juphoon.cloud.JCMediaDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Proxy;

public class MeetingTest extends AppTestBase {
    private static final String TEL = "13800000001";

    @Before
    public void logInStaff() throws Exception {
        logIn(TEL);
    }

    @Test
    public void joinOpensTheMeetingInTheUsersRoom() {
        JoinActivity join = start(JoinActivity.class, null);
        // Idling the main looper lets the join screen finish its setup before onJoin is called.
        shadowOf(Looper.getMainLooper()).idle();
        join.onJoin(null);
        waitForStart(join, MainActivity.class);
        // Only the user is in the room, and the channel statistics name the room.
        assertEquals(1, JCRoom.getInstance().getJCMediaChannel().getParticipants().size());
        assertTrue(JCRoom.getInstance().getJCMediaChannel().getStatistics().contains("room_" + TEL));
    }

    @Test
    public void meetingScreenKeepsOneTilePerParticipantAndItsControls() {
        MainActivity main = joinAndOpenMeeting();
        FrameLayout tiles = main.findViewById(R.id.flPartp);
        waitFor("own tile", () -> tiles.getChildCount() == 1);
        // The full height is recorded while the user is the only participant. Once a second tile
        // appears, it takes the lower half, with a height and top margin of half that value.
        int fullHeight = tiles.getHeight();
        JCMediaChannel other = secondParticipant("李四");
        waitFor("second tile", () -> tiles.getChildCount() == 2);
        FrameLayout.LayoutParams second = (FrameLayout.LayoutParams) tiles.getChildAt(1).getLayoutParams();
        assertEquals(fullHeight / 2, second.height);
        assertEquals(fullHeight / 2, second.topMargin);
        assertTrue(texts(tiles.getChildAt(1)).contains("李四"));

        // The speaker button turns the speaker off and shows the un-speaker icon. The mute button
        // then stops sending local audio, and silence(null) turns it back on with a toast.
        main.findViewById(R.id.ivSpeaker).performClick();
        assertFalse(JCRoom.getInstance().getJCMediaDevice().isSpeakerOn());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivUnSpeaker).getVisibility());
        main.findViewById(R.id.unSilence).performClick();
        assertFalse(JCRoom.getInstance().getJCMediaChannel().getUploadLocalAudio());
        assertEquals(View.VISIBLE, main.findViewById(R.id.silence).getVisibility());
        main.silence(null);
        assertTrue(JCRoom.getInstance().getJCMediaChannel().getUploadLocalAudio());
        waitForToast("取消静音");
        ConstraintLayout ownTile = (ConstraintLayout) tiles.getChildAt(0);
        // With the camera on, the user's own tile holds two children. Closing the camera removes
        // the video child, leaving one.
        assertEquals(2, ownTile.getChildCount());
        main.findViewById(R.id.ivCameraOpen).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivCameraClose).getVisibility());
        waitFor("own video removed", () -> ownTile.getChildCount() == 1);
        // Switching the camera leaves the front camera unselected.
        main.onSwitchCamera(null);
        assertFalse(JCRoom.getInstance().getJCMediaDevice().isFrontCamera());
        // Each tap on the tile area toggles the control bar between invisible and visible.
        tiles.performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.clControl).getVisibility());
        tiles.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.clControl).getVisibility());

        other.leave();
        // When the other participant leaves, their tile is removed. onMembers then removes every
        // tile, including the user's own.
        waitFor("tile of the one who left removed", () -> tiles.getChildCount() == 1);
        main.onMembers(null);
        assertEquals(0, tiles.getChildCount());
    }

    @Test
    public void leavingWithOthersLeavesTheRoomAndReportsState4() {
        MainActivity main = joinAndOpenMeeting();
        JCMediaChannel other = secondParticipant("李四");
        // The check waits for both participants to be known before leaving, so the leave takes the
        // path with others still present. The other client then sees only itself, the join screen
        // opens, and State 4 is reported.
        waitFor("second member", () -> JCRoom.getInstance().getJCMediaChannel().getParticipants().size() == 2);
        confirmLeave(main);
        waitFor("meeting closed", main::isFinishing);
        assertEquals(1, other.getParticipants().size());
        waitForStart(main, JoinActivity.class);
        waitFor("state 4", () -> server.appStates().stream().anyMatch(s -> s.getIntValue("State") == 4));
    }

    @Test
    public void leavingAloneStopsTheRoom() {
        MainActivity main = joinAndOpenMeeting();
        confirmLeave(main);
        waitFor("meeting closed", main::isFinishing);
        // Leaving alone stops the room, so the channel has no self participant afterwards.
        assertNull(JCRoom.getInstance().getJCMediaChannel().getSelfParticipant());
    }

    @Test
    public void webScreenShowsTheGivenPageAndLeavesOnConfirm() {
        // The ringing screen plays a ringtone when it is created, so the media provider must be
        // set before it starts, here with a null intent.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlayActivity play = start(PlayActivity.class, null);
        String url = server.address() + "version.xml";
        play.OpenURL(url);
        Intent intent = waitForStart(play, WebViewActivity.class);
        WebViewActivity web = start(WebViewActivity.class, intent);
        assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        // On the web screen, the mute button stops sending local audio, and a tap on the tile area
        // hides the controls.
        web.findViewById(R.id.ivUnMute).performClick();
        assertFalse(JCRoom.getInstance().getJCMediaChannel().getUploadLocalAudio());
        web.findViewById(R.id.flPartp).performClick();
        assertEquals(View.INVISIBLE, web.findViewById(R.id.clControl).getVisibility());
        web.onBackPressed();
        // Pressing back shows a confirmation dialog. Its 离开 button is found by searching the view
        // tree, and clicking it finishes the screen.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "离开");
        assertTrue(web.isFinishing());
    }

    /**
     * Opens the meeting the way the user does and returns the started meeting screen. The join
     * screen itself is left behind.
     */
    private MainActivity joinAndOpenMeeting() {
        JoinActivity join = start(JoinActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        join.onJoin(null);
        waitForStart(join, MainActivity.class);
        return start(MainActivity.class, null);
    }

    private JCMediaChannel secondParticipant(String name) {
        // The client must reach the logged-in state before the device and channel are created on
        // it. It then joins the same room the user is in.
        JCClient client = JCClient.create(app, "key", noop(JCClientCallback.class), null);
        client.setDisplayName(name);
        client.login("13800000002", "", new JCClient.LoginParam());
        waitFor("second login", () -> client.getState() == JCClient.STATE_LOGINED);
        JCMediaChannel channel = JCMediaChannel.create(client, JCMediaDevice.create(client, null), noop(JCMediaChannelCallback.class));
        channel.join("room_" + TEL, new JCMediaChannel.JoinParam());
        return channel;
    }

    private void confirmLeave(MainActivity main) {
        // Pressing back opens the leave dialog, and its positive button confirms the leave.
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @SuppressWarnings("unchecked")
    private static <T> T noop(Class<T> type) {
        // Every method of the proxy does nothing and returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null);
    }

    /**
     * Collects the text of every TextView under the given view, depth first, with each child's
     * text followed by a newline.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
            }
        }
        return all.toString();
    }

    /**
     * Searches depth first for a TextView whose text equals the given text exactly, and clicks it.
     * The result is the value of performClick, so a match with no click listener returns false and
     * the search carries on.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
