/*
 * Turns a swipe on the slide interaction layer into a creative click for the owning splash ad. The
 * view's own touch listener feeds a GestureDetector. The first scroll or fling of each gesture
 * goes to reportGesture. reportGesture builds a GRAPHIC ClickBean at the touch-down point and
 * hands it to SplashAdView.dispatchClick through the ActionHolder stored in callback. onShown and
 * onHidden start and stop the slide icon animation.
 */
package com.norvabex.sspsdk.splash;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.interaction.QySlideView;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.util.CommonUtils;

/**
 * 滑动跳转类型开屏广告
 */
class SlideActionView extends BaseSplashLayout {
    private QySlideView slideIcon;

    public SlideActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, null, defStyleAttr);
        this.initViews();
    }

    /**
     * Action：滑动，将手势起点上报给宿主端。
     */
    static void reportGesture(SlideActionView slideActionView, MotionEvent e1, MotionEvent e2) {
        // Nothing is reported until SplashAdView sets callback, which it does when it adds this
        // layer.
        if (slideActionView.callback != null) {
            ClickBean clickBean = new ClickBean.ClickBeanBuilder()
                    .setTag(CommonUtils.describeViewRect(slideActionView))
                    .setView(slideActionView)
                    .setPosition(e1.getRawX(), e1.getRawY())
                    .setAction(AdClickArea.GRAPHIC)
                    .build();
            // The reported position is the raw screen point where the swipe started (e1), not
            // where it ended.
            SplashAdView.dispatchClick(((ActionHolder) slideActionView.callback).adView, clickBean);
        }
    }

    @Override
    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.qy_layout_splash_slide, this, true);
        slideIcon = findViewById(R.id.qy_splash_action_icon);
        // The parent setup runs after the slide layout is inflated, so the inflated children
        // already exist when it runs.
        super.initViews();

        GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
            // onScroll repeats while the finger moves and onFling may follow: one gesture, from
            // its touch-down, reports once.
            private boolean reported;

            @Override
            public boolean onDown(MotionEvent e) {
                reported = false;
                // Returning true on down is required for GestureDetector to go on and deliver
                // scroll and fling events for this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A scroll is handled like a fling. The slide is therefore reported as soon as the
                // finger moves, not only when it is released with speed.
                return onFling(e1, e2, 0, 0);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!reported) {
                    reported = true;
                    reportGesture(SlideActionView.this, e1, e2);
                }
                return true;
            }
        };
        final GestureDetector gestureDetector = new GestureDetector(getContext(), onGestureListener);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Every event is consumed, so touches on this layer never reach views behind it.
                return true;
            }
        });
    }

    @Override
    public void onShown() {
        slideIcon.start();
    }

    @Override
    public void onHidden() {
        slideIcon.stop();
    }
}
