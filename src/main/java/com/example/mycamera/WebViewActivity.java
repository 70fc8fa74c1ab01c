/*
 * Shows a web page in a WebView while the user is in a media-channel room, with an overlay of
 * buttons that switch the speaker, audio upload, video upload and camera facing through the JCRoom
 * singleton's device and channel objects. onCreate binds the views through initView and then loads
 * the page, so the WebView field must be set before loadUrl runs. The public handlers take the
 * tapped View and compare it with the bound icon fields to decide which state to apply. Leaving
 * always goes through a confirmation dialog, which Back also opens, and participant join and leave
 * events are reported as toasts.
 */
package com.example.mycamera;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.utils.JCRoom;
import com.example.utils.ToastApi;
import com.juphoon.cloud.JCMediaChannel;
import com.juphoon.cloud.JCMediaChannelCallback;
import com.juphoon.cloud.JCMediaChannelParticipant;
import com.juphoon.cloud.JCMediaChannelQueryInfo;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUIRadiusImageView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

public class WebViewActivity extends BaseActivity implements JCMediaChannelCallback {
    private WebView webview;
    private ConstraintLayout clControl;
    private QMUIRadiusImageView ivMute;
    private QMUIRadiusImageView ivUnMute;
    private QMUIRadiusImageView ivMembers;
    private QMUIRadiusImageView ivLeave;
    private QMUIRadiusImageView ivCameraClose;
    private QMUIRadiusImageView ivSwitchCamera;
    private QMUIRadiusImageView ivSpeaker;
    private QMUIRadiusImageView ivUnSpeaker;
    private QMUIRadiusImageView ivCameraOpen;
    private FrameLayout flPartp;
    private ToastApi toastApi;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        // The screen stays on only while this window is showing, so a long room session does not
        // dim the display.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        // The launching Intent must carry extras with a "url" string, because getExtras() is
        // dereferenced directly.
        webview.loadUrl(getIntent().getExtras().getString("url"));
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL into the same view and returning true keeps link taps inside
                // this WebView instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void initView() {
        flPartp = findViewById(R.id.flPartp);
        clControl = findViewById(R.id.clControl);
        ivSpeaker = findViewById(R.id.ivSpeaker);
        ivUnSpeaker = findViewById(R.id.ivUnSpeaker);
        ivMute = findViewById(R.id.ivMute);
        ivUnMute = findViewById(R.id.ivUnMute);
        ivMembers = findViewById(R.id.ivMembers);
        ivSwitchCamera = findViewById(R.id.ivSwitchCamera);
        ivCameraOpen = findViewById(R.id.ivCameraOpen);
        ivLeave = findViewById(R.id.ivLeave);
        ivCameraClose = findViewById(R.id.ivCameraClose);
        webview = findViewById(R.id.webview);
    }

    /**
     * Switches the control bar between VISIBLE and INVISIBLE, and INVISIBLE keeps its layout
     * space. A bar that is GONE counts as not visible, so the first tap shows it.
     */
    public void onShowFull(View view) {
        if (clControl.getVisibility() == View.VISIBLE) {
            clControl.setVisibility(View.INVISIBLE);
        } else {
            clControl.setVisibility(View.VISIBLE);
        }
    }

    public void onSpeaker(View view) {
        // The speaker icons form a pair where exactly one is visible. Tapping ivSpeaker turns the
        // speaker off and shows ivUnSpeaker, and tapping the other icon does the reverse.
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

    public void onMute(View view) {
        // The view identity picks the upload flag. A tap on ivMute passes true to
        // enableUploadAudioStream, any other view passes false, and then the visible icon of the
        // pair is swapped.
        if (view == ivMute) {
            JCRoom.getInstance().getJCMediaChannel().enableUploadAudioStream(true);
            ivMute.setVisibility(View.INVISIBLE);
            ivUnMute.setVisibility(View.VISIBLE);
        } else {
            JCRoom.getInstance().getJCMediaChannel().enableUploadAudioStream(false);
            ivMute.setVisibility(View.VISIBLE);
            ivUnMute.setVisibility(View.INVISIBLE);
        }
    }

    public void onLeave(View view) {
        Log.i("onLeave", "onLeave is called");
        // The cancel action only dismisses the dialog. The negative-styled leave action closes the
        // channel and finishes the activity.
        new QMUIDialog.MessageDialogBuilder(this)
                .setTitle(getString(R.string.room_tip))
                .setMessage(getString(R.string.room_leave_sure))
                .addAction(getString(R.string.room_cancel), new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                })
                .addAction(0, getString(R.string.room_leave), QMUIDialogAction.ACTION_PROP_NEGATIVE, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // The last participant ends the channel, others just leave it
                        if (JCRoom.getInstance().getJCMediaChannel().getParticipants().size() == 1) {
                            JCRoom.getInstance().getJCMediaChannel().stop();
                        } else {
                            JCRoom.getInstance().getJCMediaChannel().leave();
                        }
                        dialog.dismiss();
                        // finish runs right after stop or leave is issued, without waiting for the
                        // onStop or onLeave callbacks below.
                        finish();
                    }
                })
                .create(R.style.QMUI_Dialog).show();
    }

    public void onCamera(View view) {
        // A tap on ivCameraOpen stops video upload and shows ivCameraClose, and a tap on the other
        // icon restarts upload and shows ivCameraOpen again.
        if (view == ivCameraOpen) {
            JCRoom.getInstance().getJCMediaChannel().enableUploadVideoStream(false);
            ivCameraOpen.setVisibility(View.INVISIBLE);
            ivCameraClose.setVisibility(View.VISIBLE);
        } else {
            JCRoom.getInstance().getJCMediaChannel().enableUploadVideoStream(true);
            ivCameraOpen.setVisibility(View.VISIBLE);
            ivCameraClose.setVisibility(View.INVISIBLE);
        }
    }

    public void onMembers(View view) {
        flPartp.post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void onSwitchCamera(View view) {

        // Only the device's active camera changes, so the camera icons and the upload state stay
        // as they are.
        JCRoom.getInstance().getJCMediaDevice().switchCamera();
    }


    @Override
    public void onBackPressed() {
        // The Back key goes through the same confirmation as the leave button and never calls
        // super, so Back alone does not close the activity.
        onLeave(ivLeave);
    }

    @Override
    public void onJoin(boolean successful, int status, String socialGroupId) {
    }

    @Override
    public void onInviteSipUserResult(int inviteStatus, boolean successful, int status) {
    }

    @Override
    public void onStop(boolean successful, int status) {
    }

    @Override
    public void onLeave(int status, String socialGroupId) {
    }

    @Override
    public void onParticipantJoin(JCMediaChannelParticipant participant) {

        // The message is built by string concatenation, so the participant text comes from that
        // object's toString.
        ToastApi.toastMessage(this, participant + "已经加入房间！");
    }

    @Override
    public void onParticipantLeft(JCMediaChannelParticipant participant) {

        ToastApi.toastMessage(this, participant + "已退出房间！");
    }

    @Override
    public void onParticipantVolumeChange(JCMediaChannelParticipant participant) {


    }

    @Override
    public void onParticipantUpdate(JCMediaChannelParticipant participant, JCMediaChannelParticipant.ChangeParam param) {
    }

    @Override
    public void onMessageReceive(String userId, String type, String content) {
    }

    @Override
    public void onMediaChannelPropertyChange(JCMediaChannel.PropChangeParam param) {
    }

    @Override
    public void onMediaChannelStateChange(int prevState, int state) {
    }

    @Override
    public void onQuery(int queryId, boolean successful, int status, JCMediaChannelQueryInfo mediaChannelQueryInfo) {
    }
}
