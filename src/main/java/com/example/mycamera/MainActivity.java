/*
 * Runs the in-room video call screen. It prepares the window and permissions, then lays out one
 * RoomItem tile per participant of JCRoom's media channel inside flPartp, using rectangles from
 * MyHelper.caclSubViewRect. String events from EventBus drive the tiles: join and leave events
 * rebuild the grid, update events only refresh tile content, and leave or stop events close the
 * screen. Button handlers toggle the speaker, local audio upload, local video upload and the
 * camera. Leaving goes through a confirmation dialog that reports state on a background thread,
 * exits the channel and opens JoinActivity.
 */
package com.example.mycamera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.myrunnable.AppStateRunnable;
import com.example.utils.FloatPermissionManager;
import com.example.utils.JCRoom;
import com.example.utils.PermissionManager;
import com.example.utils.SharedHelper;
import com.example.utils.ToastApi;
import com.juphoon.cloud.JCMediaChannelParticipant;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private LayoutInflater inflater;
    private FrameLayout flPartp;
    /**
     * One tile per laid-out participant. Index i holds the tile for the participant at position i
     * of the last layoutItemUI pass; layoutItemUI grows and trims the list, and removeView empties
     * it from a given index.
     */
    private List<RoomItem> mRoomItems = new ArrayList<>();
    private OrientationEventListener mOrientationListener;
    private ConstraintLayout clControl;

    private QMUIRadiusImageView ivSpeaker;
    private QMUIRadiusImageView ivUnSpeaker;
    private QMUIRadiusImageView ivCameraOpen;
    private QMUIRadiusImageView ivCameraClose;
    private QMUIRadiusImageView ivMute;
    private QMUIRadiusImageView ivUnMute;
    private QMUIRadiusImageView ivSwitchCamera,ivLeave;
    private QMUIRadiusImageView unSilence,silence;
    private ToastApi toastApi;
    private PermissionManager permissionManager;
    private long mBeginTime = System.currentTimeMillis();
    private Runnable mTimerRunnable;
    private String TAG = "MainActivity";
    private SharedHelper helper;
    private String roomId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_main);
        shouldInit();

        // 设置透明状态栏，并将其与状态栏字体的颜色设置成统一的
        QMUIStatusBarHelper.translucent(this);// 沉浸
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        // 保持屏幕长亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 悬浮窗权限验证
        if (!FloatPermissionManager.isRequestFloatPermission(this))
        {
            // Only opens the overlay settings screen; onCreate carries on at once without waiting
            // for the user's choice.
            FloatPermissionManager.jumpToSetting(this);
        }

        // 动态权限验证
        permissionManager = new PermissionManager(MainActivity.this);
        // Runtime permission requests exist only from API 23; older versions grant declared
        // permissions at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permissionManager.checkAndReqestPermission();

        initView ();
        JCRoom.getInstance(MainActivity.this);
    }

    private void initView() {
        flPartp = findViewById (R.id.flPartp);
        inflater = LayoutInflater.from (this);
        clControl = findViewById (R.id.clControl);

        ivSpeaker = findViewById (R.id.ivSpeaker);
        ivUnSpeaker = findViewById (R.id.ivUnSpeaker);
        unSilence = findViewById (R.id.unSilence);
        silence = findViewById (R.id.silence);
        ivSwitchCamera = findViewById (R.id.ivSwitchCamera);
        ivCameraOpen = findViewById (R.id.ivCameraOpen);
        ivCameraClose = findViewById (R.id.ivCameraClose);
        ivLeave = findViewById (R.id.ivLeave);
        helper = new SharedHelper(getApplicationContext());
        // The room id is read from shared storage under "room", falling back to an empty string
        // when nothing was saved.
        roomId = helper.read("room","");
        // 等待flPartp加载完毕后再添加全部成员
        this.flPartp.post(new Runnable() {

            @Override
            public void run() {
                layoutItemUI ();
                refreshItemUI ();
            }
        });
    }

    // 当activity回到前台的时候回调
    @Override
    protected void onResume() {
        super.onResume();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBus(String str) {
        // A join or leave changes the participant count, so tile geometry is recomputed before the
        // tile contents are refreshed.
        if ("onParticipantJoin".equals(str) || "onParticipantLeft".equals(str))
        {
            layoutItemUI();
            refreshItemUI();
        }
        // An update keeps the same participants, so only the tile contents are redrawn and the
        // geometry is left as is.
        if ("onParticipantUpdate".equals(str)) {
            refreshItemUI();
        }
        if ("onLeave".equals(str) || "onStop".equals(str))
        {
            // The leave dialog does not close this screen itself; this call, reached on "onLeave"
            // or "onStop", is the only place the activity finishes.
            finish();
        }
    }


    /**
     * Keys get the default handling, so the back key reaches onBackPressed and its confirmation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 不处理任何按键
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the grant results to permissionManager, which made the request in onCreate.
        permissionManager.setPermissions(requestCode, permissions, grantResults);
    }

    /**
     * Calls deal on every existing tile. The tiles follow the current participants only after
     * layoutItemUI has run, which is why the join and leave paths call that method first.
     */
    private void refreshItemUI() {
        for (RoomItem roomItem : mRoomItems) {
            roomItem.deal();
        }
    }

    /**
     * A handler bound to the main looper, handed to AppStateRunnable when the user leaves the
     * room.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

    };

    /**
     * Returns true only when a running process has this pid and its name equals the package name,
     * that is, when the code runs in the app's default process. Returns false in any secondary
     * process.
     */
    private boolean shouldInit() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取容器的宽度和高度，然后设置item的宽和高，每个item需要设置像素值，如320*240。动态添加子成员窗体
     */
    private void layoutItemUI() {
        List<JCMediaChannelParticipant> participants = JCRoom.getInstance(this)
                .getJCMediaChannel().getParticipants();
        Log.i("成员个数",String.valueOf(participants.size()));
        List<SubViewRect> subViewRects = null;
        // Portrait passes the container's width and height as they are; landscape swaps them, so a
        // 1280x720 container is split as 720 wide and 1280 high.
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // 竖屏
            subViewRects = MyHelper.caclSubViewRect(flPartp.getWidth(), flPartp.getHeight(),
                    participants.size());//计算视图数组,分割屏幕
        } else {
            // 横屏
            subViewRects = MyHelper.caclSubViewRect(flPartp.getHeight(), flPartp.getWidth(),
                    participants.size());
        }
        // i is the participant's position, used both as the index into subViewRects and into
        // mRoomItems. caclSubViewRect returns exactly one rect per participant, so get(i) stays in
        // range.
        int i = 0;
        for (JCMediaChannelParticipant jcMediaChannelParticipant : participants) {
            SubViewRect subViewRect = subViewRects.get(i);
            RoomItem roomItem;
            // Tiles are created lazily: a new one is added to both the list and the container only
            // when this position has no tile yet.
            if (mRoomItems.size() <= i) {
                roomItem = new RoomItem(MainActivity.this);//每人一个视图
                mRoomItems.add(roomItem);
                flPartp.addView(roomItem.getConstraintLayout());
            } else {
                roomItem = mRoomItems.get(i);
            }
            // This compares references, so a slot is rebound only when a different participant
            // object now sits at this position. reset clears the old binding before the new
            // participant is attached.
            if (roomItem.getJCMediaChannelParticipant() != jcMediaChannelParticipant) {
                roomItem.reset ();
                roomItem.setJCMediaChannelParticipant(jcMediaChannelParticipant);//成员绑定视图
            }
            roomItem.setSubViewRect(subViewRect);

            // The size and the left and top margins place the tile absolutely inside the
            // FrameLayout. Two participants in a 720x1280 portrait container give (0,0) and
            // (0,640), each 720x640.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    subViewRect.getWidth(), subViewRect.getHeight());//绘制视图
            layoutParams.setMargins(subViewRect.getX(), subViewRect.getY(), 0, 0);

            roomItem.getConstraintLayout().setLayoutParams(layoutParams);
            i++;
        }
        // Surplus tiles are removed from the end backwards so that removing by index never shifts
        // a tile still to be visited. With 4 tiles and 2 participants, k runs 3 and then 2.
        if (i < mRoomItems.size()) {
            for (int k = mRoomItems.size() - 1; k >= i; k--) {
                mRoomItems.get(k).reset();
                flPartp.removeView(mRoomItems.get(k).getConstraintLayout());
                mRoomItems.remove(k);
            }
        }
    }

    /**
     * Resets and removes every tile from index i to the end. removeView(0) clears the grid, and
     * the next layoutItemUI call rebuilds it from scratch.
     */
    private void removeView(int i)
    {
        for (int k = mRoomItems.size() - 1; k >= i; k--) {
            mRoomItems.get(k).reset();
            flPartp.removeView(mRoomItems.get(k).getConstraintLayout());
            mRoomItems.remove(k);
        }
    }
    //显示全屏
    public void onShowFull(View view)
    {
        // INVISIBLE hides the control panel but keeps its layout space, so the tiles do not move.
        if (clControl.getVisibility()==View.VISIBLE) {
            clControl.setVisibility(View.INVISIBLE);
        } else {
            clControl.setVisibility(View.VISIBLE);
        }
    }

    //扬声器开关
    public void onSpeaker(View view) {
        // The two speaker icons form a pair with only one visible at a time; the view argument
        // tells which one was tapped. Tapping ivSpeaker turns the speaker off and shows
        // ivUnSpeaker.
        if (view == ivSpeaker) {
            JCRoom.getInstance().getJCMediaDevice().enableSpeaker(false);
            ivSpeaker.setVisibility(View.INVISIBLE);
            ivUnSpeaker.setVisibility(View.VISIBLE);
        } else {
            JCRoom.getInstance().getJCMediaDevice().enableSpeaker(true);
            ivSpeaker.setVisibility(View.VISIBLE);
            ivUnSpeaker.setVisibility(View.INVISIBLE);
        }
    }
    //开启关闭静音
    public void onMute(View view) {
        // Tapping silence turns local audio upload on and swaps to unSilence; tapping unSilence
        // turns it off and shows silence again.
        if (view == silence) {
            JCRoom.getInstance().getJCMediaChannel().enableUploadAudioStream(true);
            silence.setVisibility(View.INVISIBLE);
            unSilence.setVisibility(View.VISIBLE);
        } else {
            JCRoom.getInstance().getJCMediaChannel().enableUploadAudioStream(false);
            silence.setVisibility(View.VISIBLE);
            unSilence.setVisibility(View.INVISIBLE);
        }
    }
    //离开房间
    public  void onLeave(View view) {
        // Read before the dialog is built so the click listener captures the value.
        String guid = helper.read("Guid","");
        Log.i("onLeave","onLeave is called");
        AlertDialog.Builder builder = new AlertDialog.Builder (MainActivity.this);
        builder.setMessage(getString(R.string.room_leave_sure));
        builder.setTitle (getString(R.string.room_tip));
        //添加按钮
        builder.setNegativeButton(getString(R.string.room_cancel), new DialogInterface.OnClickListener() {
            // The empty listener is enough because an AlertDialog dismisses itself when a button
            // is clicked.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setPositiveButton(getString(R.string.room_leave), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                //更新服务器状态
                String url = helper.read("address","https://server.example:8203/");
                // The state report runs on its own thread so that the network call stays off the
                // main thread; guid is the value captured before the dialog was built.
                new Thread(new AppStateRunnable(url,guid,null,4,1,-1,handler)).start();
                // With a participant count of 1, stop is called on the channel; otherwise leave is
                // called. Uploads are then switched off and JoinActivity is started.
                if(JCRoom.getInstance().getJCMediaChannel().getParticipants().size()==1){
                    JCRoom.getInstance().getJCMediaChannel().stop();
                }else{
                    JCRoom.getInstance().getJCMediaChannel().leave();
                }
                JCRoom.getInstance().getJCMediaChannel().enableUploadVideoStream(false);
                JCRoom.getInstance().getJCMediaChannel().enableUploadAudioStream(false);
                Intent intent = new Intent(MainActivity.this, JoinActivity.class);
                startActivity(intent);

            }
        });
        builder.show ();
    }

    //打开关闭摄像头
    public void onCamera(View view)
    {
        // Same pairing as the speaker icons: tapping ivCameraOpen stops video upload and shows
        // ivCameraClose, and the reverse restarts it.
        if(view == ivCameraOpen) {
            JCRoom.getInstance().getJCMediaChannel().enableUploadVideoStream(false);
            ivCameraOpen.setVisibility(View.INVISIBLE);
            ivCameraClose.setVisibility(View.VISIBLE);
        } else {
            JCRoom.getInstance().getJCMediaChannel().enableUploadVideoStream(true);
            ivCameraOpen.setVisibility(View.VISIBLE);
            ivCameraClose.setVisibility(View.INVISIBLE);
        }
    }
    //静音开关
    public void silence(View view)
    {
        // Unlike onMute, this toggle follows the channel's current audio upload state rather than
        // which view was tapped.
        if (JCRoom.getInstance ().getJCMediaChannel().getUploadLocalAudio())//返回是否上传本地音频流
        {
            ToastApi.toastMessage (MainActivity.this, "已禁音");

            JCRoom.getInstance ().getJCMediaChannel().enableUploadAudioStream(false);//开关音频
        } else
        {
            ToastApi.toastMessage (MainActivity.this, "取消静音");

            JCRoom.getInstance ().getJCMediaChannel().enableUploadAudioStream(true);
        }
    }
    //更多成员
    public void onMembers(View view)
    {
        // The tiles come back on the next join or leave event, when layoutItemUI rebuilds them.
        removeView(0);//移除全部成员视图
    }

    public void onMembersEx()
    {
        removeView(0);//移除全部成员视图
    }

    //切换摄像头
    public void onSwitchCamera(View view)
    {
        JCRoom.getInstance ().getJCMediaDevice().switchCamera();//切换摄像头

    }
    //如果activityback按钮点击即离开房间
    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation dialog as the leave button instead of closing
        // the activity straight away.
        onLeave(ivLeave);

    }

    //屏幕旋转部分
    private final void startOrientationChangeListener() {
        // Only readings within about 10 degrees of the four positions report a state: 0–10 or
        // 350–360 gives 1, 81–99 gives 4, 171–189 gives 3, and 261–279 gives 2. A reading such as
        // 45 falls between ranges and reports nothing, and 95 reports 4.
        mOrientationListener = new OrientationEventListener(MainActivity.this) {
            @Override
            public void onOrientationChanged(int rotation) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat.
                if (rotation == ORIENTATION_UNKNOWN){
                    Log.d(TAG,"手机平放:" + rotation);
                }else if (((rotation >= 0) && (rotation < 10)) || ((rotation > 350)
                        && (rotation <= 360))) {
                    screenOrientChange(1);//正竖屏
                }else if ((rotation < 100) && (rotation > 80)) {
                    screenOrientChange(4);//反横屏

                }else if ((rotation < 190) && (rotation > 170)) {
                    screenOrientChange(3);//反竖屏
                }else if ((rotation < 280) && (rotation > 260)) {
                    screenOrientChange(2);//正横屏
                }

            }
        };

        // Sensor callbacks start only after enable is called.
        mOrientationListener.enable();
    }

    private void screenOrientChange(int orientationState) {
        // Each state only writes a log line; the layout does not change.
        switch (orientationState) {
            case 1://竖屏
                Log.d(TAG,"正竖屏:");
                break;
            case 2://正横屏
                Log.d(TAG,"正横屏:");
                break;
            case 3://反竖屏
                Log.d(TAG,"反竖屏:");
                break;
            case 4:  //反横屏
                Log.d(TAG,"反横屏:");
                break;
        }
    }
}
