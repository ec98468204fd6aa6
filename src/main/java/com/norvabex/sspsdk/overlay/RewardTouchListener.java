package com.norvabex.sspsdk.overlay;

import android.view.MotionEvent;
import android.view.View;

import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.util.CommonUtils;

class RewardTouchListener implements View.OnTouchListener {
    final WelfareDialog owner;

    RewardTouchListener(WelfareDialog owner) {
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (owner.callback != null) {
            // Cancels the countdown so it cannot fire after the dialog closes.
            if (owner.countDownTimer != null) {
                owner.countDownTimer.pause();
            }
            owner.dialog.dismiss();
            // Position uses raw screen coordinates. The reported view is the dialog container, and
            // the tag is the touched view's rect.
            ClickBean clickBean = new ClickBean.ClickBeanBuilder().setAction(AdClickArea.REWARD_GIFT)
                    .setView(owner.container).setTag(CommonUtils.describeViewRect(v))
                    .setPosition((int) event.getRawX(), (int) event.getRawY()).build();
            if (owner.callback != null) {
                owner.callback.onAdClick(clickBean);
            }
        }
        return true;
    }
}
