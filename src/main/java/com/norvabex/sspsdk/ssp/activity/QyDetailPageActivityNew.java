/*
 * Full-screen detail page that loads the URL from the dataBean extra in a web view. When
 * AdResponseParser holds a display state, it also shows that ad as a banner video above the page.
 * It reads two pieces of static state, AppUtils.callback and the parser's listener, when it is
 * created, and clears both in onDestroy after reporting the time spent on the page. The back key
 * and the back button step through web history before closing. The share button offers to open the
 * URL in a browser, and repeated taps on the top bar open a feedback page.
 */
package com.norvabex.sspsdk.ssp.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norvabex.sspsdk.QyBannerStyle;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.ad.banner.AdDisplayState;
import com.norvabex.sspsdk.ad.banner.BannerVideoView;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.feedback2.ClickListener;
import com.norvabex.sspsdk.adrequest.AdResponseParser;
import com.norvabex.sspsdk.component.webview.AdWebView;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.component.webview.QyWebViewDataBean;
import com.norvabex.sspsdk.feedback.FeedBackActivity;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.ViewUtils;

/**
 * 详情页Activity
 */
public class QyDetailPageActivityNew extends AppCompatActivity  implements View.OnClickListener {
    private QyWebViewDataBean dataBean;
    private AdWebView webView;
    BannerVideoView bannerAd;
    AdItem adData;
    private int clickCount = 0;
    private ClickListener bannerCallback;
    /**
     * Holds the start timestamp while the page is open; onDestroy turns it into the elapsed time.
     */
    private long stayDuration;
    /**
     * Copy of the static AppUtils.callback taken in onCreate. onDestroy reports the stay time to
     * this copy, not to whatever the static field holds by then.
     */
    private AppUtils.LongCallback webViewStats;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qy_layout_activity_detail_page);
        ViewUtils.setTransparentStatusBar(this);

        findViewById(R.id.qy_detail_page_close).setOnClickListener(this);
        findViewById(R.id.qy_detail_page_back).setOnClickListener(this);
        findViewById(R.id.qy_detail_page_share).setOnClickListener(this);
        findViewById(R.id.qy_webview_top).setOnClickListener(this);
        webViewStats = AppUtils.callback;

        Intent intent = getIntent();
        if (null != intent) {
            dataBean = intent.getParcelableExtra("dataBean");
            // The web view and the timer start only when a non-empty URL is present. Otherwise
            // webView stays null, and each later use of it checks for null.
            if(dataBean != null && !TextUtils.isEmpty(dataBean.getWebUrl())) {
                webView = new AdWebView(this,dataBean);
                FrameLayout detailPage = findViewById(R.id.qy_webview_container);
                detailPage.addView(webView);
                stayDuration = CommonUtils.currentTimeMillis();
            }
        }

        AdDisplayState state = AdResponseParser.getListener();
        FrameLayout bannerVideoArea = findViewById(R.id.qy_banner_video_ad_container);
        if (state != null) {

            // The banner's own clicks are disabled, and click events go to
            // DetailPageClickListener. The shared state's play-option flag is set to true before
            // the ad is bound in the full-detail-page style.
            bannerCallback = new DetailPageClickListener(this);
            adData = state.getAdData();
            state.setPlayOptionSet(true);
            bannerAd = new BannerVideoView(this);
            bannerAd.setClickEnabled(false);
            bannerAd.setListener(bannerCallback);
            bannerAd.setAdListener(state.getInteractionListener());
            bannerAd.setState(state);
            bannerAd.bindAd(adData, false, QyBannerStyle.QYBANNER_FULL_DETAIL_PAGE);
            bannerVideoArea.addView(bannerAd);
            bannerAd.show();

            findViewById(R.id.qy_webview_top).setBackgroundResource(android.R.color.transparent);
        }

        // Push the banner area below the status bar
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) bannerVideoArea.getLayoutParams();
        // Adds 0.5 before the int cast so the status bar height rounds to the nearest pixel, e.g.
        // 24.6 becomes 25. This margin is applied whether or not a banner was added.
        layoutParams.setMargins(layoutParams.leftMargin, (int)(ViewUtils.getStatusBarHeight(this)+0.5), layoutParams.rightMargin, layoutParams.bottomMargin);
        bannerVideoArea.setLayoutParams(layoutParams);
    }
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first and falls through to the default handling only when
        // there is no history or no web view.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean isActionPerformed = false;
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                isActionPerformed = true;
            }
            if (isActionPerformed) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @SuppressLint("SetJavaScriptEnabled")
    protected void onResume() {
        super.onResume();
        // JavaScript is enabled only while the page is in the foreground; onStop turns it off
        // again.
        if (webView != null) {
            webView.enableJavaScript();
        }
    }

    protected void onStop() {
        super.onStop();
        if (webView != null) {
            webView.disableJavaScript();
        }
    }
    @Override
    protected void onDestroy() {
        // The web view is removed from its parent before it is released. The shared parser
        // listener is then cleared, the stay time is reported, and the static callback is set to
        // null.
        if(bannerAd != null) {
            bannerAd.clearViews();
        }
        if (webView != null) {
            ViewGroup parentView = (ViewGroup) webView.getParent();
            parentView.removeView(webView);
            webView.release();
            webView = null;
        }
        AdResponseParser.clearListener();

        // Converts the start time into elapsed time by subtraction, e.g. opened at 1000 and closed
        // at 6000 gives 5000.
        stayDuration = CommonUtils.currentTimeMillis() - stayDuration;
        if(webViewStats != null) {
            webViewStats.onResult(stayDuration);
        }
        AppUtils.callback = null;
        super.onDestroy();
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.qy_detail_page_close) {
            finish();
        } else if (id == R.id.qy_detail_page_back) {
            boolean isActionPerformed = false;
            if (webView != null && webView.canGoBack()) {
                webView.goBack();
                isActionPerformed = true;
            }
            if (!isActionPerformed) {
                finish();
            }
        } else if (id == R.id.qy_detail_page_share) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("使用浏览器打开？")
                    .setNegativeButton("取消",null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Does nothing when no dataBean was passed to the page.
                            if (dataBean == null) {
                                return;
                            }
                            Uri uri = Uri.parse(dataBean.getWebUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }).create();
            dialog.show();
        } else if(id == R.id.qy_webview_top) {
            // Repeated taps on the top bar open the feedback page
            if (clickCount++ > 10) {
                clickCount = 0;
                try {
                    Intent feedBack = new Intent();
                    feedBack.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    feedBack.setClass(this, FeedBackActivity.class);
                    startActivity(feedBack);
                }catch (Exception e){
                }
            }
        }
    }
}
