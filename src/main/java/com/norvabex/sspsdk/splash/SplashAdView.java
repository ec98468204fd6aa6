/*
 * Builds and runs a splash ad screen. bindData picks one of several inflated layouts by the
 * creative's interactiveStyle, may add a twist, shake or slide interaction layer, places a video
 * or image beneath everything and sets up the countdown close button. Touches on the registered
 * child views arrive in onTouch, which turns them into close or creative ClickBeans.
 * dispatchTouchEvent records the down coordinates first so onTouch can report them. Clicks,
 * image-load results and media states reach the host through a weakly held ClickListener, so
 * setListener must come before bindData for the cached-image state to be delivered.
 */
package com.norvabex.sspsdk.splash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.button.RoundRectCountDown;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.feedback2.ClickListener;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.StrategyConfig;
import com.norvabex.sspsdk.media.cache.AdVideoView;
import com.norvabex.sspsdk.media.cache.MediaCacheManager;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.ViewUtils;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Splash ad view: image or video background, an interactive layer and a
 * countdown close button.
 */
class SplashAdView extends ConstraintLayout implements View.OnTouchListener, 
        Callback<Integer> {

    /**
     * Chooses the countdown look in updateCountdown: 1 shows whole seconds, 2 shows the title plus
     * a progress fraction, and any other value shows the title only.
     */
    private int timerStyle;
    /**
     * 开屏广告显示时长
     */
    private int duration;
    /**
     * 交互组件类型：3 扭一扭，4 摇一摇，7 滑动
     */
    private int creativeType;
    /**
     * Creative JSON from the ad item, read for titles, sizes and flags. It is non-null once
     * bindData has run.
     */
    private JSONObject config;
    /**
     * Interaction template settings. When present, they pick a twist or shake layer ahead of
     * creativeType and supply the close-button hit value.
     */
    private StrategyConfig interactData;
    /**
     * Only looked up when clicks are enabled, so otherwise it stays null and updateCountdown does
     * nothing.
     */
    private RoundRectCountDown closeButton;
    private AdVideoView mediaView;
    /**
     * Mirrors the control flag from bindData. Only when it is true is the close button wired and
     * treated as a close target in onTouch.
     */
    private boolean clickable = true;
    /**
     * Selects the layout in bindData. Styles 1 and 2 also make every touched registered view count
     * as a creative click in onTouch.
     */
    private int interactiveStyle = 1;
    /**
     * A value of 1 makes every registered view count as a creative click, whatever the style.
     */
    private int clickArea = 0;
    /**
     * Held weakly so this view does not keep the host listener alive. Every notify path checks
     * both the reference and its target for null.
     */
    private WeakReference<ClickListener> listenerRef;
    /**
     * Time of the last accepted touch-down. Taps within 500 ms of it are ignored.
     */
    private volatile long lastClickTime = 0;
    /**
     * Hit value passed to CommonUtils.isInsideShrunkArea. At 100 or above the check is skipped and
     * any tap on the close button closes the ad.
     */
    private int clickRadius = 100;
    /**
     * Set by any reported click. Once it is true, any tap on the close button closes the ad.
     */
    private boolean clicked = false;
    /**
     * -999 means no touch-down has been seen yet. dispatchTouchEvent overwrites these four fields
     * with the latest down position, both local and raw.
     */
    private float downX = -999f;
    private float downY = -999f;
    private float rawDownX = -999f;
    private float rawDownY = -999f;

    public SplashAdView(@NonNull Context context) {
        super(context);
    }

    /**
     * Finds the countdown button and routes its touches to onTouch. With clickable false,
     * closeButton stays null.
     */
    private void initCloseButton(boolean clickable) {
        if (clickable) {
            closeButton = findViewById(R.id.qy_splash_countdown);
            closeButton.setOnTouchListener(this);
        }
    }

    /**
     * Rectify mode: button text plus an interactive action layer.
     * 
     * @param config     creative config
     * @param splashLogo logo id
     * @param full       true: full screen layout, false: layout with bottom logo
     *                   banner
     */
    private void initRectifyLayout(JSONObject config, @DrawableRes int splashLogo, boolean full) {
        LayoutInflater.from(getContext()).inflate(full
                ? R.layout.qy_layout_splash_screen_rectify_full
                : R.layout.qy_layout_splash_screen_rectify, this);
        // A zero logo id means the host gave no logo. In the bannered layout the banner is then
        // made transparent rather than removed, so it keeps its space.
        if (splashLogo != 0) {
            ImageView logoImageView = findViewById(R.id.qy_splash_normal_logo);
            logoImageView.setImageResource(splashLogo);
        } else if (!full) {
            View logoBannerLayout = findViewById(R.id.qy_splash_normal_logo_banner);
            logoBannerLayout.setAlpha(0f);
        }
        {
            /*
             * DEFAULT "点击跳转至详情页面或第三方应用".
             * checkAppInstalled 且应用已安装时取 dlButtonTitle.
             */
            boolean checkInstalled = TextUtils.equals(config.optString("checkAppInstalled"), "1");
            boolean installed = AppUtils.isAppInstalled(config.optString("apkName"));
            TextView buttonTextView = findViewById(R.id.qy_splash_rectify_button_text);
            // dlButtonTitle is used only when checkAppInstalled is "1" and the apkName package is
            // installed. Otherwise buttonTitle is used, and the default text applies when the
            // chosen key is absent.
            buttonTextView.setText(config.optString(
                    (checkInstalled && installed) ? "dlButtonTitle" : "buttonTitle",
                    "点击跳转至详情页面或第三方应用"));
            ConstraintLayout.LayoutParams params = (LayoutParams) buttonTextView.getLayoutParams();
            // btnAtY from the config is applied as pixels as given. Only the fallback is
            // converted: 60 dp for full screen, 27 dp otherwise.
            params.bottomMargin = config.optInt("btnAtY", ViewUtils.dpToPx(getContext(), full ? 60 : 27));
            buttonTextView.setLayoutParams(params);
            // The button text's id is in onTouch's creative list, so a tap on it counts as a click
            // under any style.
            buttonTextView.setOnTouchListener(this);
        }

        if (clickable) {
            initCloseButton(true);
            {
                // Config sizes are halved before dp conversion. The defaults 28, 38 and 72 give 14
                // dp text, 19 dp side padding and a 36 dp height. A result of 0 or less keeps the
                // layout's own value.
                int closeTitleSize = ViewUtils.dpToPx(getContext(), this.config.optInt("closeTitleSize", 28) / 2f);
                if (closeTitleSize > 0) {
                    closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeTitleSize);
                }
                int closePaddingLeft = ViewUtils.dpToPx(getContext(), this.config.optInt("closePaddingLeft", 38) / 2f);
                if (closePaddingLeft > 0) {
                    closeButton.setPadding(closePaddingLeft, 0, closePaddingLeft, 0);
                }
                int closeHeight = ViewUtils.dpToPx(getContext(), this.config.optInt("closeHeight", 72) / 2f);
                if (closeHeight > 0) {
                    LayoutParams params = (LayoutParams) closeButton.getLayoutParams();
                    params.height = closeHeight;
                    closeButton.setLayoutParams(params);
                }
            }
        }

        BaseSplashLayout interactLayout = null;
        if (interactData != null) {
            // adaptive is checked before enabled, so a template with both set becomes a twist
            // layer. maxAds goes to setProgress, which the twist view uses as its trigger angle.
            if (interactData.adaptive) {
                // 扭一扭
                interactLayout = new TwistActionView(getContext(), null, 0);
                interactLayout.setProgress(interactData.maxAds);
                // Marks a layer built from a template. The twist view then reports TWIST_TEMPLATE
                // instead of TWIST.
                interactLayout.shakeTemplate = true;
            } else if (interactData.enabled) {
                // 摇一摇
                interactLayout = new SharkSplashLayout(getContext(), null, 0);
                ((SharkSplashLayout) interactLayout).setTilt(interactData.timeoutMs,
                        interactData.scaleFactor, interactData.minCount);
                interactLayout.shakeTemplate = true;
            }
        }

        // 未配置模板时按交互类型创建
        if (interactLayout == null) {
            // Any creative type outside these cases returns here, so the rectify layout gets no
            // interaction layer and no creative title.
            switch (creativeType) {
                case 7:
                    interactLayout = new SlideActionView(getContext(), null, 0);
                    break;
                case 3:
                    interactLayout = new TwistActionView(getContext(), null, 0);
                    break;
                case 4:
                    interactLayout = new SharkSplashLayout(getContext(), null, 0);
                    break;
                default:
                    return;
            }
        }

        final String tagTitle = this.config.optString("creativeTitle", "跳转至详情页面或第三方应用");
        interactLayout.subTitleView.setText(tagTitle);
        // This id is one of those onTouch accepts as a creative click even when the style limits
        // the click area.
        interactLayout.setId(R.id.qy_splash_action_contain);
        LayoutParams cp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Anchors the layer directly above the button text.
        cp.bottomToTop = R.id.qy_splash_rectify_button_text;
        {
            final String noNeedClickBtn = this.config.optString("noNeedClickBtn", "0");
            if ("1".equals(noNeedClickBtn)) {
                View buttonTextView = findViewById(R.id.qy_splash_rectify_button_text);
                buttonTextView.setVisibility(View.GONE);
                // ConstraintLayout uses goneBottomMargin when the bottomToTop target is GONE, so
                // the layer keeps a 60 dp gap where the hidden button was.
                cp.goneBottomMargin = ViewUtils.dpToPx(getContext(), 60);
            }
        }
        // The callback must be an ActionHolder, because the slide and twist layers cast it back to
        // reach this view through dispatchClick.
        interactLayout.callback = new ActionHolder(this);
        addView(interactLayout, cp);
    }

    /**
     * 发出回调，通知创意点击事件
     */
    private void notifyCallback(ClickBean clickBean) {
        // clicked is set before the listener check, so the close-button rule in onTouch changes
        // even when no listener is set or it has been collected.
        clicked = true;
        if (listenerRef == null) {
            return;
        }
        ClickListener listener = listenerRef.get();
        if (listener != null) {
            listener.onClick(clickBean);
        }
    }

    /**
     * Scale the video view to cover the screen, keeping its aspect ratio.
     * 
     * @param width  video width
     * @param height video height
     */
    static void scaleMediaView(SplashAdView adView, int width, int height) {
        int screenWidth = ViewUtils.getScreenWidth(adView.getContext());
        float screenHeight = ViewUtils.getRealScreenHeight(adView.getContext());

        // Takes the larger ratio so both sides cover the screen and the overflow is cropped.
        // Example: a 1080x1920 video on a 1080x2340 screen gives ratios 1.0 and 1.21875, so the
        // view becomes 1316x2340.
        double radio = Math.max(1.0 * screenWidth / width, 1.0 * screenHeight / height);
        View mediaView = adView.mediaView;
        LayoutParams params = (LayoutParams) mediaView.getLayoutParams();
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        params.width = (int) (width * radio + 0.5);
        params.height = (int) (height * radio + 0.5);
        mediaView.setLayoutParams(params);
    }

    /**
     * 通知当前广告进度状态
     *
     * @param state 状态值
     */
    static void notifyTime(SplashAdView adView, int state) {
        // Forwards a state code to the host's onClickState. It is called with 1 once a cached
        // image is set and with 0 from the video error listener.
        if (adView.listenerRef == null) {
            return;
        }
        ClickListener listener = adView.listenerRef.get();
        if (listener != null) {
            listener.onClickState(state);
        }
    }

    /**
     * Entry point for interaction layers. It goes through notifyCallback, so it also sets clicked.
     */
    static void dispatchClick(SplashAdView adView, ClickBean clickBean) {
        adView.notifyCallback(clickBean);
    }

    public void setListener(@NonNull ClickListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Bind ad item and ad slot configured by hosting side.
     * 
     * @param adItem  backend item
     * @param control true: enable the close button
     * @param adSlot  hosting AdSlot object.
     */
    public void bindData(@NonNull AdItem adItem, boolean control, @NonNull QyAdSlot adSlot) {
        // These fields must be set before the style switch, because initRectifyLayout reads
        // clickable, config, interactData and creativeType.
        clickable = control;
        creativeType = adItem.getActionType();
        config = adItem.getCreativeObject();
        duration = adItem.getDuration();

        interactiveStyle = config.optInt("interactiveStyle", 1);
        clickArea = config.optInt("clickArea", 0);
        timerStyle = config.optInt("timerStyle", -1);

        // -1 means the creative gave no timer style, so the slot's countdown style is used.
        if (timerStyle == -1) {
            timerStyle = adSlot.getCountdownStyle();
        }
        interactData = adItem.getActConfig();
        if (interactData != null) {
            // Without a template, clickRadius keeps its default of 100, so any close-button tap
            // closes the ad.
            clickRadius = interactData.hitRate;
        }

        ImageView logoImageView;
        int splashLogo = adSlot.getSplashLogo();
        int splashLogoDark = adSlot.getSplashLogoDark();
        switch (interactiveStyle) {
            case 0:
                /*
                 * 标题 + 描述样式
                 */
                LayoutInflater.from(getContext())
                        .inflate(R.layout.qy_layout_splash_screen_normal, this, true);
                RelativeLayout bannerLayout = findViewById(R.id.qy_splash_normal_title_banner);
                View logoBannerLayout = findViewById(R.id.qy_splash_normal_logo_banner);
                logoImageView = findViewById(R.id.qy_splash_normal_logo);
                if (splashLogo != 0) {
                    logoImageView.setImageResource(splashLogo);
                } else {
                    logoBannerLayout.setAlpha(0f);
                }
                TextView titleTextView = findViewById(R.id.qy_splash_tittle);
                final String clickTitle = config.optString("clickTitle");
                // An empty title or description hides its view instead of showing blank text.
                if (!AppUtils.isNullOrEmpty(clickTitle)) {
                    titleTextView.setText(clickTitle);
                } else {
                    titleTextView.setVisibility(View.GONE);
                }
                TextView descriptionTextView = findViewById(R.id.qy_splash_dsc);
                final String clickDescription = config.optString("clickDescription");
                if (!AppUtils.isNullOrEmpty(clickDescription)) {
                    descriptionTextView.setText(clickDescription);
                } else {
                    descriptionTextView.setVisibility(View.GONE);
                }
                bannerLayout.setVisibility(View.VISIBLE);
                // Both banner ids are in onTouch's creative list, so taps on them count as clicks
                // under this style.
                bannerLayout.setOnTouchListener(this);
                logoBannerLayout.setOnTouchListener(this);
                initCloseButton(control);
                break;
            case 12:
                // Full-screen variants use the dark logo when the host supplies one and fall back
                // to the normal logo otherwise.
                splashLogo = splashLogoDark != 0 ? splashLogoDark : splashLogo;
                initRectifyLayout(config, splashLogo, true);
                break;
            case 11:
                initRectifyLayout(config, splashLogo, false);
                break;
            case 2:
                splashLogo = splashLogoDark != 0 ? splashLogoDark : splashLogo;
                LayoutInflater.from(getContext())
                        .inflate(R.layout.qy_layout_splash_screen_full, this, true);
                initCloseButton(control);
                ImageView fullImageView = findViewById(R.id.qy_splash_full_logo);
                if (splashLogo != 0) {
                    // With a logo present, FIT_XY stretches it to fill the image view.
                    fullImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    fullImageView.setImageResource(splashLogo);
                }
                break;
            default:
                // Any other style, including the default 1, uses the normal layout with its button
                // banner shown and made touchable.
                LayoutInflater.from(getContext())
                        .inflate(R.layout.qy_layout_splash_screen_normal, this, true);
                LinearLayout btnBannerLayout = findViewById(R.id.qy_splash_normal_btn_banner);
                logoBannerLayout = findViewById(R.id.qy_splash_normal_logo_banner);
                logoImageView = findViewById(R.id.qy_splash_normal_logo);
                if (splashLogo != 0) {
                    logoImageView.setImageResource(splashLogo);
                } else {
                    logoBannerLayout.setAlpha(0f);
                }
                initCloseButton(control);
                btnBannerLayout.setVisibility(View.VISIBLE);
                btnBannerLayout.setOnTouchListener(this);
                break;
        }

        // Expose set media, video 、 image
        String renderUrl = adItem.getUrl();
        final String renderType = adItem.getRenderType();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        {
            // Constraining all four sides to the parent (id 0) centers the media, including when
            // scaleMediaView makes it larger than the screen.
            lp.leftToLeft = 0;
            lp.rightToRight = 0;
            lp.topToTop = 0;
            lp.bottomToBottom = 0;
        }
        if ("video".equals(renderType)) {
            mediaView = new AdVideoView(getContext(), 0);
            // A cache path is used only if the file exists on disk. Otherwise the remote URL
            // plays.
            String cachePath = MediaCacheManager.getInstance().getFilePath(renderUrl, renderType);
            if (cachePath == null) {
                mediaView.setVideoPath(renderUrl);
            } else {
                if (new File(cachePath).exists()) {
                    mediaView.setVideoPath(cachePath);
                } else {
                    mediaView.setVideoPath(renderUrl);
                }
            }
            mediaView.mute();
            // 视频置于最底层
            addView(mediaView, 0, lp);
            mediaView.setOnTouchListener(this);

            mediaView.setPreparedListener(new VideoCompletionListener(this));

            // The error listener gets the URL and render type so it can drop the cache entry and
            // report state 0.
            mediaView.setErrorListener(new VideoErrorListener(this, renderUrl, renderType));
        } else if ("image".equals(renderType)) {
            View cover;
            String cachePath = MediaCacheManager.getInstance().getFilePath(renderUrl, renderType);
            // A missing or empty cache path falls back to the network loader, which reports
            // progress through onResult.
            if (AppUtils.isNullOrEmpty(cachePath) || !new File(cachePath).exists()) {
                // loading net cache.
                QYNiceImageView netCache = new QYNiceImageView(getContext());
                netCache.setLoadCallback(this);
                netCache.loadImage(renderUrl);
                cover = netCache;
            } else {
                ImageView sdCache = new ImageView(getContext());
                final File file = new File(cachePath);
                sdCache.setImageURI(Uri.fromFile(file));
                cover = sdCache;
                // A cached image is shown at once, so state 1 is reported from inside bindData.
                // The host only receives it if setListener was already called.
                notifyTime(this, 1);
            }
            ((ImageView) cover).setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Index 0 puts the cover beneath the inflated layout, as with the video.
            addView(cover, 0, lp);
            cover.setOnTouchListener(this);
        } else if ("html".equals(renderType)) {
            // HTML creatives get no media view; only an error is logged.
            Log.e("ssp_splash", "interactiveStyle_1: error type");
        }
        /* 刷新倒计时关闭按钮 */
        updateCountdown(duration);
    }

    /**
     * 更新自动关闭时间，布局UI。
     *
     * @param currentPosition 当前时长（毫秒）
     */
    @SuppressLint("SetTextI18n")
    public void updateCountdown(int currentPosition) {
        // There is no close button when clicks are disabled, so there is nothing to update.
        if (closeButton == null) {
            return;
        }
        String closeTitle = "关闭";
        if (config != null) {
            closeTitle = config.optString("closeTitle", "关闭");
        }
        if (timerStyle == 1) {
            // Integer division floors: 4500 ms shows 4, and anything under 1000 ms shows 0.
            int second = currentPosition / 1000;
            if (second > 0) {
                // The close title is appended to the seconds only when clicks are enabled.
                closeButton.setText(clickable ? (second + " " + closeTitle) : (second + ""));
            } else {
                closeButton.setText(clickable ? ("0 " + closeTitle) : "0");
            }
        } else {
            closeButton.setText(closeTitle);
            // Progress is the elapsed fraction of duration; for example, 2500 of 5000 ms gives
            // 0.5.
            if (timerStyle == 2) {
                // Loading 0~1
                closeButton.setProgress(currentPosition * 1.0f / duration);
            }
        }
        closeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Records the down point before children see the event, so a child's onTouch can report it
        // in this view's coordinates and in raw screen coordinates.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            rawDownX = event.getRawX();
            rawDownY = event.getRawY();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touch-downs count as clicks. Other actions are consumed without any click handling.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return true;
        }
        long now = System.currentTimeMillis();
        // Debounce: a second down within 500 ms on any registered view is swallowed. lastClickTime
        // is updated only for accepted taps.
        if (now - lastClickTime < 500) {
            return true;
        }
        lastClickTime = now;
        if (clickable && v == closeButton) { // 关闭按钮
            // Example with clickRadius 80: a first tap outside the shrunk area is reported as
            // CLOSE_ACT and sets clicked. The next tap, at least 500 ms later, closes with CLOSE
            // wherever it lands on the button.
            if (clicked || clickRadius >= 100 || CommonUtils.isInsideShrunkArea(v, event.getX(),
                    event.getY(), clickRadius)) {
                ClickBean clickBean = new ClickBean.ClickBeanBuilder()
                        .setView(v)
                        .setAction(AdClickArea.CLOSE)
                        .build();
                // 通知宿主关闭广告
                notifyCallback(clickBean);
                return true;
            }
            clicked = true;
            // 点在关闭按钮有效区域之外，视为创意点击
            ClickBean clickBean = new ClickBean.ClickBeanBuilder()
                    .setView(v)
                    .setTag(CommonUtils.describeViewRect(v))
                    .setAction(AdClickArea.CLOSE_ACT)
                    .setPosition(rawDownX, rawDownY)
                    .setPoints(downX, downY, downX, downY)
                    .build();
            notifyCallback(clickBean);
            return true;
        }

        /*
         * 交互样式为1/2或 clickArea 为1时所有区域可点击，
         * 否则仅限创意区域、标题栏、logo栏和按钮文本。
         */
        boolean clickStyleAll = interactiveStyle == 1 || interactiveStyle == 2
                || clickArea == 1;
        final int id = v.getId();
        if (clickStyleAll || id == R.id.qy_splash_action_contain
                || id == R.id.qy_splash_normal_title_banner
                || id == R.id.qy_splash_normal_logo_banner
                || id == R.id.qy_splash_rectify_button_text) {
            clicked = true;

            ClickBean clickBean = new ClickBean.ClickBeanBuilder()
                    .setView(v)
                    .setTag(CommonUtils.describeViewRect(v))
                    .setAction(AdClickArea.GRAPHIC)
                    .setPosition(rawDownX, rawDownY)
                    .setPoints(downX, downY, downX, downY)
                    .build();
            notifyCallback(clickBean);
        }
        // Taps outside the accepted areas are consumed without a report.
        return true;
    }

    @Override
    public void onResult(Integer arg0) {
        // Passes the network image loader's result code to the host unchanged.
        if (listenerRef == null) {
            return;
        }
        ClickListener listener = listenerRef.get();
        if (listener != null) {
            listener.onClickState((int) arg0);
        }
    }

}
