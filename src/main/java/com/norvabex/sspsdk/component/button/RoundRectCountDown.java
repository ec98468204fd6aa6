/*
 * Draws a rounded rectangle filled with a background colour and outlined by a border whose drawn
 * length follows a progress fraction, with the TextView text on top. onLayout computes the inset
 * rectangle, its path and the path's perimeter, which onDraw then uses to cut out a segment of the
 * border. setProgress stores the fraction and requests a redraw, so onLayout must run before any
 * border appears.
 */
package com.norvabex.sspsdk.component.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.norvabex.sspsdk.R;

public class RoundRectCountDown extends AppCompatTextView {
    //按钮圆角
    private float radius = 20;

    /**
     * Fraction of the border to draw, from 0 for none to 1 for the whole outline.
     */
    private float progress = 0f;

    //倒计时背景
    private int backgroundColor;

    //边框
    private int borderColor;
    private float borderWidth = 4;

    private final RectF rect = new RectF();
    private final Path pathEx = new Path();
    private final Path pathIn = new Path();

    private final PathMeasure pathMeasure = new PathMeasure();
    private float length = 0f;

    private final Paint paintEx = new Paint();
    private final Paint paintIn = new Paint();

    public RoundRectCountDown(Context context) {
        this(context, null);
    }

    public RoundRectCountDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Without attributes the colours stay 0, so both paints are transparent, and radius and
        // border width keep 20 and 4 pixels.
        if (attrs == null) {
            return;
        }
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.qy_round_count_down_view);
        try {
            backgroundColor = ta.getColor(R.styleable.qy_round_count_down_view_qy_background_color,
                    0xFFF5F5F5);
            borderColor = ta.getColor(R.styleable.qy_round_count_down_view_qy_border_color,
                    getResources().getColor(R.color.qy_text_color_white_70alpha));
            radius = ta.getDimensionPixelSize(R.styleable.qy_round_count_down_view_qy_radius, 20);
            borderWidth = ta.getDimensionPixelSize(
                    R.styleable.qy_round_count_down_view_qy_border_width, 4);
        } finally {
            ta.recycle();
        }
    }

    private void initPaints() {
        paintEx.setStyle(Paint.Style.STROKE);
        paintEx.setAntiAlias(true);
        paintEx.setStrokeWidth(borderWidth);
        paintEx.setStrokeCap(Paint.Cap.ROUND);
        paintEx.setColor(borderColor);

        paintIn.setStyle(Paint.Style.FILL);
        paintIn.setAntiAlias(true);
        paintIn.setColor(backgroundColor);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Inset by the border width on every side so that the stroke, which is centred on the
        // path, fits within the view.
        rect.set(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth);

        pathIn.reset();
        pathIn.addRoundRect(rect, radius, radius, Path.Direction.CW);

        pathMeasure.setPath(pathIn, true);
        // Perimeter of the closed rounded rectangle; it stays 0 until the first layout.
        this.length = pathMeasure.getLength();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(rect, radius, radius, paintIn);

        pathEx.reset();
        // The segment runs from length * (1 - progress) to the end. With a perimeter of 400 and
        // progress 0.25, it covers 300 to 400, a quarter of the border, and progress 0 gives an
        // empty segment.
        pathMeasure.getSegment(length * (1 - progress), length, pathEx, true);
        canvas.drawPath(pathEx, paintEx);
        // super.onDraw runs last so the text sits above the fill and the border.
        super.onDraw(canvas);
    }

    /**
     * 设置进度，1.0f为完整边框，0f：无边框
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

}
