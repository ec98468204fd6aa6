/*
 * Posted to the main thread by postAdShow when no usable next ad arrived, and shows a long toast
 * on the activity.
 */
package com.norvabex.sspsdk.ssp.activity;

import android.widget.Toast;

class ShowBusyToastTask implements Runnable {
    final QyTrueViewActivity activity;

    ShowBusyToastTask(QyTrueViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, "现在点击的人太多啦，稍后再试吧",
            Toast.LENGTH_LONG).show();
    }
}
