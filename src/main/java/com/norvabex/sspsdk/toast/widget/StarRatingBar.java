package com.norvabex.sspsdk.toast.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * Rating bar that draws its stars at a given pixel size, spread evenly over its width. The filled
 * part takes the progress tint; the rest is grey.
 */
public class StarRatingBar extends RatingBar {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private int starSize = 0;

    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStarSize(int px) {
        starSize = px;
        star.reset();
        float c = px / 2f;
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float r = i % 2 == 0 ? c : c * 0.45f;
            float x = c + (float) (r * Math.cos(angle));
            float y = c + (float) (r * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (starSize <= 0) {
            super.onDraw(canvas);
            return;
        }
        int count = getNumStars();
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        float top = (getHeight() - starSize) / 2f;
        ColorStateList tint = getProgressTintList();
        int filledColor = tint != null ? tint.getColorForState(getDrawableState(), tint.getDefaultColor())
                : Color.YELLOW;
        float rating = getRating();
        for (int i = 0; i < count; i++) {
            canvas.save();
            canvas.translate(getPaddingLeft() + slot * i + (slot - starSize) / 2f, top);
            paint.setColor(Color.LTGRAY);
            canvas.drawPath(star, paint);
            float fill = Math.max(0f, Math.min(1f, rating - i));
            if (fill > 0f) {
                canvas.clipRect(0, 0, starSize * fill, starSize);
                paint.setColor(filledColor);
                canvas.drawPath(star, paint);
            }
            canvas.restore();
        }
    }
}
