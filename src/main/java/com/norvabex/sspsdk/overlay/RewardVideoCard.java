/*
 * Builds the sliding half-screen card of a reward video ad on top of DownloadOverlayView.
 * applyState with state 4 adds a web view container, a download button for direct-download ads,
 * two height stops, and the drag and slide handlers. State 8 animates the card up to full screen
 * height. Clicks on the button and taps on the sheet reach the callback through dispatchAction.
 * heights, clickTimes and webView are read directly by SheetDragListener and SheetStateChecker,
 * and only state 4 fills in heights and webView.
 */
package com.norvabex.sspsdk.overlay;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.click.dispatch.DownloadButtonPresenter;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.component.webview.AdWebView;
import com.norvabex.sspsdk.component.webview.QyWebViewDataBean;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdInteractType;
import com.norvabex.sspsdk.type.RewardCardStyle;
import com.norvabex.sspsdk.touch.TouchFrameLayout;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.ViewUtils;

/**
 * 激励视频滑动半屏
 */
@SuppressLint("ViewConstructor")
public class RewardVideoCard extends DownloadOverlayView implements AdWebView.WebViewListener {

    final AdItem adInfo;
    private final String apkName;
    private final String appId;
    private final AdInteractType downloadType;
    private final String pageKey;

    // 卡片高度
    int[] heights;

    // 回调
    private Callback listener;
    /**
     * Created only in state 4, so reset, isInteractive and SheetStateChecker test it for null.
     */
    AdWebView webView;

    // 半屏面板点击事件状态
    final long[] clickTimes = new long[2];

    @SuppressLint("ClickableViewAccessibility")
    public RewardVideoCard(@NonNull Context context, AdItem adInfo, AdStyleConfig config) {
        super(context, config);
        setId(R.id.qy_card_view);
        this.adInfo = adInfo;
        apkName = adInfo.getCreativeObject().optString("apkName");
        // appId takes the click-through URL; together with apkName it binds the download presenter
        // in state 4.
        appId = adInfo.getClickThroughUrl();

        downloadType = adInfo.getClickType();
        // The button text becomes the download button's default label.
        pageKey = adInfo.getButtonText();
    }

    void dispatchAction(AdClickArea area) {
        // The tag measures the download button for button clicks and the web view otherwise. The
        // bean's view is always the web view. setCallback must run first, since listener is not
        // null-checked.
        View view = area == AdClickArea.DIRECT_ACTION_BTN ? downloadButton : webView;
        ClickBean clickBean = new ClickBean.ClickBeanBuilder().setAction(area).setView(webView)
                .setTag(CommonUtils.describeViewRect(view)).build();
        listener.onAdClick(clickBean);
    }

    @Override
    protected void applyState(int state, RewardCardStyle event) {
        switch (state) {
            case 4:
                // 创建网页容器
                TouchFrameLayout container = new TouchFrameLayout(context);
                container.setId(R.id.qy_web_view_container);

                // Height 0 with top and bottom constraints stretches the container from the card's
                // top to either the download button's top or the card's bottom.
                LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                layoutParams.topToTop = R.id.qy_card_view;
                if (downloadType == AdInteractType.DIRECT_DOWNLOAD) {
                    layoutParams.bottomToTop = R.id.qy_card_download_btn;
                } else {
                    layoutParams.bottomToBottom = R.id.qy_card_view;
                }

                addView(container, layoutParams);

                // 构建webview配置信息
                QyWebViewDataBean infoBean = QyWebViewDataBean.create(adInfo.getAutoOpenUrl(), adInfo);
                // The page is marked as a detail page and set to neither download directly nor ask
                // for confirmation.
                infoBean.setFromDetailPage(true);
                infoBean.setDirectDownload(false);
                infoBean.setNeedConfirm(false);
                webView = new AdWebView(context, infoBean);
                webView.setListener(this);
                container.addView(webView);

                // 创建下载按钮
                if (downloadType == AdInteractType.DIRECT_DOWNLOAD) {
                    // Width uses the shorter screen side, so the button is the same in either
                    // orientation: on a 1080 by 2340 screen it is 1080 pixels minus 20 dp.
                    int minSize = Math.min(ViewUtils.getScreenWidth(context), ViewUtils.getScreenHeight(context));
                    int width = minSize - ViewUtils.dpToPx(context, 20);
                    int height = ViewUtils.dpToPx(context, 42);

                    downloadButton = new DownloadButtonView(getContext());
                    downloadButton.setId(R.id.qy_card_download_btn);
                    downloadButton.setDefaultText(pageKey);
                    downloadButton.setWidth(width);
                    downloadButton.setHeight(height);
                    downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
                    downloadButton.setRadius(ViewUtils.dpToPx(getContext(), 4));

                    if (downloadType == AdInteractType.DIRECT_DOWNLOAD) {
                        DownloadButtonPresenter presenter = new DownloadButtonPresenter(downloadButton, null);
                        presenter.bind(appId, apkName);
                        downloadButton.setListener(presenter);
                    }

                    // Clicks come back to onClick, which sends them through dispatchAction as
                    // button clicks.
                    downloadButton.setOnClickListener(this);
                    downloadButton.setBackgroundCoverColor(ContextCompat.getColor(getContext(), R.color.qy_trueview_dw_btn_color));
                    downloadButton.setTextCoverColor(ContextCompat.getColor(getContext(), R.color.qy_trueview_downloading_btn_color));

                    ConstraintLayout.LayoutParams downloadBtnLayoutParams = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    // The button sits between the container and the card's bottom, centred
                    // horizontally, 10 dp below the page and 20 dp above the edge.
                    downloadBtnLayoutParams.bottomToBottom = R.id.qy_card_view;
                    downloadBtnLayoutParams.topToBottom = R.id.qy_web_view_container;
                    downloadBtnLayoutParams.rightToRight = downloadBtnLayoutParams.leftToLeft
                            = R.id.qy_card_view;
                    downloadBtnLayoutParams.bottomMargin = ViewUtils.dpToPx(context, 20);
                    downloadBtnLayoutParams.topMargin = ViewUtils.dpToPx(context, 10);
                    addView((View) downloadButton, downloadBtnLayoutParams);
                }
                // maxHeight is the usable screen height; minHeight leaves room above the card for
                // a 16:9 strip as wide as the screen. With a real height of 2340, a status bar of
                // 80 and a width of 1080, maxHeight is 2260, the strip is 607 and minHeight is
                // 1653.
                int maxHeight = ViewUtils.getRealScreenHeight(context) - ViewUtils.getStatusBarHeight(context);
                int minHeight = maxHeight - (ViewUtils.getScreenWidth(context) * 9) / 16;
                if (event == RewardCardStyle.QY_REWARD_PORTRAIT_IN_PORTRAIT_AUTO_OPEN) {
                    // Auto-open portrait cards start at 40% of maxHeight (904 in the example) and
                    // can be dragged up to minHeight; sliding is enabled only here and passes
                    // through SheetStateChecker.
                    int cardHeight = (maxHeight * 4) / 10;
                    // heights holds two stops in pixels: index 0 is the smallest height a drag may
                    // reach and index 1 is the largest.
                    heights = new int[]{cardHeight, minHeight};
                    container.setSlideEnabled(true);
                    container.setInterceptor(new SheetStateChecker(this));
                } else {
                    // Other styles get equal stops, so the drag listener pins the height at
                    // minHeight.
                    heights = new int[]{minHeight, minHeight};
                }
                // Added in both branches, so sheet taps are recorded even when sliding is off.
                container.addListener(new SheetDragListener(this));
                playAnimation(config.getBtnAnimation());
                break;
            case 8:
                // 展开到全屏高度
                ValueAnimator animator = ValueAnimator.ofFloat(getMeasuredHeight(),
                        ViewUtils.getRealScreenHeight(context) - ViewUtils.getStatusBarHeight(context));
                // Grows from the current measured height to maxHeight over 500 ms, with one layout
                // update per frame.
                animator.setDuration(500);
                animator.addUpdateListener(new HeightUpdateListener(this));
                animator.start();
                playAnimation(config.getEndBtnAnimation());
                break;
            default:
                break;
        }
    }

    @Override
    protected void reset() {
        clearAnimations();
        if (webView != null) {
            webView.release();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the download button is handled; any other view is ignored.
        if (v == downloadButton) {
            dispatchAction(AdClickArea.DIRECT_ACTION_BTN);
        }
    }

    @Override
    public void setActive(boolean isActive) {
    }

    @Override
    protected void setCallback(Callback listener) {
        this.listener = listener;
    }

    /**
     * 处理快速点击事件
     */
    public void handleQuickTap(String type) {
        // 快速点击时打开半屏网页
        if (clickTimes[0] == 1 && System.currentTimeMillis() - clickTimes[1] <= 500) {
            // clickTimes[0] is the flag a sheet tap sets to 1 and clickTimes[1] is that tap's time
            // in milliseconds. Zeroing both makes a repeat call do nothing. A tap at 1000 ms
            // checked at 1400 ms dispatches; checked at 1600 ms it does not.
            clickTimes[1] = 0;
            clickTimes[0] = 0;

            dispatchAction(AdClickArea.HALF_WEBVIEW);
        }
    }

    /**
     * 打开半屏网页
     */
    public void openHalfWebView() {
        // Dispatches a half web view click unconditionally, unlike the quick-tap checks.
        dispatchAction(AdClickArea.HALF_WEBVIEW);
    }

    /**
     * 检查快点点击场景下打开半屏内容
     */
    public void checkQuickTap() {
        // 允许快速点击，打开半屏网页
        if (clickTimes[0] == 1 && System.currentTimeMillis() - clickTimes[1] <= 500) {
            // Same 500 ms rule and reset as handleQuickTap.
            clickTimes[1] = 0;
            clickTimes[0] = 0;

            dispatchAction(AdClickArea.HALF_WEBVIEW);
        }
    }

    @Override
    boolean isInteractive() {
        // Doubles as back navigation: when the web view has history it goes back one page and
        // returns true; otherwise it returns false, including before state 4.
        boolean interactive = webView != null && webView.canGoBack();
        if (interactive) {
            webView.goBack();
        }
        return interactive;
    }
}
