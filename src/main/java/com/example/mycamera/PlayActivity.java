/*
 * Shows an incoming-meeting screen: it plays a looping ring, previews camera "1" on a TextureView,
 * and offers join and decline buttons while staying visible over the lock screen. Joining stops
 * the ring, reports state 5 to the server and asks JCRoom to join the stored room, with a dialog
 * on screen until a reply reaches the handler. A reply of OK opens MainActivity and closes this
 * screen. Declining reports state 6, stops the shared media channel and closes the screen.
 * onDestroy releases the player, the capture session, the camera device and the preview surface.
 */
package com.example.mycamera;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import cn.jpush.android.api.JPushInterface;

import com.example.myrunnable.AppStateRunnable;
import com.example.utils.JCRoom;
import com.example.utils.SharedHelper;
import com.juphoon.cloud.JCMediaChannel;
import com.juphoon.cloud.JCMediaChannelCallback;
import com.juphoon.cloud.JCMediaChannelParticipant;
import com.juphoon.cloud.JCMediaChannelQueryInfo;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import java.util.Arrays;

public class PlayActivity extends BaseActivity implements TextureView.SurfaceTextureListener, JCMediaChannelCallback {

    /**
     * Looping ring, started in onCreate, stopped by either button, and released and nulled in
     * onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    private SharedHelper helper;
    private String address;
    private ImageView ivJoin;
    private ImageView ivLeave;
    private TextureView mTextureView;
    /**
     * The camera objects are set by the open and session callbacks and released in onDestroy; each
     * stays null if its step never completes.
     */
    private CameraDevice mCameraDevice;  // 相机对象
    private Surface mPreviewSurface;
    private CameraCaptureSession mCameraCaptureSession;

    /**
     * Room to join, read from shared storage under room; it is empty if never saved.
     */
    private String room;
    private ProgressDialog mDialog;
    private String regId;
    private int REQUEST_DIALOG_PERMISSION = 111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 透明状态栏，锁屏时亮屏显示
        setContentView(R.layout.activity_play);
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        // Keeps the screen on, lets the window show over the lock screen and turns the display on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        ivLeave = findViewById(R.id.ivLeave);
        ivJoin = findViewById(R.id.ivJoin);
        mTextureView = findViewById(R.id.textureView);
        // The camera opens only after this listener reports that the texture is available.
        mTextureView.setSurfaceTextureListener(this);
        mDialog = new ProgressDialog(this);
        helper = new SharedHelper(getApplicationContext());
        address = helper.read("address", "https://server.example:8203/");
        room = helper.read("room","");
        regId = JPushInterface.getRegistrationID(getApplicationContext());
        Log.i("room号：", room);
        mMediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ring);
        mMediaPlayer.setLooping(true);
        //开始播放
        mMediaPlayer.start();

    }

    /**
     * Opens MainActivity with an empty bundle; CLEAR_TOP removes any activities above an existing
     * MainActivity in its task, and NEW_TASK starts it in a task of its own when needed.
     */
    public void jumpVideo(){
        /**
         * 跳转逻辑
         */
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Created with the activity on the main thread, so replies are handled there. Each message
     * closes the dialog first, even one that is then ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mDialog != null) {
                mDialog.cancel();
            }
            Bundle data = msg.getData();
            String val = data.getString("result");
            // A missing or empty result ends here; the dialog is already closed.
            if ("".equals(val) || null == val) {
                return;
            }
            try {
                // Replies from the state report and from the room join share this handler; only a
                // result of exactly OK opens the meeting.
                if("OK".equals(val)){
                    jumpVideo();
                    // This screen waits for the join, with its dialog, and closes once the meeting
                    // opens.
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    public void onJoin(View view){
        // Both buttons stop the ring before reporting, so it does not keep sounding after a
        // choice.
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
        }
        String guid = helper.read("Guid","");
        // State 5 reports the join together with RecordGuid. The room join's reply comes to this
        // handler, which opens the meeting and closes this screen.
        new Thread(new AppStateRunnable(helper.read("address", "https://server.example:8203/"),guid,helper.read("RecordGuid",""),5,1,-1,handler)).start();
        // The join dialog and the room join start right after the report thread; the two do not
        // wait on each other.
        OpenMainActivity();
    }
    public void onLeave(View view){
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
        }
        String guid = helper.read("Guid","");
        // State 6 sends no RecordGuid, and the channel is stopped and the screen closed without
        // waiting for the reply.
        new Thread(new AppStateRunnable(helper.read("address", "https://server.example:8203/"),guid,null,6,1,-1,handler)).start();
        JCRoom.getInstance().getJCMediaChannel().stop();
        finish();
    }

    @Override
    public void onBackPressed() {
        Log.i("test","test");
        super.onBackPressed();
    }

    /**
     * Opens WebViewActivity with the given url in its bundle and closes this screen.
     */
    public void OpenURL(String url){
        Intent intent = new Intent(this,WebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url",url);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
    /**
     * Shows the dialog, then joins room with an empty second argument, 0 and -1; the join's result
     * comes back through handler.
     */
    public void OpenMainActivity(){
        mDialog.setTitle("正在加入会议");
        mDialog.setMessage("正在请求加入会议，请稍候...");
        if(!isFinishing() && !mDialog.isShowing()){
            mDialog.show();
        }
        JCRoom.getInstance().join(room,"",0,-1,handler);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mMediaPlayer!=null){
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The ring is stopped first, then repeating and in-flight captures are cancelled and the
        // session closed, then the camera device, and the preview surface is released last.
        stopService(new Intent(this, PlayService.class));
        if (mCameraCaptureSession != null) {
            try {
                // These calls can throw once the session or the device has gone, so the failure is
                // logged and the close still runs.
                mCameraCaptureSession.stopRepeating();
                mCameraCaptureSession.abortCaptures();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // 打开相机
        mPreviewSurface = new Surface(surface);
        CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Without CAMERA permission the screen rings with no preview; no permission is
            // requested here.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // With a null handler the callbacks run on this thread's looper, which is the main
            // thread.
            cameraManager.openCamera("1", new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    mCameraDevice = camera;
                    try {
                        // The session's single output is the preview surface, so every request
                        // made on it must target that surface.
                        mCameraDevice.createCaptureSession(Arrays.asList(mPreviewSurface), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                mCameraCaptureSession = session;
                                try {
                                    CaptureRequest.Builder builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    builder.addTarget(mPreviewSurface);
                                    // A repeating TEMPLATE_PREVIEW request keeps frames flowing to
                                    // the texture until stopRepeating in onDestroy.
                                    mCameraCaptureSession.setRepeatingRequest(builder.build(), null, null);
                                } catch (CameraAccessException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {

                            }

                        }, null);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {

                }

                @Override
                public void onError(CameraDevice camera, int error) {

                }
            }, null);
        } catch (CameraAccessException | IllegalArgumentException e) {
            // A device without camera "1" rings without a preview.
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets TextureView release the SurfaceTexture, which nothing else holds.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Of the media channel callbacks in this class, only onStop does anything, and it only logs.
     */
    @Override
    public void onJoin(boolean result, int code, String message) {

    }

    @Override
    public void onLeave(int code, String message) {

    }

    @Override
    public void onStop(boolean result, int code) {
        Log.i("解散","解散");
    }

    @Override
    public void onInviteSipUserResult(int id, boolean result, int code) {

    }

    @Override
    public void onParticipantJoin(JCMediaChannelParticipant jcMediaChannelParticipant) {

    }

    @Override
    public void onParticipantLeft(JCMediaChannelParticipant jcMediaChannelParticipant) {

    }

    @Override
    public void onParticipantUpdate(JCMediaChannelParticipant jcMediaChannelParticipant, JCMediaChannelParticipant.ChangeParam changeParam) {

    }

    @Override
    public void onParticipantVolumeChange(JCMediaChannelParticipant jcMediaChannelParticipant) {

    }

    @Override
    public void onMessageReceive(String from, String displayName, String msg) {

    }

    @Override
    public void onMediaChannelStateChange(int state, int code) {

    }

    @Override
    public void onMediaChannelPropertyChange(JCMediaChannel.PropChangeParam propChangeParam) {

    }

    /**
     * Returning false without calling super.onKeyDown skips the activity's default key handling,
     * which is where tracking of the back key starts, for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /**
         * 不让按返回键退回界面
         */
        return false;
    }

    @Override
    public void onQuery(int id, boolean result, int code, JCMediaChannelQueryInfo info) {

    }
}
