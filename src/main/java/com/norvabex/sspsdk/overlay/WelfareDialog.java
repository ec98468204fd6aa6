/*
 * Shows a full-screen gift overlay for an ad, styled from the optional giftReward object in the
 * ad's UI config. The constructor builds the whole view tree and requests the title and gift
 * images, each reporting to loadListener, which counts down loadLatch. show hands this instance to
 * a LatchWaiter on the network thread pool. showDialog creates, shows and animates the dialog.
 * When the entrance animation ends, ScaleAnimEndListener starts the countdown, which rewrites the
 * subtitle and dismisses the dialog. pause, resume and destroy act on that countdown once it
 * exists.
 */
package com.norvabex.sspsdk.overlay;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.click.dispatch.CountdownTimer;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class WelfareDialog implements Overlay {

    private final Context context;

    final AdItem adInfo;

    // 事件监听器
    Overlay.OverlayListener callback;

    // 父容器
    final ViewGroup container;

    // 内容区域
    private View contentView;

    // 显示dialog相关
    private ConstraintLayout rootLayout;
    /**
     * Set by showDialog; stays null until then, which destroy checks.
     */
    AlertDialog dialog;

    /**
     * Rewritten by the countdown on every tick.
     */
    TextView subTitleView;

    /**
     * This and the other defaults below are used when giftReward lacks the matching key.
     */
    private String titleImageUrl = "https://cdn.example/images/red_pocket_title.png";

    /**
     * %dcd marks where the remaining seconds followed by s后 are inserted, both at build time and
     * on every countdown tick; a template without it is shown unchanged.
     */
    String descriptionTemplate = "点击屏幕领取福利，%dcd过期";

    /**
     * Opaque white in ARGB, kept unless giftReward supplies a parseable descColor.
     */
    private int descColor = 0xFFFFFFFF;

    private String giftImageUrl = "https://cdn.example/images/red_pocket.png";

    /**
     * Countdown length in seconds; 10 gives a 10000 ms timer.
     */
    int durationSeconds = 10;

    /**
     * Null until the entrance animation ends, so resume, pause and destroy skip it before that.
     */
    CountdownTimer countDownTimer;

    // 请求素材地址未完成计数器
    final CountDownLatch loadLatch = new CountDownLatch(2);

    // 图片加载完成监听器
    private final Callback<Integer> loadListener = new Callback() {
        @Override
        public void onResult(Object params) {
            // Only a result of 1 counts down; null or any other value leaves the latch as it is.
            Integer event = (Integer) params;
            if (event != null && event == 1) {
                // 通知计数器
                loadLatch.countDown();
            }
        }
    };

    public WelfareDialog(Context context, ViewGroup container, AdItem adInfo) {
        this.context = context;
        this.adInfo = adInfo;
        this.container = container;
        // The view tree is built here, so both image loads are requested before show is called.
        buildLayout();
    }

    /**
     * 初始化对话内容
     */
    private void buildLayout() {
        // A missing ad, UI config or giftReward object leaves every default in place.
        if (adInfo != null) {
            JSONObject uiConfig = adInfo.getUiConfig();
            if (uiConfig != null) {
                JSONObject giftReward = uiConfig.optJSONObject("giftReward");
                if (giftReward != null) {
                    // The try catches the IllegalArgumentException that Color.parseColor throws
                    // for an unrecognised colour. Fields read before it keep their new values, and
                    // duration keeps its default.
                    try {
                        // 标题栏（图片）
                        titleImageUrl = giftReward.optString("titleImageUrl", titleImageUrl);

                        descriptionTemplate = giftReward.optString("description", descriptionTemplate);
                        giftImageUrl = giftReward.optString("giftImageUrl", giftImageUrl);

                        // A missing key yields an empty string from optString, which keeps the
                        // default colour.
                        String colorStr = giftReward.optString("descColor");
                        if (!TextUtils.isEmpty(colorStr)) {
                            descColor = Color.parseColor(colorStr);
                        }

                        // optInt falls back to the current value, 10 by default, when the key is
                        // absent or not numeric.
                        durationSeconds = giftReward.optInt("duration", durationSeconds);

                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        // 是否横屏
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The orientation read above only changes margins and the logo height.
        ConstraintLayout dialogLayout = new ConstraintLayout(context);
        rootLayout = dialogLayout;

        // 中间内容
        LinearLayout contentMainLayout = new LinearLayout(context);
        contentView = contentMainLayout;
        contentMainLayout.setOrientation(LinearLayout.VERTICAL);
        contentMainLayout.setId(R.id.qy_trueview_welfare_main);

        // 添加标题栏
        QYNiceImageView titleView = new QYNiceImageView(context);
        // Both image views share loadListener, which is how each successful load reaches
        // loadLatch.
        titleView.setLoadCallback(loadListener);
        titleView.loadImage(titleImageUrl);
        titleView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        titleView.setId(R.id.qy_trueview_welfare_title);

        int titleViewHeight = ViewUtils.dpToPx(context, 48);
        contentMainLayout.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleViewHeight));

        // 描述
        TextView subTitleView = new TextView(context);
        this.subTitleView = subTitleView;
        // The first text shows the full duration, for example 点击屏幕领取福利，10s后过期 with the defaults.
        subTitleView.setText(descriptionTemplate.replace("%dcd", durationSeconds + "s后"));
        subTitleView.setTextColor(descColor);
        subTitleView.setGravity(Gravity.CENTER);
        subTitleView.setId(R.id.qy_trueview_welfare_sub_title);

        // The subtitle's height is fixed at 17 dp, not a minimum.
        int titleMinimumHeight = ViewUtils.dpToPx(context, 17);
        LinearLayout.LayoutParams subTitleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleMinimumHeight);
        if (!isLandscape) {
            subTitleLayoutParams.topMargin = ViewUtils.dpToPx(context, 12);
            subTitleLayoutParams.bottomMargin = ViewUtils.dpToPx(context, 6);
        } else {
            subTitleLayoutParams.topMargin = ViewUtils.dpToPx(context, 4);
        }
        contentMainLayout.addView(subTitleView, subTitleLayoutParams);

        // 添加logo
        QYNiceImageView logoView = new QYNiceImageView(context);
        logoView.setLoadCallback(loadListener);
        logoView.loadImage(giftImageUrl);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setId(R.id.qy_trueview_welfare_logo);

        // The logo is 200 dp tall in landscape and 265 dp in portrait, where the margins are also
        // larger.
        int logoViewHeight = ViewUtils.dpToPx(context, isLandscape ? 200 : 265);
        LinearLayout.LayoutParams logoViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, logoViewHeight);
        if (!isLandscape) {
            logoViewLayoutParams.topMargin = ViewUtils.dpToPx(context, 12);
            logoViewLayoutParams.bottomMargin = ViewUtils.dpToPx(context, 6);
        } else {
            logoViewLayoutParams.topMargin = ViewUtils.dpToPx(context, 4);
        }
        contentMainLayout.addView(logoView, logoViewLayoutParams);

        // 放置内容面板
        ConstraintLayout.LayoutParams rootLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The content panel and the close button constrain to each other between the parent's top
        // and bottom, forming a vertical chain; CHAIN_PACKED on its head keeps them together and
        // centred as a group.
        rootLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        rootLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        rootLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        rootLayoutParams.bottomToTop = R.id.qy_trueview_welfare_close;
        rootLayoutParams.verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED;
        if (!isLandscape) {
            rootLayoutParams.topMargin = ViewUtils.dpToPx(context, 28);
        }

        dialogLayout.addView(contentMainLayout, rootLayoutParams);

        // 添加关闭按钮
        ImageView closeView = new ImageView(context);
        closeView.setImageResource(R.drawable.qy_base_close_36_icon);
        closeView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeView.setId(R.id.qy_trueview_welfare_close);

        int closeViewHeight = ViewUtils.dpToPx(context, 34);
        // Full width and 34 dp tall; FIT_CENTER keeps the icon centred within that strip.
        ConstraintLayout.LayoutParams solderViewLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, closeViewHeight);
        solderViewLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        solderViewLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        solderViewLayoutParams.topToBottom = R.id.qy_trueview_welfare_main;
        solderViewLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        if (!isLandscape) {
            solderViewLayoutParams.topMargin = ViewUtils.dpToPx(context, 28);
        }
        dialogLayout.addView(closeView, solderViewLayoutParams);

        TextView adText = new TextView(context);
        adText.setText("以上为广告创意内容，请以广告详情页或第三方app中为准");
        // setTextSize without a unit uses sp.
        adText.setTextSize(5f);
        adText.setTextColor(0xFFFFFFFF);

        ConstraintLayout.LayoutParams adTextParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adTextParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        adTextParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        // Margins here are raw pixels, not dp: 30 from the left and 30 from the bottom.
        adTextParams.setMargins(30, 0, 0, 30);

        dialogLayout.addView(adText, adTextParams);
    }


    /**
     * 展示dialog
     */
    static void showDialog(WelfareDialog welfareDialog) {
        AlertDialog dialog = new AlertDialog.Builder(welfareDialog.context, 16973831)
                .setCancelable(false)
                .create();

        // Stored before any check, so destroy can dismiss it even if it is never shown.
        welfareDialog.dialog = dialog;

        Window window = dialog.getWindow();
        // Everything after this needs the window; with no window the dialog is created but never
        // shown.
        if (window != null) {
            // 去除内边距
            View decorView = window.getDecorView();
            decorView.setPadding(0, 0, 0, 0);
            window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 设置窗口半透明背景
            window.setBackgroundDrawableResource(R.color.qy_text_color_black_35alpha);
            // 设置全屏尺寸
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.setOnShowListener(new ExtAreaShowListener(welfareDialog));
            dialog.setOnDismissListener(new DismissListener(welfareDialog));

            dialog.setCanceledOnTouchOutside(false);

            // 校验Activity对象是否存活
            Activity activity = (Activity) welfareDialog.context;
            // context must be an Activity for the cast above; a finishing or destroyed one stops
            // here before show, with the listeners already attached.
            boolean isInvalidActivity = activity == null || activity.isFinishing() || activity.isDestroyed();
            if (isInvalidActivity) {
                return;
            }

            // 展示dialog内容
            dialog.show();
            // setContentView comes after show because showing creates the AlertDialog's own
            // content, which this call replaces with rootLayout.
            dialog.setContentView(welfareDialog.rootLayout);

            // 关闭按钮
            View closeTv = welfareDialog.rootLayout.findViewById(R.id.qy_trueview_welfare_close);
            // Found in rootLayout, where buildLayout added the close view under this id.
            closeTv.setOnClickListener(new CloseClickListener(welfareDialog));

            // 动画：放大旋转
            View view = welfareDialog.contentView;
            // Scales from nothing to full size over 1500 ms while spinning one turn over 1000 ms;
            // the set ends after the longer, 1500 ms.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 0f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0f, 1f);
            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);

            // 设置动画持续时间
            scaleX.setDuration(1500);
            scaleY.setDuration(1500);
            rotationAnimator.setDuration(1000);

            // 创建 AnimatorSet 来组合这三个动画
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(scaleX, scaleY, rotationAnimator);
            // The end listener is attached right after start; its onAnimationEnd starts the pulse
            // and the countdown.
            animatorSet.start();

            // 动画结束后
            animatorSet.addListener(new ScaleAnimEndListener(welfareDialog, view));

            // Only touches on the content panel reach this listener, not the dimmed area around
            // it.
            welfareDialog.contentView.setOnTouchListener(new RewardTouchListener(welfareDialog));
        }
    }

    @Override
    public void show() {
        // Runs off the main thread on the network pool; LatchWaiter receives this instance.
        ThreadPools.networkPool().execute(new LatchWaiter(this));
    }

    @Override
    public void resume() {
        if (countDownTimer != null) {
            // Does nothing until the countdown exists.
            countDownTimer.resume();
        }
    }

    @Override
    public void pause() {
        if (countDownTimer != null) {
            countDownTimer.pause();
        }
    }

    @Override
    public void destroy() {
        if (countDownTimer != null) {
            // The timer is paused, not cancelled; dismissing a showing dialog also fires the
            // DismissListener set in showDialog.
            countDownTimer.pause();
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void setListener(Overlay.OverlayListener callback) {
        this.callback = callback;
    }
}
