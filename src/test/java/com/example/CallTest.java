/*
 * Runs the incoming-call flow under Robolectric against the test server, with a staff member
 * logged in before each test. A call is queued on the server, and the alarm service is then
 * started by hand to fetch it. That service starts the ringing service, and the ringing service
 * opens the ringing screen. Accepting or refusing the call on that screen is checked through the
 * states the server has recorded. Two further tests cover the one-pixel screen, which follows
 * screen-off and screen-on broadcasts, and the online report the timer service sends with the last
 * GPS fix. The seen list gathers every service start across all calls to startedServices within
 * one test.
 */
package com.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;

import com.alibaba.fastjson.JSONObject;
import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.example.keeplive.LiveActivity;
import com.example.keeplive.OnePixLiveService;
import com.example.mycamera.JoinActivity;
import com.example.mycamera.MainActivity;
import com.example.mycamera.PlayActivity;
import com.example.mycamera.PlayService;
import com.example.proxyservice.AlarmService;
import com.example.proxyservice.PushMessageService;
import com.example.proxyservice.TimeService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CallTest extends AppTestBase {
    private static final String TEL = "13800000001";
    /**
     * Class names of the services started so far. Each drain in startedServices empties the
     * shadow's started-service queue, so names are kept here to let a later check still see
     * earlier starts.
     */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void logInStaff() throws Exception {
        logIn(TEL);
        // Every media source reports a length of 1000 ms and no preparation delay, so the ringtone
        // player on the ringing screen can prepare and play inside the host JVM.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void waitingCallRingsAndAcceptJoinsTheRoom() throws Exception {
        // Opening the join screen is what starts the alarm service checked on the next line. The
        // activity itself is not used again.
        JoinActivity join = start(JoinActivity.class, null);
        assertTrue(startedServices().contains(AlarmService.class.getName()));
        // The returned call is kept so that its RecordGuid and Guid can later be matched against
        // the state report for this exact call.
        JSONObject call = server.placeCall(TEL, "room_site");
        // Starting the alarm service by hand stands in for the scheduled alarm firing, and this
        // command is where the queued call gets fetched.
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        waitFor("call picked up", () -> startedServices().contains(PlayService.class.getName()));
        // The room of the picked-up call is saved under the key room, and the next assertion shows
        // that another alarm has been scheduled.
        assertEquals("room_site", helper.read("room", ""));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // Starting the ringing service is what launches the ringing screen, whose intent is read
        // on the next line.
        Robolectric.buildService(PlayService.class).create().startCommand(0, 1);
        Intent ring = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), ring.getComponent().getClassName());
        // The camera permission and a camera with id 1 must exist before the screen is created,
        // because the preview opens that camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE))
                .addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        PlayActivity play = start(PlayActivity.class, ring);
        assertTrue(((MediaPlayer) field(play, "mMediaPlayer")).isPlaying());
        // Once the surface becomes available, the camera starts opening, and idling the main
        // looper delivers the opened-device callback.
        play.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        try {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } catch (NullPointerException hostLimit) {
            // The host's camera device cannot take the null handler (the current looper on a
            // phone) with which the preview session is then created.
        }
        // The device was opened even though the host could not build the preview session.
        assertNotNull(field(play, "mCameraDevice"));

        // The screen waits, with its dialog, until the room is joined and the meeting opens.
        play.onJoin(null);
        // The screen does not finish at once after accepting. It stays open until the meeting
        // screen has been started.
        assertFalse(play.isFinishing());
        waitForStart(play, MainActivity.class);
        assertTrue(play.isFinishing());
        // The accept report carries State 5, together with the same RecordGuid and Guid as the
        // call placed above.
        waitFor("state 5", () -> server.appStates().stream().anyMatch(s -> s.getIntValue("State") == 5
                && call.getString("RecordGuid").equals(s.getString("RecordGuid")) && call.getString("Guid").equals(s.getString("Guid"))));
        play.onDestroy();
        // Destroying the ringing screen stops the ringing service.
        assertEquals(PlayService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * A call queued with a null room falls back to a room built from the phone number, as the
     * assertion below checks.
     */
    @Test
    public void refusingReportsState6() {
        start(JoinActivity.class, null);
        server.placeCall(TEL, null);
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        waitFor("call picked up", () -> startedServices().contains(PlayService.class.getName()));
        assertEquals("room_" + TEL, helper.read("room", ""));
        // The screen is started with a null intent here, unlike in the accept test.
        PlayActivity play = start(PlayActivity.class, null);
        // This phone has no camera "1": it rings without a preview.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        play.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
        // Refusing finishes the screen straight away, with no wait for another screen, and the
        // server then records State 6.
        play.onLeave(null);
        assertTrue(play.isFinishing());
        waitFor("state 6", () -> server.appStates().stream().anyMatch(s -> s.getIntValue("State") == 6));
    }

    @Test
    public void screenOffOpensTheOnePixelScreenAndScreenOnClosesIt() {
        // Started twice, the service still opens one screen per screen-off.
        ServiceController<OnePixLiveService> service = Robolectric.buildService(OnePixLiveService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        // Even though the service received two start commands, one screen-off broadcast gives
        // exactly one one-pixel screen start, and the following null check proves there is no
        // second one.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent live = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class, live).setup().get();
        // The window of that screen is one pixel wide.
        assertEquals(1, activity.getWindow().getAttributes().width);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The screen-on broadcast finishes the activity. The check waits for this instead of
        // asserting it at once.
        waitFor("one-pixel screen closed", activity::isFinishing);
        // Once the service is gone, the screen going off opens nothing.
        service.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Dispatcher threads are counted before and after, so threads left alive by other tests cancel
     * out.
     */
    @Test
    public void onlineReportsCarryTheLastGpsFix() {
        // Started again, the service keeps one request queue, and stops it when destroyed.
        long before = volleyThreads();
        ServiceController<TimeService> time = Robolectric.buildService(TimeService.class).create()
                .startCommand(0, 1).startCommand(0, 2);
        // A Volley request queue runs one cache dispatcher and four network dispatchers by
        // default, giving 5 threads. A second queue made by the second start command would have
        // given 10.
        assertEquals(5, volleyThreads() - before);
        assertEquals(TEL, server.online(deviceId()).getString("Tel"));
        // With no location fix available, the online report sends an empty LatLong.
        assertEquals("", server.online(deviceId()).getString("LatLong"));
        time.destroy();
        // Destroying the service stops the queue, and the dispatcher count returns to the earlier
        // baseline.
        waitFor("request queue stopped", () -> volleyThreads() == before);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.3);
        // With the permission granted and a GPS fix in place, creating the push service alone is
        // enough to send a report whose LatLong is written as {30.5,114.3}.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Robolectric.buildService(PushMessageService.class).create();
        waitFor("report with the fix", () -> "{30.5,114.3}".equals(server.online(deviceId()).getString("LatLong")));
    }

    /**
     * Counts the live Volley cache and network dispatcher threads across the whole JVM.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && (t instanceof NetworkDispatcher || t instanceof CacheDispatcher)).count();
    }

    /**
     * Drains the shadow application's started-service queue into seen and returns seen itself, so
     * the result lists every start since the test began, not only the new ones.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        seen.addAll(names);
        return seen;
    }

    /**
     * Reads a private field by reflection. It only finds fields declared on the owner's runtime
     * class, not on its superclasses, and any lookup failure becomes an AssertionError that fails
     * the test.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
