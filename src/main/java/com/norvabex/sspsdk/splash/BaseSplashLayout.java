package com.norvabex.sspsdk.splash;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norvabex.sspsdk.R;

/**
 * Base view object for splash view, declared the common behaviors.
 */
abstract class BaseSplashLayout extends ConstraintLayout {
    protected TextView subTitleView;
    protected boolean shakeTemplate = false;

    protected SplashLayoutCallback callback;

    public BaseSplashLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Subclasses must inflate their layout before calling this so both ids resolve. The base
     * constructor does not call it.
     */
    protected void initViews() {
        TextView titleText = (TextView) findViewById(R.id.qy_splash_action_title);
        subTitleView = (TextView) findViewById(R.id.qy_splash_action_sub_title);
    }

    public abstract void onShown();

    public abstract void onHidden();

    public void setProgress(float progress) {
    }

    /**
     * Attach and detach drive onShown and onHidden, so subclass listeners live only while the view
     * is in a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onShown();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onHidden();
    }

    interface SplashLayoutCallback {

    }
}
