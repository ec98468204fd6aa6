/*
 * Draws a download button whose background, progress bar and centred label all follow an integer
 * state set through setState. setState and setProgress update the label string, and for states 0,
 * 1, 5 and 7 setState also rebuilds a state-list background drawable. onDraw then paints a rounded
 * background with a cover bar whose width follows progress, and draws the label over it. Text
 * passed through setText is discarded, so the drawn label comes only from the state, from
 * setDefaultText or from the field's starting value. Attaching to or detaching from a window
 * forwards the view to the registered callback, which is cast to DownloadButtonPresenter.
 */
package com.norvabex.sspsdk.component.button;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.click.dispatch.DownloadButtonPresenter;
import com.norvabex.sspsdk.util.ViewUtils;

/**
 * 按钮封装：
 * - 支持背景，切分背景，按压背景色。
 */
public class DownloadButtonView extends AppCompatTextView {
    /**
     * Shared by the background, the cover bar and the state-0 fill; drawProgress resets its
     * xfermode and shader after each use so later fills start plain.
     */
    private Paint fillPaint;
    private Paint textPaint;
    private Paint strokePaint;

    private String defaultText = "立即下载";
    /**
     * Label that onDraw actually draws, replaced by updateStateText and setDefaultText; onDraw
     * falls back to the starting string when it is null.
     */
    private CharSequence text = "立即下载";

    /**
     * 背景
     */
    private int backgroundColor;
    /**
     * 切分背景
     */
    private int coverColor;
    /**
     * 按压背景
     */
    private int pressedColor;
    /**
     * 弧度
     */
    private int radius;
    /**
     * 描边宽度
     */
    private int strokeWidth;

    /**
     * 进度
     */
    private int maxProgress = 100;
    private int minProgress = 0;
    /**
     * Held within minProgress..maxProgress by setProgress; in state 1 it also feeds the percentage
     * shown in the label.
     */
    private int progress;

    /**
     * 颜色渐变色
     */
    private int[] gradientColors;
    private int gradientAngle;

    /**
     * 文字遮罩模式绘制
     */
    private boolean textCoverEnabled = false;

    /**
     * SRC_IN keeps only the part of the cover rectangle that lies over text pixels already drawn
     * inside the saved layer.
     */
    private final PorterDuffXfermode TEXT_XFERMODE =
            new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    /*
     窗口挂载回调
      */
    private AttachCallback listener;

    /**
     * 状态信息
     */
    private int state = 0;
    /**
     * Read only in state 1; getTextColorForState clears it for any other state.
     */
    private Integer cachedTextColor;
    private int defaultTextColor;
    private int textCoverColor;
    /**
     * State last passed to updateBackground, compared there so the drawable is rebuilt only on a
     * change unless forced.
     */
    private int lastState = 0;

    /**
     * 按钮字符
     */
    private String label;

    public DownloadButtonView(Context context) {
        this(context, null);
    }

    public DownloadButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read first; initPaints then resets progress and the pressed colour and
     * creates the paints that onDraw uses.
     */
    public DownloadButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initPaints();
    }

    private void initPaints() {
        maxProgress = 100;
        minProgress = 0;
        progress = 0;
        // ARGB value with alpha 0x1A over black, used as the ripple or pressed colour in
        // updateBackground.
        pressedColor = 0x1A000000;

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getTextSize());

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        // Gives the whole view a software layer, with textPaint as the layer paint, so the
        // PorterDuff modes in onDraw and drawProgress composite in a software bitmap.
        setLayerType(LAYER_TYPE_SOFTWARE, textPaint);
        invalidate();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Colours and radius fall back to the literal defaults when an attribute is absent; the
        // radius default is 15dp converted to pixels.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.qy_download_button_view);
        try {
            backgroundColor = ta.getColor(
                    R.styleable.qy_download_button_view_qy_background_color, 0xFFF5F5F5);
            coverColor = ta.getColor(
                    R.styleable.qy_download_button_view_qy_background_cover_color, 0xFF23D41E);
            textCoverColor = ta.getColor(
                    R.styleable.qy_download_button_view_qy_text_cover_color, 0xFFFFFFFF);
            defaultTextColor = ta.getColor(
                    R.styleable.qy_download_button_view_qy_default_text_color, 0xFF000000);
            radius = ta.getDimensionPixelSize(
                    R.styleable.qy_download_button_view_qy_radius, ViewUtils.dpToPx(context, 15.0F));
        } finally {
            // Recycled in finally so the TypedArray is released even if a lookup throws.
            ta.recycle();
        }
    }

    private void updateStateText(int state) {
        String text;
        // Only states 1, 2, 5, 6 and 7 have their own text, and any other value uses defaultText.
        // For example, state 1 with progress 42 gives 已下载 42%, while progress 0 gives 下载中.
        switch (state) {
            case 1:
                if (progress == 0) {
                    text = "下载中";
                } else {
                    text = "已下载 " + progress + "%";
                }
                break;
            case 2:
                text = "继续下载";
                break;
            case 5:
                text = "立即安装";
                break;
            case 7:
                text = "打开应用";
                break;
            case 6:
                text = "重新下载";
                break;
            default:
                text = defaultText;
                break;
        }
        this.text = text;
    }

    private void updateBackground(int state, boolean force) {
        // Skips the rebuild when the state is unchanged and not forced, and for every state other
        // than 0, 1, 5 and 7, which keep the previous drawable; lastState is still recorded in
        // both cases.
        if ((lastState == state && !force)
                || !(state == 0 || state == 1
                || state == 5
                || state == 7)) {
            lastState = state;
            return;
        }
        int pressedBgColor = pressedColor;
        int bgColor = coverColor;
        int[] cColors = gradientColors;
        int cAngle = gradientAngle;

        // The base drawable uses the cover colour, and is replaced by the gradient when at least
        // two gradient colours are set.
        GradientDrawable bg = createBackground(bgColor);
        if (cColors != null && cColors.length >= 2) {
            bg.setOrientation(toOrientation(cAngle));
            bg.setColors(cColors);
        }
        // strokeWidth starts at 0, so this branch runs by default and sets a zero-width stroke
        // with colour 0.
        if (strokeWidth >= 0) {
            bg.setStroke(strokeWidth, 0);
        }
        Drawable pressedBg;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            pressedBg = createBackground(pressedBgColor);
        } else {
            // On Lollipop and later the ripple uses pressedColor with bg as its content, so the
            // pressed look keeps the same shape and fill.
            pressedBg = new RippleDrawable(ColorStateList.valueOf(pressedBgColor), bg, null);
        }

        // A StateListDrawable picks the first entry whose states all match. The focused, pressed
        // and hovered entries must therefore come before the plain enabled one, and the
        // empty-state entry catches disabled views last.
        StateListDrawable listDrawable = new StateListDrawable();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listDrawable.addState(
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
                    pressedBg);
            listDrawable.addState(
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                    pressedBg);
            listDrawable.addState(
                    new int[]{android.R.attr.state_enabled, android.R.attr.state_hovered},
                    pressedBg);
        }
        listDrawable.addState(
                new int[]{android.R.attr.state_enabled}, bg);
        listDrawable.addState(
                new int[]{},  bg);
        setBackgroundDrawable(listDrawable);

        lastState = state;
    }

    /**
     * 创建矩形样式的背景
     */
    private GradientDrawable createBackground(Integer bgColor) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        if (radius != 0) {
            bg.setCornerRadius(radius);
        }
        // Colour 0 leaves the drawable unfilled instead of setting a transparent fill; null is
        // also accepted because the parameter is boxed.
        if (bgColor != null && bgColor != 0) {
            bg.setColor(bgColor);
        }
        return bg;
    }

    /**
     * 渐变角度转换为GradientDrawable.Orientation，可选项：
     * 0°，45°，90°，135°，180°，225°，270°，315°
     */
    private GradientDrawable.Orientation toOrientation(int angle) {
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        // Angles are taken modulo 360, so 405 maps to 45 and BL_TR. Any value that is not one of
        // the listed multiples of 45, including negatives such as -90, keeps LEFT_RIGHT.
        switch (angle % 360) {
            case 0:
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                break;
            case 45:
                orientation = GradientDrawable.Orientation.BL_TR;
                break;
            case 90:
                orientation = GradientDrawable.Orientation.BOTTOM_TOP;
                break;
            case 135:
                orientation = GradientDrawable.Orientation.BR_TL;
                break;
            case 180:
                orientation = GradientDrawable.Orientation.RIGHT_LEFT;
                break;
            case 225:
                orientation = GradientDrawable.Orientation.TR_BL;
                break;
            case 270:
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                break;
            case 315:
                orientation = GradientDrawable.Orientation.TL_BR;
                break;
            default:
                break;
        }
        return orientation;
    }

    /**
     * 绘制进度条
     */
    private void drawProgress(Canvas canvas, RectF rect, float progress) {
        // 进度
        float per = progress / (maxProgress + 0.0f);
        // 背景展现
        fillPaint.setColor(backgroundColor);
        // Save and restore bracket the background, stroke and cover bar; the paint is reset by
        // hand afterwards because its xfermode and shader are not part of the canvas state.
        canvas.save();
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
        // 描边
        if (strokeWidth > 0) {
            // Half the stroke width is inset on each side so that the stroke, which is centred on
            // the path, stays inside rect; a width of 6 shrinks the rect by 3 on each edge.
            int space = strokeWidth / 2;
            RectF strokeRect =
                    new RectF(
                            rect.left + space,
                            rect.top + space,
                            rect.right - space,
                            rect.bottom - space);
            strokePaint.setColor(Color.TRANSPARENT);
            canvas.drawRoundRect(strokeRect, radius, radius, strokePaint);
        }
        // 色块
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
        // SRC_ATOP paints the bar only where pixels already exist, so the rounded background just
        // drawn clips the bar to its rounded corners.
        fillPaint.setXfermode(porterDuffXfermode);
        // Bar width scales rect.right, which works because onDraw always passes a rect starting at
        // 0. With width 300 and progress 40 of 100, per is 0.4 and the bar ends at 120.
        float right = rect.right * per;
        int[] cColors = gradientColors;
        int cAngle = gradientAngle;
        if (cColors != null && cColors.length >= 2) {
            setGradientShader(fillPaint, rect, cColors, cAngle);
        } else {
            fillPaint.setColor(coverColor);
        }
        canvas.drawRect(rect.left, rect.top, right, rect.bottom, fillPaint);
        canvas.restore();
        // reset
        fillPaint.setXfermode(null);
        fillPaint.setShader(null);
    }

    private void setGradientShader(Paint paint, RectF rect, int[] colors, int angle) {
        float x0, y0;
        float x1, y1;

        // The switch picks the gradient line's start and end points from the angle modulo 360; 315
        // and any unmatched value fall into the default top-left to bottom-right diagonal.
        switch (angle % 360) {
            case 0: {
                // left -> right
                x0 = rect.left;
                y0 = rect.top;
                x1 = rect.right;
                y1 = y0;
                break;
            }
            case 45: {
                // bottom left -> top right
                x0 = rect.left;
                y0 = rect.bottom;
                x1 = rect.right;
                y1 = rect.top;
                break;
            }
            case 90: {
                // bottom -> top
                x0 = rect.left;
                y0 = rect.bottom;
                x1 = rect.left;
                y1 = rect.top;
                break;
            }
            case 135: {
                // bottom right -> top left
                x0 = rect.right;
                y0 = rect.bottom;
                x1 = rect.left;
                y1 = rect.top;
                break;
            }
            case 180: {
                // right -> left
                x0 = rect.right;
                y0 = rect.top;
                x1 = rect.left;
                y1 = y0;
                break;
            }
            case 225: {
                // top right -> bottom left
                x0 = rect.right;
                y0 = rect.top;
                x1 = rect.left;
                y1 = rect.bottom;
                break;
            }
            case 270: {
                // top -> bottom
                x0 = rect.left;
                y0 = rect.top;
                x1 = rect.left;
                y1 = rect.bottom;
                break;
            }
            default: {
                // top left -> bottom right
                x0 = rect.left;
                y0 = rect.top;
                x1 = rect.right;
                y1 = rect.bottom;
                break;
            }
        }
        // Null positions spread the colours evenly along the line, and CLAMP repeats the edge
        // colours beyond its ends.
        paint.setShader(new LinearGradient(x0, y0, x1, y1, colors, null, Shader.TileMode.CLAMP));
    }

    /**
     * Returns cachedTextColor in state 1 when it is set, otherwise defaultTextColor; any other
     * state also clears the cache.
     */
    private Integer getTextColorForState(int state) {
        if (state == 1) {
            if (cachedTextColor != null) {
                return cachedTextColor;
            }
            return defaultTextColor;
        } else {
            cachedTextColor = null;
            return defaultTextColor;
        }
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Keeps textPaint in step with the TextView size, since onDraw draws the label with
        // textPaint and not through the TextView's own text.
        textPaint.setTextSize(getTextSize());
    }

    public int getState() {
        return state;
    }

    public void setListener(AttachCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The callback must be a DownloadButtonPresenter, because it is cast before attach; a
        // callback of another type throws ClassCastException.
        if (listener != null) {
            ((DownloadButtonPresenter) listener).attach(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (listener != null) {
            ((DownloadButtonPresenter) listener).detach(this);
        }
    }

    public void setState(int state) {
        // Text is updated before the background, and the field is stored last; updateBackground
        // compares against lastState, not this field.
        if (this.state != state) {
            updateStateText(state);
            updateBackground(state, false);
            this.state = state;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped, and the method returns without updating the text or
        // calling invalidate. With the range 0 to 100, a call with 150 stores 100 and changes
        // nothing on screen until the next redraw.
        if (progress < minProgress || progress > maxProgress) {
            if (progress < minProgress) {
                this.progress = minProgress;
            } else if (progress > maxProgress) {
                this.progress = maxProgress;
            }
            return;
        }
        this.progress = progress;
        // Only state 1 shows the percentage, so other states keep their text.
        if (this.state == 1) {
            updateStateText(state);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rect spans the measured size from the origin, which drawProgress relies on when it
        // scales rect.right.
        RectF rect = new RectF();
        rect.left = 0;
        rect.top = 0;
        rect.right = (float) getMeasuredWidth();
        rect.bottom = (float) getMeasuredHeight();

        // 状态信息覆盖
        switch (state) {
            case 1:
                drawProgress(canvas, rect, progress);
                break;
            case 0:
                // State 0 paints a transparent rounded rectangle, leaving the background drawable
                // visible.
                fillPaint.setColor(Color.TRANSPARENT);
                fillPaint.setShader(null);
                canvas.drawRoundRect(rect, radius, radius, fillPaint);
                break;
            case 5:
            case 7:
                // States 5 and 7 draw the bar full by passing 100, which equals maxProgress.
                drawProgress(canvas, rect, 100.0f);
                break;
            default:
        }

        // text baseline Y
        final float textBaseY = (canvas.getHeight()
                - textPaint.descent() - textPaint.ascent()) / 2;
        // 覆盖文字
        if (this.text == null) {
            this.text = "立即下载";
        }
        // The baseline formula centres the text box vertically. With canvas height 100, ascent -30
        // and descent 8, it gives (100 - 8 + 30) / 2 = 61, and the x position (width - textWidth)
        // / 2 centres the text horizontally.
        float textWidth = textPaint.measureText(this.text.toString());
        switch (state) {
            // States 0, 1, 5 and 7 draw the label in a single colour over the background.
            case 0:
            case 1:
            case 5:
            case 7:
                textPaint.setShader(null);
                textPaint.setColor(getTextColorForState(state));
                canvas.drawText(this.text.toString(), (getMeasuredWidth() - textWidth) / 2,
                        textBaseY, textPaint);
                break;
            default:
                // With textCoverEnabled, the label is drawn into a separate layer. A rectangle as
                // wide as the progress fraction is then painted with SRC_IN, so the left part of
                // the glyphs takes textCoverColor and the rest keeps the normal colour. At width
                // 200 and progress 50, the first 100 pixels are recoloured.
                if (textCoverEnabled) {
                    float per = (getMeasuredWidth()) * progress / (maxProgress + 0.0f);
                    RectF clip = new RectF();
                    clip.left = 0;
                    clip.top = 0;
                    clip.right = per;
                    clip.bottom = getMeasuredHeight();
                    int layerId = canvas.saveLayer(0, 0, getMeasuredWidth(), getMeasuredHeight(),
                            textPaint, Canvas.ALL_SAVE_FLAG);
                    textPaint.setShader(null);
                    textPaint.setColor(getTextColorForState(state));
                    canvas.drawText(this.text.toString(), (getMeasuredWidth() - textWidth) / 2,
                            textBaseY, textPaint);
                    textPaint.setXfermode(TEXT_XFERMODE);
                    textPaint.setColor(textCoverColor);
                    canvas.drawRect(clip, textPaint);
                    textPaint.setXfermode(null);
                    // Restoring to layerId composites the layer back onto the canvas; the xfermode
                    // was cleared just before so later text draws normally.
                    canvas.restoreToCount(layerId);
                    // Leaves textPaint holding the normal colour instead of the cover colour.
                    textPaint.setColor(getTextColorForState(state));
                } else {
                    textPaint.setShader(null);
                    textPaint.setColor(getTextColorForState(state));
                    canvas.drawText(this.text.toString(), (getMeasuredWidth() - textWidth) / 2,
                            textBaseY, textPaint);
                }
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        // Only a change triggers a rebuild. drawProgress uses the new colour as the fill under the
        // cover bar, while the rebuilt drawable itself uses coverColor.
        if (backgroundColor != this.backgroundColor) {
            this.backgroundColor = backgroundColor;
            updateBackground(state, true);
        }
    }

    public void setBackgroundCoverColor(int cover) {
        // A solid cover colour clears any gradient, so the call rebuilds even when the colour is
        // unchanged but a gradient was set.
        if (this.gradientColors != null || cover != this.coverColor) {
            this.gradientColors = null;
            this.gradientAngle = 0;
            this.coverColor = cover;
            updateBackground(state, true);
        }
    }

    public void setStrokeWidth(int strokeWidth) {
        // The new width reaches the background drawable only at the next updateBackground rebuild.
        this.strokeWidth = strokeWidth;
        strokePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void setTextColor(int textColor) {
        super.setTextColor(textColor);
        // onDraw colours the label from defaultTextColor, so this field, not the TextView colour,
        // decides what is seen.
        this.defaultTextColor = textColor;
    }

    public void setTextCoverColor(int color) {
        // Read only in onDraw's cover layer, when textCoverEnabled is set.
        textCoverColor = color;
    }

    public void setRadius(int radius) {
        if (this.radius != radius) {
            this.radius = radius;
            updateBackground(state, true);
        }
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /*
     此按钮不支持直接设置text
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Any text is replaced with an empty string so the TextView draws nothing itself; the
        // visible label is the text field drawn in onDraw.
        super.setText("", type);
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
        // Also replaces the current label at once; the next state change overwrites it unless that
        // state falls back to the default text.
        this.text = defaultText;
    }

    /**
     * 窗口挂载回调
     */
    public interface AttachCallback {
    }
}
