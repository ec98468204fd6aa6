package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.webview.AdWebView;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.feedback.FeedBackActivity;
import com.norvabex.sspsdk.ssp.activity.QyDetailPageActivityNew;
import com.norvabex.sspsdk.TestHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part for the landing page: image banners whose click opens a web page, an app's
 * download confirm dialog, a deep link to an app that isn't installed and a WeChat mini program.
 * Robolectric's WebView records loads and runs no JavaScript, so the page's alert is called on the
 * chrome client as the WebView would call it.
 */
class LandingExample {
    static void run(ExampleActivity activity, IQYNative adNative) throws Exception {
        // 1. A banner whose click opens the landing page.
        IQyBanner banner = loadAndShow(activity, adNative, "banner_image");
        if (banner == null) {
            return;
        }
        View bannerView = banner.getBannerView();
        bannerView.performClick();
        ExampleRun.runMainLooperFor(300);
        Intent intent = nextStarted();
        if (intent == null) {
            return;
        }
        landingPage(intent);

        // 2. The banner's close control asks for a reason first (negative feedback).
        bannerView.findViewById(R.id.qy_banner_close_icon).performClick();
        ExampleRun.runMainLooperFor(200);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ExampleActivity.log("landing: feedback popup showing=" + popup.isShowing() + " " + texts(popup.getContentView()));
        ExampleRun.screenshot(popup.getContentView(), popup.getWidth(), popup.getHeight(), "landing_feedback_popup");
        popup.getContentView().findViewById(R.id.qy_feedback_item1).performClick();
        ExampleRun.runMainLooperFor(200);
        ((ViewGroup) bannerView.getParent()).removeView(bannerView);

        // 3. An app ad: the click asks for confirmation before the download.
        IQyBanner appBanner = loadAndShow(activity, adNative, "banner_app");
        if (appBanner != null) {
            appBanner.getBannerView().performClick();
            ExampleRun.runMainLooperFor(500);
            popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            ExampleActivity.log("landing: download confirm dialog showing=" + popup.isShowing());
            ExampleActivity.log("landing: dialog shows " + texts(popup.getContentView()));
            ExampleRun.screenshot(popup.getContentView(), 480, 800, "landing_download_confirm");
            popup.getContentView().findViewById(R.id.qy_download_confirm_app_btn_detail_page).performClick();
            popup.dismiss();
            Intent detail = nextStarted();
            if (detail != null) {
                appDetailPage(detail);
            }
            ((ViewGroup) appBanner.getBannerView().getParent()).removeView(appBanner.getBannerView());
        }

        // 4. A deep link to an app that isn't installed falls back to the landing page.
        IQyBanner deepLink = loadAndShow(activity, adNative, "banner_deeplink");
        if (deepLink != null) {
            deepLink.getBannerView().performClick();
            ExampleRun.runMainLooperFor(300);
            Intent fallback = nextStarted();
            ExampleActivity.log("landing: deep link fell back to " + (fallback == null ? null
                    : startPage(fallback).getWebViewUrl()));
            ((ViewGroup) deepLink.getBannerView().getParent()).removeView(deepLink.getBannerView());
        }

        // 5. A WeChat mini program goes through the WeChat SDK, which finds no WeChat here.
        IQyBanner wechat = loadAndShow(activity, adNative, "banner_wechat");
        if (wechat != null) {
            ShadowLog.stream = System.out;
            wechat.getBannerView().performClick();
            ExampleRun.runMainLooperFor(300);
            ShadowLog.stream = null;
            ExampleActivity.log("landing: after the mini program click, started " + nextStarted());
            ((ViewGroup) wechat.getBannerView().getParent()).removeView(wechat.getBannerView());
        }
        // 6. A click on a video banner: its video heads the landing page.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.server.getBaseUrl() + "/creative/video.mp4"),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        IQyBanner video = loadAndShow(activity, adNative, "banner_video");
        if (video != null) {
            video.getBannerView().performClick();
            ExampleRun.runMainLooperFor(300);
            Intent page = nextStarted();
            if (page != null) {
                Page videoPage = startPage(page);
                ExampleRun.runMainLooperFor(300);
                ViewGroup head = videoPage.controller.get().findViewById(R.id.qy_banner_video_ad_container);
                ExampleActivity.log("landing: video page loaded " + videoPage.getWebViewUrl() + ", headed by "
                        + (head.getChildCount() > 0 ? head.getChildAt(0).getClass().getSimpleName() : "nothing"));
                ExampleRun.screenshot(videoPage.controller.get(), "landing_page_video");
                videoPage.controller.pause().stop().destroy();
            }
        }
        ExampleRun.printServerLog();
    }

    /** What a person does on the landing page the SDK opened. */
    private static void landingPage(Intent intent) throws Exception {
        Page page = startPage(intent);
        QyDetailPageActivityNew activity = page.controller.get();
        ExampleActivity.log("landing: " + intent.getComponent().getShortClassName() + " started, AdWebView loaded "
                + page.getWebViewUrl());
        WebView webView = page.webView.getWebView();
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        ExampleRun.runMainLooperFor(100);
        ExampleRun.screenshot(activity, "landing_page");

        // The page calls alert("..."): the SDK shows a native dialog.
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                ExampleActivity.log("landing: the page's alert call returned");
            }
        });
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, page.getWebViewUrl(), "Hello from the landing page", result);
        ExampleRun.runMainLooperFor(100);
        Dialog alert = ShadowDialog.getLatestDialog();
        ExampleActivity.log("landing: JS alert dialog showing=" + alert.isShowing() + " " + texts(alert.getWindow().getDecorView()));
        ExampleRun.screenshot(alert.getWindow().getDecorView(), 480, 320, "landing_js_alert");
        alert.dismiss();

        // Share: the page asks, then opens its URL in a browser.
        activity.findViewById(R.id.qy_detail_page_share).performClick();
        ExampleRun.runMainLooperFor(100);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ExampleActivity.log("landing: share asks " + texts(ask.getWindow().getDecorView()));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ExampleRun.runMainLooperFor(100);
        Intent browser = nextStarted();
        ExampleActivity.log("landing: share started " + (browser == null ? null : browser.getAction() + " " + browser.getData()));

        // Twelve taps on the top bar open the feedback page.
        View top = activity.findViewById(R.id.qy_webview_top);
        for (int i = 0; i < 12; i++) {
            top.performClick();
        }
        Intent feedback = nextStarted();
        if (feedback != null && FeedBackActivity.class.getName().equals(feedback.getComponent().getClassName())) {
            Activity feedbackPage = Robolectric.buildActivity(FeedBackActivity.class, feedback).setup().get();
            ExampleActivity.log("landing: FeedBackActivity shows " + texts(feedbackPage.getWindow().getDecorView()).size()
                    + " log line block(s)");
            ExampleRun.screenshot(feedbackPage, "landing_feedback_activity");
        }

        // The SDK reports the stay time to AppUtils.callback; nothing in the SDK sets it, so the
        // host sets it here to show the value.
        AppUtils.callback = new AppUtils.LongCallback() {
            @Override
            public void onResult(long value) {
                ExampleActivity.log("landing: stay time reported " + value + " ms");
            }
        };
        ActivityController<QyDetailPageActivityNew> again = Robolectric.buildActivity(QyDetailPageActivityNew.class, intent).setup();
        ExampleRun.runMainLooperFor(300);
        again.get().findViewById(R.id.qy_detail_page_back).performClick();
        ExampleActivity.log("landing: back tapped, finishing=" + again.get().isFinishing());
        again.pause().stop().destroy();
        page.controller.pause().stop().destroy();
    }

    /** An app ad's landing page: its download button and the developer info with its links. */
    private static void appDetailPage(Intent intent) throws Exception {
        Page page = startPage(intent);
        ExampleRun.runMainLooperFor(300);
        ExampleActivity.log("landing: app detail page url " + page.getWebViewUrl());
        ViewGroup button = page.controller.get().findViewById(R.id.qy_web_view_download_btn);
        ExampleActivity.log("landing: app detail page download button shown=" + button.isShown() + " "
                + (button.getChildCount() > 0 ? button.getChildAt(0).getClass().getSimpleName() : "none"));
        TextView info = page.webView.findViewById(R.id.qy_card_app_developer_info);
        ExampleActivity.log("landing: app detail page developer info shown=" + info.isShown() + " \"" + info.getText() + "\"");
        ExampleRun.screenshot(page.controller.get(), "landing_app_page");
        // The person taps the "Privacy" link: LinkMovementMethod calls its span.
        for (ClickableSpan link : ((Spanned) info.getText()).getSpans(0, info.getText().length(), ClickableSpan.class)) {
            Spanned text = (Spanned) info.getText();
            if ("Privacy".equals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())) {
                link.onClick(info);
            }
        }
        ExampleRun.runMainLooperFor(200);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        WebView popupWeb = null;
        for (int i = 0; i < ((ViewGroup) content).getChildCount(); i++) {
            if (((ViewGroup) content).getChildAt(i) instanceof WebView) {
                popupWeb = (WebView) ((ViewGroup) content).getChildAt(i);
            }
        }
        ExampleActivity.log("landing: developer info popup showing=" + popup.isShowing() + " " + texts(content)
                + ", its web view loaded " + (popupWeb == null ? null : shadowOf(popupWeb).getLastLoadedUrl())
                + ", page dimmed to " + page.controller.get().getWindow().getAttributes().alpha);
        ExampleRun.screenshot(content, 480, 400, "landing_developer_info");
        content.findViewById(R.id.qy_app_developer_info_webview_close).performClick();
        ExampleActivity.log("landing: developer info closed, showing=" + popup.isShowing() + ", page alpha "
                + page.controller.get().getWindow().getAttributes().alpha);
        page.controller.pause().stop().destroy();
    }

    private static final class Page {
        ActivityController<QyDetailPageActivityNew> controller;
        AdWebView webView;

        String getWebViewUrl() {
            return webView == null ? null : shadowOf(webView.getWebView()).getLastLoadedUrl();
        }
    }

    private static Page startPage(Intent intent) {
        Page page = new Page();
        page.controller = Robolectric.buildActivity(QyDetailPageActivityNew.class, intent).setup();
        ViewGroup container = page.controller.get().findViewById(R.id.qy_webview_container);
        page.webView = container.getChildCount() > 0 ? (AdWebView) container.getChildAt(0) : null;
        return page;
    }

    /** The next started activity, skipping the installer that the app ad's download opens. */
    private static Intent nextStarted() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && "application/vnd.android.package-archive".equals(intent.getType())) {
            ExampleActivity.log("landing: the app ad's download opened the installer");
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return intent;
    }

    private static IQyBanner loadAndShow(ExampleActivity activity, IQYNative adNative, final String codeId)
            throws Exception {
        final IQyBanner[] loaded = new IQyBanner[1];
        final boolean[] failed = new boolean[1];
        adNative.loadBannerAd(QyAdSlot.newQyBannerAdSlot().codeId(codeId).build(),
                new IQYNative.BannerAdListener() {
                    @Override
                    public void onBannerAdLoad(IQyBanner banner) {
                        ExampleActivity.log("landing: " + codeId + " onBannerAdLoad");
                        loaded[0] = banner;
                    }

                    @Override
                    public void onError(int code, String message) {
                        ExampleActivity.log("landing: " + codeId + " onError " + code + " " + message);
                        failed[0] = true;
                    }
                });
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                return loaded[0] != null || failed[0];
            }
        }, 10000);
        if (loaded[0] == null) {
            return null;
        }
        loaded[0].setBannerInteractionListener(new IQyBanner.IAdInteractionListener() {
            public void onAdShow() {
                ExampleActivity.log("landing: " + codeId + " onAdShow");
            }

            public void onAdClick() {
                ExampleActivity.log("landing: " + codeId + " onAdClick");
            }

            public void onAdClose() {
                ExampleActivity.log("landing: " + codeId + " onAdClose");
            }

            public void onRenderSuccess() {
                ExampleActivity.log("landing: " + codeId + " onRenderSuccess");
            }

            public void onAdStart() {
            }

            public void onAdStop() {
            }

            public void onAdComplete() {
            }

            public void onAdPlayError() {
            }
        });
        activity.addContentView(loaded[0].getBannerView(), new ViewGroup.LayoutParams(480, 270));
        ExampleRun.runMainLooperFor(1200);
        return loaded[0];
    }

    /** The texts of the shown TextViews under a view. */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', '|'));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
