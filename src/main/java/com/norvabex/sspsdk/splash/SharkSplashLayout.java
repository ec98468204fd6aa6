package com.norvabex.sspsdk.splash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.component.interaction.QySharkView;
import com.norvabex.sspsdk.component.interaction.ShakeCallback;
import com.norvabex.sspsdk.type.AdClickArea;

class SharkSplashLayout extends BaseSplashLayout {
    private QySharkView sharkView;

    public SharkSplashLayout(Context context, AttributeSet attrs, int defStyle) {
        // attrs are dropped. initViews is called here because the base constructor does not call
        // it.
        super(context, null, defStyle);
        initViews();
    }

    @Override
    protected void initViews() {
        // Inflated into this view first, so that super.initViews finds the title ids.
        LayoutInflater.from(getContext()).inflate(R.layout.qy_layout_splash_shark, this, true);
        sharkView = (QySharkView) findViewById(R.id.qy_splash_action_icon);
        super.initViews();
    }

    @Override
    public void onShown() {
        // A fresh callback is set on each attach; listening stops in onHidden on detach.
        sharkView.setCallback(new ShakeAction());
        sharkView.start();
    }

    @Override
    public void onHidden() {
        sharkView.stop();
    }

    public void setTilt(int type, float percent, int sensity) {
        sharkView.updateProgress(type, percent, sensity);
    }

    private class ShakeAction extends ShakeCallback {
        final SharkSplashLayout owner;
        public ShakeAction() {
            super(SharkSplashLayout.this);
            owner = SharkSplashLayout.this;
        }

        @Override
        public void onShake() {
            // The callback must be an ActionHolder. Shake template layouts report SHAKE_TEMPLATE
            // instead of SHAKE.
            if (owner.callback != null) {
                AdClickArea action;
                if (owner.shakeTemplate) {
                    action = AdClickArea.SHAKE_TEMPLATE;
                } else {
                    action = AdClickArea.SHAKE;
                }
                ClickBean click = new ClickBean.ClickBeanBuilder().setView(owner.sharkView)
                        .setAction(action).build();
                SplashAdView.dispatchClick(((ActionHolder) owner.callback).adView, click);
            }
        }
    }
}
