/*
 * Shows a countdown line built from a template whose placeholders are filled for each playback
 * position, followed by a gift icon and, once the close time is reached, a tappable close label.
 * setContent must run first to load the template and timings; it renders position 0, and the
 * caller then feeds positions to updateCountdown. showClosed switches to a final closing text and
 * freezes the view, because updateCountdown returns early once closed is set. Both renderings
 * share one lazily created CloseSpan, which forwards taps to the listener.
 */
package com.norvabex.sspsdk.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.util.ViewUtils;

/**
 * Text view showing the countdown and the close action.
 */
class CountdownTextView extends AppCompatTextView {
    interface CountdownListener {
    }

    // template string for countdown, default as "%wd%rc"
    private String text = "%wd%rc";
    // content replaces "%rc", default as "可领取奖励"
    private String rewardText = "可领取奖励";
    // whether the template contains "%cd"
    private boolean hasCountdown = false;
    // whether the template contains "%wd"
    private boolean hasWaitTimer = true;
    // texts shown once closed
    private String prefixText;
    private String suffixText;

    // seconds during which "%cd" shows the remaining time
    private int countdownTarget = -1;
    // seconds during which "%wd" shows the remaining time
    private int waitTarget = -1;
    // seconds after which the close action is shown
    private int closeTime = Integer.MAX_VALUE;
    private boolean closed = false;
    private final ImageSpan giftSpan;
    private ClickableSpan closeSpan;
    CountdownListener listener;

    public CountdownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, null, defStyleAttr);
        Drawable drawable = getContext().getResources().getDrawable(R.drawable.qy_gift_for_countdown);
        drawable.setBounds(0, 0,
                ViewUtils.dpToPx(getContext(), 16.0f), ViewUtils.dpToPx(getContext(), 16.0f));
        giftSpan = new ImageSpan(drawable);
        // A transparent highlight stops the clickable span from flashing a colored background when
        // tapped.
        setHighlightColor(getResources().getColor(android.R.color.transparent));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.qy_trueview_countdown_color));
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.qy_text_corners_bg));
    }


    void setContent(String text, String rewardText, String prefixText, String suffixText, int closeTime, int countdownTarget, int waitTarget) {
        // An empty template keeps the previous one and its placeholder flags. The reward text is
        // substituted into the stored template, so a later call finds no '%rc' left to replace.
        if (!TextUtils.isEmpty(text)) {
            this.text = text;
            this.hasCountdown = text.contains("%cd");
            this.hasWaitTimer = this.text.contains("%wd");
        }
        if (!TextUtils.isEmpty(rewardText)) {
            this.rewardText = rewardText;
        }
        this.prefixText = prefixText;
        this.suffixText = suffixText;
        this.text = this.text.replace("%rc", this.rewardText);
        this.closeTime = closeTime;
        this.countdownTarget = countdownTarget;
        this.waitTarget = waitTarget;
        updateCountdown(0);
    }

    void updateCountdown(long positionMills) {
        if (closed) {
            return;
        }
        // Integer division truncates: 3500 ms is second 3, so a wait target of 5 shows '2秒后'. From
        // second 5 on, it shows '0秒后', while an expired '%cd' disappears.
        long position = positionMills / 1000;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String content = text;

        if (hasCountdown) {
            if (countdownTarget > position) {
                content = content.replace("%cd", countdownTarget - position + "秒后");
            } else {
                content = content.replace("%cd", "");
            }
        }

        if (hasWaitTimer) {
            if (waitTarget > position) {
                content = content.replace("%wd", waitTarget - position + "秒后");
            } else {
                content = content.replace("%wd", "0秒后");
            }
        }

        // The trailing space is a placeholder character that the gift image span covers.
        builder.append(content).append(" ");
        builder.setSpan(giftSpan, builder.length() - 1, builder.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (closeTime <= position) {
            builder.append("  |  关闭");
            ClickableSpan span;
            if ((span = closeSpan) == null) {
                span = closeSpan = new CloseSpan(this);
                // LinkMovementMethod is set only once, together with the span, so that taps reach
                // ClickableSpan.onClick.
                setMovementMethod(LinkMovementMethod.getInstance());
            }
            // The last two characters are '关闭', so only that label is clickable, not the
            // separator.
            builder.setSpan(span, builder.length() - 2, builder.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(builder);
    }

    void showClosed() {
        closed = true;
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(prefixText)) {
            builder.append(prefixText).append("  |  ");
        }
        if (!TextUtils.isEmpty(suffixText)) {
            builder.append(suffixText);
        } else {
            builder.append("关闭");
        }

        ClickableSpan span;
        if ((span = closeSpan) == null) {
            span = closeSpan = new CloseSpan(this);
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Here the span covers the whole text. For example, prefix 'A' with no suffix gives 'A  |
        // 关闭', all of it tappable.
        builder.setSpan(span, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(builder);
    }


    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }
}
