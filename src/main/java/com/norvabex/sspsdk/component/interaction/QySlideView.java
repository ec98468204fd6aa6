/*
 * Layout that shows a swipe hint: an arrow image filling the view and a square hand image that
 * slides across it repeatedly. A rotation of exactly 90 selects the vertical variant, whether it
 * comes from the qy_rotation attribute or from setRotation. That variant uses a different arrow
 * drawable, places the hand at the bottom and animates translationY; any other value gives the
 * horizontal variant. start only sets a flag, and the animation is launched from onLayout once the
 * size is known. animationStarted keeps later layouts from relaunching it until stop clears both
 * flags.
 */
package com.norvabex.sspsdk.component.interaction;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.norvabex.sspsdk.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class QySlideView extends ConstraintLayout implements Playable {
    private ObjectAnimator handAnimator;
    private ImageView handView;
    private ImageView arrowView;
    /**
     * Set by the first layout after start and cleared by stop, so handAnimator.start runs once per
     * start.
     */
    private final AtomicBoolean animationStarted = new AtomicBoolean(false);

    private float rotation = 0.0f;
    private boolean running = false;

    public QySlideView(@NonNull Context context) {
        this(context, null);
    }

    public QySlideView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QySlideView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 读取旋转角度
        readAttributes(context, attrs);
        // 构建视图&动画
        buildViews();
    }

    // 读取 Xml 属性
    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.qy_slide_view);

        try {
            // The array is recycled in finally even if reading fails. A missing attribute leaves
            // 0, which selects the horizontal layout.
            rotation = typedArray.getFloat(R.styleable.qy_slide_view_qy_rotation, 0);
        } finally {
            typedArray.recycle();
        }
    }

    // 视图&动画构建
    private void buildViews() {
        // 箭头
        arrowView = new ImageView(getContext());
        if (rotation == 90.0f) {
            arrowView.setImageResource(R.drawable.qy_arrow_90);
        } else {
            arrowView.setImageResource(R.drawable.qy_arrow);
        }
        arrowView.setScaleType(ImageView.ScaleType.CENTER);
        // -1 is MATCH_PARENT, so the arrow fills the layout and is drawn centered without scaling.
        addView(arrowView, new ConstraintLayout.LayoutParams(-1, -1));

        // 点击手势
        handView = new ImageView(getContext());
        handView.setImageResource(R.drawable.qy_click_hand);
        // -2 is WRAP_CONTENT, but the real size is set in onLayout; the 1:1 ratio keeps the hand
        // square.
        LayoutParams layoutParams = new LayoutParams(-2, -2);
        layoutParams.dimensionRatio = "1:1";
        // Vertically the hand is pinned to the bottom and centered horizontally; horizontally it
        // is pinned to the left and centered vertically.
        if (rotation == 90.0f) {
            layoutParams.bottomToBottom = LayoutParams.PARENT_ID;
            layoutParams.rightToRight = LayoutParams.PARENT_ID;
            layoutParams.leftToLeft = LayoutParams.PARENT_ID;
        } else {
            layoutParams.leftToLeft = LayoutParams.PARENT_ID;
            layoutParams.topToTop = LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = LayoutParams.PARENT_ID;
        }
        addView(handView, layoutParams);

        // 手势滑动动画
        handAnimator = new ObjectAnimator();
        handAnimator.setTarget(handView);
        if (rotation == 90.0f) {
            handAnimator.setPropertyName("translationY");
        } else {
            handAnimator.setPropertyName("translationX");
        }
        // Each 2000 ms sweep slows toward its end, then restarts from the beginning, forever.
        handAnimator.setDuration(2000);
        handAnimator.setRepeatCount(ValueAnimator.INFINITE);
        handAnimator.setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Overrides View.setRotation, so the layout itself is not rotated; the value only switches
     * between the two variants.
     */
    @Override
    public void setRotation(float rotation) {
        this.rotation = rotation;

        if (rotation == 90.0f) {
            arrowView.setImageResource(R.drawable.qy_arrow_90);
        } else {
            arrowView.setImageResource(R.drawable.qy_arrow);
        }

        // 调整手势约束
        LayoutParams layoutParams = (LayoutParams) handView.getLayoutParams();
        if (rotation == 90.0f) {
            // The constraint used only by the other variant is unset, so the two sets of
            // constraints don't mix.
            layoutParams.topToTop = LayoutParams.UNSET;
            layoutParams.bottomToBottom = LayoutParams.PARENT_ID;
            layoutParams.rightToRight = LayoutParams.PARENT_ID;
            layoutParams.leftToLeft = LayoutParams.PARENT_ID;
            handAnimator.setPropertyName("translationY");
        } else {
            layoutParams.rightToRight = LayoutParams.UNSET;
            layoutParams.leftToLeft = LayoutParams.PARENT_ID;
            layoutParams.topToTop = LayoutParams.PARENT_ID;
            layoutParams.bottomToBottom = LayoutParams.PARENT_ID;
            handAnimator.setPropertyName("translationX");
        }
        handView.setLayoutParams(layoutParams);
    }

    // 开始播放动画
    @Override
    public void start() {
        // The animation itself begins in the next onLayout, where the travel distance can be
        // computed.
        running = true;
    }

    // 停止播放动画
    @Override
    public void stop() {
        running = false;
        handAnimator.cancel();
        // Reset so that a later start and layout launch the animation again with fresh distances.
        animationStarted.set(false);
    }

    // 视图布局变化，设置动画参数 & 启动动画
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        LayoutParams layoutParams = (LayoutParams) handView.getLayoutParams();
        // The hand is a square half the smaller side. In a 400x200 layout it is 100x100, with a
        // left margin of 200/4 + 20 = 70 when vertical or a top margin of 200/20 = 10 when
        // horizontal.
        layoutParams.width = layoutParams.height = Math.min(getWidth(), getHeight()) / 2;
        if (rotation == 90.0f) {
            layoutParams.setMargins(Math.min(getWidth(), getHeight()) / 4 + 20, 0 ,0 , 0);
        } else {
            layoutParams.setMargins(0, Math.min(getWidth(), getHeight()) / 20 ,0 , 0);
        }
        handView.setLayoutParams(layoutParams);

        // compareAndSet lets only the first layout after start launch the animation, even though
        // setting the layout params above can trigger further layouts.
        if (running && animationStarted.compareAndSet(false, true)) {
            if (rotation == 90.0f) {
                // Travel runs from the resting spot to the far edge. A 400-high layout with a
                // 100-high hand moves from 0 to -300, upward. A 400-wide layout moves from 0 to
                // 300, using the hand's height as its width since the hand is square.
                handAnimator.setFloatValues(0.0f, - getHeight() + handView.getHeight());
            } else {
                handAnimator.setFloatValues(0.0f, getWidth() - handView.getHeight());
            }

            // 启动动画
            handAnimator.start();
        }
    }
}
