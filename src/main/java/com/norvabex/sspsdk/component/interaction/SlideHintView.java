/*
 * Draws an animated swipe hint: a white dashed track, a colored fill that grows along it, and a
 * hand bitmap that slides along the track. The hint runs horizontally to the right when rotation
 * is 0 and upward otherwise. A repeating 1.5 s ValueAnimator supplies animatedValue and calls
 * postInvalidate, and onDraw renders everything from that value and the current size. start() only
 * marks the view active; the next onLayout starts the animator, once the size that sets its range
 * is known. stop() cancels the animator and lets a later layout start it again.
 */
package com.norvabex.sspsdk.component.interaction;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.norvabex.sspsdk.R;

import java.util.concurrent.atomic.AtomicBoolean;

public class SlideHintView extends View implements Playable {
    private float rotation = 0.0f;
    private ValueAnimator animator;  // 动画
    private boolean active = false;
    /**
     * Stops the animator from being started on every layout; compareAndSet lets exactly one layout
     * after start() begin it.
     */
    private final AtomicBoolean animationStarted = new AtomicBoolean(false);
    private int animatedValue = 0; // 动画的当前值
    private PorterDuffXfermode xfermode;  // 混合模式
    private Paint paint; // 画笔
    private DashPathEffect dashEffect;  //虚线样式
    /**
     * The angle each chevron stroke makes with the track.
     */
    private static final double HAND_ANGLE = Math.toRadians(30); // 箭头线的角度
    private Matrix matrix; // 手的matrix
    private Bitmap handBitmap;  // 手的bitmap

    public SlideHintView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, null, defStyleAttr);
        readAttributes(context, null);
        initDrawing();
    }

    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.qy_slide_view);
        try {
            rotation = array.getFloat(R.styleable.qy_slide_view_qy_rotation, 0.0f);
        } finally {
            array.recycle();
        }
    }

    private void initDrawing() {
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL);
        // A wide stroke for the chevrons, the dashes and the vertical progress line; the fill
        // rectangle does not use it.
        paint.setStrokeWidth(20);
        paint.setAntiAlias(true);
        matrix = new Matrix();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        dashEffect = new DashPathEffect(new float[]{32, 15}, 0);
        handBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qy_click_hand);
        // onLayout replaces this range with one derived from the view size before it starts the
        // animator.
        animator = ValueAnimator.ofInt(0, 100);
        animator.setDuration(1500);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedValue = (int) animation.getAnimatedValue();
                postInvalidate();
            }
        });
    }

    /**
     * Overrides View.setRotation without calling super, so the view itself is not rotated. The
     * value only chooses between the horizontal and vertical drawing modes, and is read on the
     * next layout and draw.
     */
    @Override
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public void start() {
        active = true;
    }

    @Override
    public void stop() {
        active = false;
        animator.cancel();
        animationStarted.set(false);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Horizontal: the hand travels from 0 to width-10, for example 390 px on a 400 px view.
        // Vertical: it travels from 0 to height + width/5, so the hand ends a fifth of the width
        // above the top edge.
        if (active && animationStarted.compareAndSet(false, true)) {
            if (rotation == 0) {
                animator.setIntValues(0, getWidth() - 10);
            } else {
                animator.setIntValues(0, getHeight() + getWidth() / 5);
            }
            animator.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int originalWidth = handBitmap.getWidth();
        int originalHeight = handBitmap.getHeight();
        int newWidth = getWidth() - 10;
        // Scales the hand to fit width-10 by height while keeping its aspect ratio. For example, a
        // 100×150 bitmap in a 410×120 view gives ratios of 4.0 and 0.8, so it is scaled by 0.8.
        float widthRatio = (float) newWidth / originalWidth;
        float heightRatio = (float) getHeight() / originalHeight;
        float scaleFactor = Math.min(widthRatio, heightRatio);
        float dashlength = 50;
        matrix.reset();
        matrix.postScale(scaleFactor, scaleFactor);

        // An offscreen layer means SRC_ATOP below colors only the pixels already drawn into it,
        // the track and chevrons, and not the whole window.
        int layer = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

        // 画线
        if (rotation == 0) {
            int pairOffsetY = getHeight() / 5;

            // Top chevron
            paint.setColor(Color.WHITE);
            // The two chevron strokes meet at the right end of the track. With dashlength 50 and
            // 30°, they start 43.3 px to the left and 25 px above or below the track, and end 4.5
            // px across it so their ends overlap.
            canvas.drawLine(
                newWidth - (float) (dashlength * Math.cos(HAND_ANGLE)),
                pairOffsetY - (float) (dashlength * Math.sin(HAND_ANGLE)),
                newWidth,
                pairOffsetY + 4.5f,
                paint
            );
            // Bottom chevron
            canvas.drawLine(
                newWidth - (float) (dashlength * Math.cos(HAND_ANGLE)),
                pairOffsetY + (float) (dashlength * Math.sin(HAND_ANGLE)),
                newWidth,
                pairOffsetY - 4.5f,
                paint
            );
            paint.setPathEffect(dashEffect);
            canvas.drawLine(0, pairOffsetY, newWidth, pairOffsetY, paint);
            paint.setPathEffect(null);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.qy_trueview_dw_btn_color));
            paint.setXfermode(xfermode);
            // With SRC_ATOP, the rectangle from x 0 to animatedValue recolors only the track and
            // chevrons already drawn, so the colored part grows with the hand.
            canvas.drawRect(0, 0, animatedValue, pairOffsetY + dashlength, paint);
            paint.setXfermode(null);

            // The hand's left edge follows animatedValue, and the hand stays centered vertically.
            matrix.postTranslate(animatedValue, getHeight() / 2.0f - scaleFactor * originalHeight / 2);
            canvas.drawBitmap(handBitmap, matrix, null);
        } else {
            int sx = newWidth / 10;
            int sy = newWidth / 5;

            paint.setColor(Color.WHITE);
            paint.setPathEffect(dashEffect);
            canvas.drawLine(sx, getHeight(), sx, 0, paint);
            paint.setPathEffect(null);
            paint.setColor(ContextCompat.getColor(getContext(), R.color.qy_trueview_dw_btn_color));
            // The colored segment grows up from the bottom and ends at height - animatedValue +
            // sy, which is (width-10)/5 below the hand's top.
            canvas.drawLine(sx, getHeight(), sx, getHeight() - animatedValue + sy, paint);

            matrix.postTranslate(newWidth / 2.0F - scaleFactor * originalWidth / 2, getHeight() - animatedValue);
            canvas.drawBitmap(handBitmap, matrix, null);
        }
        canvas.restoreToCount(layer);
    }
}
