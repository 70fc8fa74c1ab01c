/*
 * A single shared wrapper around JCClient, JCMediaDevice and JCMediaChannel that receives all
 * their callbacks, logs a user in and joins a room. Callers use getInstance, login(userName), then
 * join(roomName, password, ok, type, handler). If already logged in, join proceeds at once;
 * otherwise it starts a login and checks every 3 s through joinRetry up to ten times. The handler
 * receives the ok code when the room is joined, or the type code when the login never succeeds.
 * Room and participant events go out as plain strings on EventBus, some also as toasts.
 */
package com.example.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.example.mycamera.MainActivity;
import com.example.mycamera.MyApplication;
import com.example.mycamera.MyHelper;
import com.example.mycamera.R;
import com.juphoon.cloud.JCClient;
import com.juphoon.cloud.JCClientCallback;
import com.juphoon.cloud.JCMediaChannel;
import com.juphoon.cloud.JCMediaChannelCallback;
import com.juphoon.cloud.JCMediaChannelParticipant;
import com.juphoon.cloud.JCMediaChannelQueryInfo;
import com.juphoon.cloud.JCMediaDevice;
import com.juphoon.cloud.JCMediaDeviceCallback;
import com.juphoon.cloud.JCMediaDeviceVideoCanvas;

import org.greenrobot.eventbus.EventBus;

public class JCRoom implements JCClientCallback, JCMediaDeviceCallback, JCMediaChannelCallback
{
    private JCClient mClient;
    private JCMediaDevice mMediaDevice;
    private JCMediaChannel mMediaChannel;
    /**
     * This becomes true only in initializeEx.
     */
    private boolean initOk;
    private String userId;
    private String roomId;
    private String roomPass;
    /**
     * This becomes true only in a successful onLogin, and it is reset before each login attempt.
     */
    private boolean loginOk;
    private boolean joinOk;
    private Handler handler;
    /**
     * The what code sent to the handler when the join succeeds.
     */
    private int ok;
    /**
     * The what code sent when every login check has run out.
     */
    private int error;
    /**
     * Login checks left for the join that waits on the login. Only one wait runs at a time.
     */
    private int loginChecks;
    /**
     * Uses the main looper, so JoinRoom runs on the UI thread whichever thread called join.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in join can cancel a pending retry.
     */
    private final Runnable joinRetry = this::JoinRoom;
    private JCMediaChannelParticipant jcMediaChannelParticipant;
    private JCMediaDeviceVideoCanvas jcMediaDeviceVideoCanvas;
    private Context context;
    private ToastApi toastApi = new ToastApi();
    private SharedHelper sharedHelper;
    /**
     * Static; it is overwritten by getInstance(activity) and setActivity.
     */
    private static MainActivity mainActivity;
    /**
     * volatile for the double-checked creation in getInstance.
     */
    private static volatile JCRoom instance;

    public static JCRoom getInstance()
    {
        if (instance == null)
        {
            synchronized (JCRoom.class)
            {
                if (instance == null)
                {
                    instance = new JCRoom();
                }
            }
        }
        return instance;
    }

    /**
     * Stores the activity on every call, even when the instance already exists.
     */
    public static JCRoom getInstance(MainActivity activity)
    {
        mainActivity = activity;
        if (instance == null)
        {
            synchronized (JCRoom.class)
            {
                if (instance == null)
                {
                    instance = new JCRoom();
                }
            }
        }
        return instance;
    }

    private JCRoom()
    {
    }

    public JCMediaDevice getJCMediaDevice()
    {
        return mMediaDevice;
    }

    public JCMediaChannel getJCMediaChannel()
    {
        return mMediaChannel;
    }

    public JCMediaDeviceVideoCanvas getJcMediaDeviceVideoCanvas()
    {
        return jcMediaDeviceVideoCanvas;
    }

    /**
     * Does nothing until join has supplied a handler. The text goes in the bundle under "result".
     */
    private void handlerNotify(String msg, int value)
    {
        //通知调理器更新
        if (handler != null)
        {
            Message updateMsg = handler.obtainMessage();
            updateMsg.what = value;
            Bundle bundle = new Bundle();
            bundle.putString("result", msg);
            updateMsg.setData(bundle);
            handler.sendMessage(updateMsg);
        }
    }

    /**
     * Called before initialization, this only initializes and returns, so a second call is needed
     * to log in.
     */
    private void login(String userid, String password)
    {
        //未初始化时只进行初始化，不登录
        if (!initOk)
        {
            initializeEx();
            return;
        }
        if (userid == null || "".equals(userid))
        {
            return;
        }
        Log.i("正在登录", "userID=" + userid);
        loginOk = false;
        JCClient.LoginParam loginParam = new JCClient.LoginParam();
        loginParam.serverAddress = "http:cn.router.justalkcloud.com:8080";
        // The display name comes from the stored "UserName" value, or empty when none is stored.
        sharedHelper = new SharedHelper(MyApplication.getInstance().getApplicationContext());
        mClient.setDisplayName(sharedHelper.read("UserName", ""));
        mClient.login(userid, "YOUR_PASSWORD", loginParam);
    }

    private void join(String roomid, String password)
    {
        if (roomid == null || "".equals(roomid))
        {
            return;
        }
        Log.i("正在加入房建", "roomId=" + roomid);
        JCMediaChannel.JoinParam joinParam = new JCMediaChannel.JoinParam();
        // The frame rate is read through context, so initializeEx must have run first.
        joinParam.maxResolution = 2;
        joinParam.framerate = MyHelper.getFramerate(context);
        if (password != null && !"".equals(password))
        {
            joinParam.password = password;
        }
        mMediaChannel.enableUploadAudioStream(true);
        mMediaChannel.enableUploadVideoStream(true);
        mMediaChannel.join(roomid, joinParam);
    }

    /**
     * Objects are created in dependency order: the device needs the client, and the channel needs
     * both.
     */
    private void initializeEx()
    {
        context = MyApplication.getInstance();
        // context is set first because join and the toasts in onJoin use it.
        mClient = JCClient.create(MyApplication.getInstance(), "YOUR_APP_KEY", this, null);
        mMediaDevice = JCMediaDevice.create(mClient, this);
        mMediaChannel = JCMediaChannel.create(mClient, mMediaDevice, this);
        mMediaChannel.volumeChangeNotify = false;
        mMediaDevice.setCameraProperty(1920, 1080, 30);
        mMediaDevice.defaultSpeakerOn = true;
        initOk = true;
    }

    //设置分辨率
    public void setCameraProperty(int width, int height)
    {
        // Needs initialize to have run, since mMediaDevice is set only in initializeEx.
        mMediaDevice.setCameraProperty(width, height, 30);
        //设置其共享屏幕也应为这一个分辨率
        mMediaDevice.setScreenCaptureProperty(width, height, 30);
    }

    //确保mClient正确创建
    public JCRoom initialize()
    {
        // Rebuilds the client, device and channel when there is no client or when its state is 0.
        if (mClient == null || mClient.getState() == 0)
        {
            initializeEx();
        }
        return this;
    }

    /**
     * Logs in only for a new name. The same name as the stored one does nothing, and an empty name
     * never replaces a stored one. initialize runs first, so the private login goes past its init
     * check.
     */
    public void login(String userName)
    {
        Log.i("登录（login）：", userName);
        if (this.userId == null || "".equals(this.userId))
        {
            this.userId = userName;
            if (!"".equals(userName))
            {
                this.userId = userName;
                if (initOk == false)
                    initialize();
                Log.i("login", userId);
                loginOk = false;
                login(userId, "");
            }
        }
        else if (!this.userId.equals(userName) && !"".equals(userName))
        {
            this.userId = userName;
            if (initOk == false)
                initialize();
            Log.i("login", userId);
            loginOk = false;
            login(userId, "");
        }
    }

    public void setActivity(MainActivity activity)
    {
        mainActivity = activity;
    }

    /**
     * ok and type are the what codes for success and login failure. handler replaces any earlier
     * one.
     */
    public void join(String roomName, String password, int ok, int type, Handler handler)
    {
        roomId = roomName;
        roomPass = password;
        this.handler = handler;
        joinOk = false;
        this.ok = ok;
        this.error = type;
        // A later join replaces one still waiting on the login, so the room is joined once.
        retryHandler.removeCallbacks(joinRetry);
        // When already logged in, the join starts at once and no retry is scheduled.
        if (loginOk)
        {
            Log.i("加入房建", "正在加入房建");
            join(roomId, roomPass);
        }
        else
        {
            if (userId != null && !"".equals(userId))
            {
                Log.i("加入房建", "正在登录");
                login(userId);
                // Ten checks 3 s apart give about 30 s before the failure is reported.
                loginChecks = 10;
                retryHandler.postDelayed(joinRetry, 3000); //在这里延迟3s 进行相应的操作
            }
            else
            {
                // Without a user nothing is retried and the handler is not told.
                Log.i("加入房建", "发生错误：" + userId);
            }

        }
    }

    @Override
    public void onLogin(boolean succ, int errorCode)
    {
        if (succ)
        {
            Log.i("JCRoom", "登录成功");
            loginOk = true;

            // Upload and audio output are switched on at every successful login, before any join.
            mMediaChannel.enableUploadAudioStream(true);
            mMediaChannel.enableUploadVideoStream(true);
            mMediaChannel.enableAudioOutput(true);
        }
        else
        {
            Log.i("登录失败", "登录失败");
        }
        if (errorCode == 8)
            Log.i("JCRoom", "登录错误");
    }

    @Override
    public void onLogout(int code)
    {

    }

    @Override
    public void onClientStateChange(int state, int code)
    {

    }

    @Override
    public void onInviteSipUserResult(int requestId, boolean succ, int code)
    {

    }

    @Override
    public void onCameraUpdate()
    {

    }

    @Override
    public void onAudioOutputTypeChange(int type)
    {

    }

    @Override
    public void onMediaChannelStateChange(int state, int code)
    {
        Log.i("", "");
    }

    @Override
    public void onMediaChannelPropertyChange(JCMediaChannel.PropChangeParam param)
    {
        Log.i("属性变化", "共享屏幕");

    }

    /**
     * Only success is reported through the handler. A failed join shows a toast and sends nothing,
     * so the caller's wait does not end here.
     */
    @Override
    public void onJoin(boolean succ, int code, String desc)
    {
        if (succ)
        {
            //成功进入房间。
            mMediaDevice.enableSpeaker(true);

            jcMediaChannelParticipant = mMediaChannel.getSelfParticipant();
            if (jcMediaChannelParticipant != null)
            {
                // The canvas kept here is what getJcMediaDeviceVideoCanvas returns; it stays null
                // when there is no self participant.
                jcMediaDeviceVideoCanvas = jcMediaChannelParticipant.startVideo(0, 4);
            }
            Log.i("JCRoom", "加入频道成功");
            joinOk = true;
            handlerNotify("OK", ok);
            Log.i("统计", mMediaChannel.getStatistics());
        }
        else
        {
            Log.i("JCRoom", "加入频道失败");
            //10：房间已满，11：密码错误，12：内部错误
            switch (code)
            {
                case 10:
                    // Toasts use the application context set in initializeEx.
                    Toast.makeText(context, context.getString(R.string.room_join_channel_failed_full), Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    Toast.makeText(context, context.getString(R.string.room_join_channel_failed_invalid_password), Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    Toast.makeText(context, context.getString(R.string.room_join_channel_failed_internal_error), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(context, context.getString(R.string.room_join_channel_failed), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onLeave(int code, String desc)
    {
        // Subscribers match on the exact strings posted, such as "onLeave" here.
        Log.i("离开","测试");
        //1、离开
        EventBus.getDefault().post("onLeave");

    }

    @Override
    public void onStop(boolean succ, int code)
    {
        Log.i("解散","测试");
        //2、解散
        EventBus.getDefault().post("onStop");

    }

    @Override
    public void onQuery(int callbackId, boolean succ, int code, JCMediaChannelQueryInfo queryInfo)
    {
        Log.i("退出", "测试");
    }

    //3、有人加入会议室
    @Override
    public void onParticipantJoin(JCMediaChannelParticipant participant)
    {
        EventBus.getDefault().post("onParticipantJoin");
        // Each join or leave also posts its event string and shows the participant's display name.
        toastApi.toastMessage(context,participant.getDisplayName()+"加入会议室");
    }
    //4、有人离开会议室
    @Override
    public void onParticipantLeft(JCMediaChannelParticipant participant)
    {
        EventBus.getDefault().post("onParticipantLeft");
        toastApi.toastMessage(context,participant.getDisplayName()+"离开会议室");
    }

    @Override
    public void onParticipantUpdate(JCMediaChannelParticipant jcMediaChannelParticipant, JCMediaChannelParticipant.ChangeParam changeParam)
    {
        EventBus.getDefault().post("onParticipantUpdate");
    }

    @Override
    public void onParticipantVolumeChange(JCMediaChannelParticipant jcMediaChannelParticipant)
    {
    }

    @Override
    public void onMessageReceive(String from, String displayName, String msg)
    {
        Log.i("测试", "测试");
    }

    @Override
    public void onRenderStart(JCMediaDeviceVideoCanvas jcMediaDeviceVideoCanvas)
    {

    }

    @Override
    public void onRenderReceived(JCMediaDeviceVideoCanvas jcMediaDeviceVideoCanvas)
    {

    }


    /**
     * Sends the login again only while not logged in. Unlike the private login, it neither
     * initializes nor reloads the display name.
     */
    private void LoginVideoServer()
    {
        if (userId != null && !"".equals(userId))
        {
            if (!loginOk)
            {
                Log.i("正在登录", "userID=" + userId);
                loginOk = false;
                JCClient.LoginParam param = new JCClient.LoginParam();
                param.serverAddress = "http:cn.router.justalkcloud.com:8080";
                mClient.login(userId, "YOUR_PASSWORD", param);
            }
        }
    }

    /**
     * Runs from retryHandler, and each run uses up one check. With loginChecks 10 from join, runs
     * at 3 s through 27 s count down to 1 and post again. The run at 30 s reaches 0 and reports
     * the failure.
     */
    private void JoinRoom()
    {
        if (loginOk)
        {
            Log.i("加入房建", "正在加入房建");
            // Uses the room and password stored by the latest join call.
            join(roomId, roomPass);
        }
        else if (--loginChecks > 0)
        {
            // Tries the login again each round in case the earlier attempt failed.
            LoginVideoServer();
            retryHandler.postDelayed(joinRetry, 3000); //在这里延迟3s 进行相应的操作
        }
        else
        {
            // The login kept failing for half a minute: the caller hears of it and stops waiting.
            handlerNotify("视频服务器登录失败", error);
        }
    }
}
