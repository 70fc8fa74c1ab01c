/*
 * Locks a button for 180 seconds and shows the whole seconds left as its text, updated once a
 * second. Afterwards it puts back a retry label and makes the button usable again.
 */
package com.example.utils;

import android.os.CountDownTimer;
import android.widget.Button;

public class CountDownTimerApi
{
    /**
     * Every call starts a new, separate timer, so two calls on one button run two timers that both
     * write its text.
     */
    public void start(final Button button)
    {
        //因为每1000毫秒回调一次onTick，总共回调180次，所以180000
        final CountDownTimer timer = new CountDownTimer(180000,1000) {
            //倒计时 180秒
            @Override
            public void onTick(long millisUntilFinished) {
                if (button != null) {
                    button.setClickable(false);
                    button.setEnabled(false);
                    // Integer division truncates, so 179500 ms left shows as 179.
                    button.setText(millisUntilFinished / 1000 + "秒");
                }
            }

            @Override
            public void onFinish() {
                //结束倒计时操作
                if (button != null) {
                    button.setText("重新获取");
                    button.setClickable(true);
                    button.setEnabled(true);
                }
                //清除倒计时事件
                cancel();
            }
        };
        timer.start();
    }
}
