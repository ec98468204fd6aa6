/*
 * Wraps a twist-detecting icon as a splash interaction layer. When the icon reports a twist, a
 * ClickBean goes to the owning SplashAdView through the ActionHolder callback. onShown and
 * onHidden start and stop the icon, and setProgress sets the angle it must reach.
 */
package com.norvabex.sspsdk.splash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.interaction.QyTwistView;
import com.norvabex.sspsdk.component.interaction.TwistListener;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.type.AdClickArea;

/**
 * 扭动跳转类型开屏广告
 */
class TwistActionView extends BaseSplashLayout {
    private QyTwistView twistIcon;

    public TwistActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, null, defStyleAttr);
        this.initViews();
    }

    @Override
    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.qy_layout_splash_twist, this, true);
        twistIcon = findViewById(R.id.qy_splash_action_icon);
        twistIcon.setListener(new TwistListener() {
            @Override
            public void onTwist() {
                if (TwistActionView.this.callback != null) {
                    // Layers built from an interaction template report TWIST_TEMPLATE; those
                    // chosen by creative type report TWIST.
                    final AdClickArea adClickArea = shakeTemplate ? AdClickArea.TWIST_TEMPLATE : AdClickArea.TWIST;
                    ClickBean clickBean = new ClickBean.ClickBeanBuilder()
                            .setView(twistIcon)
                            .setAction(adClickArea)
                            .build();
                    SplashAdView.dispatchClick(((ActionHolder) TwistActionView.this.callback).adView, clickBean);
                }
            }
        });
        // The parent setup runs after inflation and listener setup, so the inflated children exist
        // when it runs.
        super.initViews();
    }

    @Override
    public void onShown() {
        twistIcon.start();
    }

    @Override
    public void onHidden() {
        twistIcon.stop();
    }

    @Override
    public void setProgress(float triggerDegree) {
        // The float is truncated, so 45.7 becomes a 45 degree trigger angle.
        twistIcon.setTriggerAngle((int) triggerDegree);
    }

}
