/*
 * Draws a twist indicator: a track arc over the top of a circle with a filled arrowhead at each
 * end, plus a progress arc that starts at the top. The progress arc sweeps right for positive
 * progress and left for negative. onDraw recomputes all geometry from the current size. setColors
 * and setProgress only store values, and setProgress also invalidates the view.
 */
package com.norvabex.sspsdk.component.interaction;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

public class TwistProgressView extends View {
    private int trackColor = Color.WHITE;
    private int progressColor = Color.GRAY;
    private float progress;
    private Paint paint;
    private Path path;
    private RectF arcBounds;
    private PorterDuffXfermode xfermode;

    public TwistProgressView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        path = new Path();
        arcBounds = new RectF();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
    }

    public void setColors(int trackColor, int progressColor) {
        this.trackColor = trackColor;
        this.progressColor = progressColor;
    }

    private static final double COS_45_DEG = Math.cos(Math.toRadians(45.0));

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example for a 200×200 view: stroke 15, usable size 185, radius 92 and an arc box offset
        // of 8, so the outer edge of the stroke sits about half a pixel inside the view.
        int strokeWidth = (int) (Math.min(getWidth(), getHeight()) * 0.078);
        int usableWidth = getWidth() - strokeWidth;
        int usableHeight = getHeight() - strokeWidth;
        int radius = Math.min(usableWidth, usableHeight) / 2;

        // The layer lets the SRC_ATOP progress paint only over the track and arrows drawn into it.
        int layer = canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

        // Center the arc
        int arcLeft = (usableWidth - radius * 2 + strokeWidth) / 2;
        int arcTop = (usableHeight - radius * 2 + strokeWidth) / 2;

        // Offset of the arrow base corners from the arc end
        double s = strokeWidth * COS_45_DEG;
        // Offset of the arrow tip from the arc end
        double l = strokeWidth * Math.sqrt(3) * COS_45_DEG;

        // Draw arc from 224° sweeping 92°
        paint.setColor(trackColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        arcBounds.set(arcLeft, arcTop, arcLeft + radius * 2, arcTop + radius * 2);
        // Angles run clockwise from 3 o'clock, so the range 224..316 is centered on 270, the top.
        canvas.drawArc(arcBounds, 224, 92, false, paint);

        // Draw arrow at the upper-right end of the arc
        paint.setStyle(Paint.Style.FILL);
        // The arc ends lie at 315° and 225°, 45° on either side of the top. Each arrowhead is a
        // triangle whose base corners sit ±s across the stroke and whose tip lies l further along
        // the arc's direction, so the arrow extends the arc past its end.
        double startArrowCX = arcLeft + radius * (1 + COS_45_DEG);
        double startArrowCY = arcTop + radius * (1 - COS_45_DEG);
        path.reset();
        path.moveTo((float) (startArrowCX + s), (float) (startArrowCY - s));
        path.lineTo((float) (startArrowCX + l), (float) (startArrowCY + l));
        path.lineTo((float) (startArrowCX - s), (float) (startArrowCY + s));
        path.close();
        canvas.drawPath(path, paint);

        // Draw arrow at the upper-left end of the arc
        paint.setStyle(Paint.Style.FILL);
        double endArrowCX = arcLeft + radius * (1 - COS_45_DEG);
        double endArrowCY = arcTop + radius * (1 - COS_45_DEG);
        path.reset();
        path.moveTo((float) (endArrowCX - s), (float) (endArrowCY - s));
        path.lineTo((float) (endArrowCX - l), (float) (endArrowCY + l));
        path.lineTo((float) (endArrowCX + s), (float) (endArrowCY + s));
        path.close();
        canvas.drawPath(path, paint);

        // Draw progress starting from the top of the arc
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(progressColor);
        paint.setAntiAlias(true);
        paint.setXfermode(xfermode);
        // Twice the width makes the progress stroke fully cover the track, and the layer blending
        // keeps it inside the track's pixels.
        paint.setStrokeWidth(strokeWidth * 2);
        // A progress of 1 sweeps 50°, from 270 to 320, just past the 316° end of the track;
        // QyTwistView passes the accumulated angle divided by the trigger angle.
        canvas.drawArc(arcBounds, 270, 50 * progress, false, paint);
        paint.setXfermode(null);

        canvas.restoreToCount(layer);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }
}
