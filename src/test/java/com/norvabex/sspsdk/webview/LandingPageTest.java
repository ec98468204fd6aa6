package com.norvabex.sspsdk.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.TestHost;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.component.webview.AdWebView;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.feedback.FeedBackActivity;
import com.norvabex.sspsdk.feedback2.FeedbackPopup;
import com.norvabex.sspsdk.ssp.activity.QyDetailPageActivityNew;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {

    @Test
    public void clickOpensDetailPageThatLoadsTheClickThroughUrlAndBackReportsStayTime() throws Exception {
        IQyBanner banner = load("banner_image");
        banner.getBannerView().performClick();
        ActivityController<QyDetailPageActivityNew> page = startedPage();
        assertTrue(url(page).endsWith("/creative/landing.html?cr=201"));

        final List<Long> stay = new ArrayList<>();
        AppUtils.callback = new AppUtils.LongCallback() {
            @Override
            public void onResult(long value) {
                stay.add(value);
            }
        };
        ActivityController<QyDetailPageActivityNew> again =
                Robolectric.buildActivity(QyDetailPageActivityNew.class, page.getIntent()).setup();
        again.get().findViewById(R.id.qy_detail_page_back).performClick();
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
        assertEquals(1, stay.size());
        assertTrue(stay.get(0) >= 0);
        assertNull(AppUtils.callback);
    }

    @Test
    public void deepLinkToAnAppThatIsNotInstalledFallsBackToTheClickThroughPage() throws Exception {
        load("banner_deeplink").getBannerView().performClick();
        assertTrue(url(startedPage()).endsWith("/creative/landing.html?cr=204"));
    }

    @Test
    public void javaScriptAlertConfirmAndPromptShowNativeDialogs() throws Exception {
        load("banner_image").getBannerView().performClick();
        WebView webView = webView(startedPage());
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        final List<String> done = new ArrayList<>();
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                done.add(result instanceof JsPromptResult
                        ? String.valueOf(((JsPromptResult) result).getStringResult()) : String.valueOf(result.getResult()));
            }
        };
        String origin = "http://127.0.0.1:1/a-long-origin-path";

        // The alert is answered at once; its dialog stays until the person taps OK.
        assertTrue(chrome.onJsAlert(webView, origin, "hi", new JsResult(receiver)));
        AlertDialog alert = latestDialog();
        assertEquals("[true]", done.toString());
        assertEquals("来自http://127.0.0.1:1/a...的消息", text(alert, R.id.alertTitle));
        assertEquals("hi", text(alert, android.R.id.message));
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        // (Robolectric's JsResult records cancel() instead of answering the receiver.)
        JsResult refused = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(webView, origin, "sure?", refused));
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(((ShadowJsResult) Shadow.extract(refused)).wasCancelled());
        assertTrue(chrome.onJsConfirm(webView, origin, "sure?", new JsResult(receiver)));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(chrome.onJsPrompt(webView, origin, "name?", "def", new JsPromptResult(receiver)));
        AlertDialog prompt = latestDialog();
        EditText input = TestHost.find(prompt.getWindow().getDecorView(), EditText.class);
        assertEquals("def", input.getText().toString());
        input.setText("typed");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[true, true, typed]", done.toString());
    }

    @Test
    public void sslErrorIsCancelledUnlessTheAdLetsThePersonProceed() throws Exception {
        final List<String> calls = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                calls.add("proceed");
            }

            @Override
            public void cancel() {
                calls.add("cancel");
            }
        };
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("to", "by", "20200101000000Z", "20300101000000Z"), "https://x/");

        load("banner_image").getBannerView().performClick();
        WebView plain = webView(startedPage());
        shadowOf(plain).getWebViewClient().onReceivedSslError(plain, handler, error);
        AlertDialog warning = latestDialog();
        assertEquals("[cancel]", calls.toString());
        assertTrue(text(warning, android.R.id.message).endsWith("错误码：3"));
        assertEquals(View.GONE, warning.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        warning.dismiss();

        // banner_app's landing page carries chooseDialog 1: the person may go on, and then later
        // errors proceed without asking.
        calls.clear();
        openAppDetailPage(load("banner_app"));
        WebView allowing = webView(startedPage());
        shadowOf(allowing).getWebViewClient().onReceivedSslError(allowing, handler, error);
        assertEquals("[]", calls.toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(allowing).getWebViewClient().onReceivedSslError(allowing, handler, error);
        assertEquals("[proceed, proceed]", calls.toString());
    }

    @Test
    public void shareAsksThenOpensThePageInABrowser() throws Exception {
        load("banner_image").getBannerView().performClick();
        ActivityController<QyDetailPageActivityNew> page = startedPage();
        page.get().findViewById(R.id.qy_detail_page_share).performClick();
        AlertDialog ask = latestDialog();
        assertEquals("使用浏览器打开？", text(ask, R.id.alertTitle));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url(page), browser.getDataString());
    }

    @Test
    public void appLandingPageShowsTheDownloadButtonAndDeveloperInfoWhoseLinkOpensAPopup() throws Exception {
        openAppDetailPage(load("banner_app"));
        QyDetailPageActivityNew page = startedPage().get();
        ViewGroup button = page.findViewById(R.id.qy_web_view_download_btn);
        assertTrue(button.isShown());
        assertTrue(button.getChildAt(0) instanceof DownloadButtonView);
        TextView info = page.findViewById(R.id.qy_card_app_developer_info);
        assertTrue(info.isShown());
        assertTrue(info.getText().toString(),
                info.getText().toString().startsWith("Shop App | Developer: Stand-in Studio | Version 1.0 | "));

        // A tap on the "Privacy" link: LinkMovementMethod calls its span.
        Spanned text = (Spanned) info.getText();
        for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if ("Privacy".equals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())) {
                link.onClick(info);
            }
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getContentView();
        assertEquals("Privacy", ((TextView) content.findViewById(R.id.qy_app_developer_info_webview_title)).getText());
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/creative/landing.html?privacy=203"));
        assertEquals(0.3f, page.getWindow().getAttributes().alpha, 0.001f);
        content.findViewById(R.id.qy_app_developer_info_webview_close).performClick();
        assertFalse(popup.isShowing());
        assertEquals(1f, page.getWindow().getAttributes().alpha, 0.001f);
    }

    @Test
    public void feedbackPopupPassesTheChosenReasonAndRestoresTheWindow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        final List<String> chosen = new ArrayList<>();
        new FeedbackPopup(activity).setFeedbackListener(new FeedbackPopup.FeedbackListener() {
            @Override
            public void onFeedbackSelected(int type, String description) {
                chosen.add(type + ":" + description);
            }
        }).showAt(anchor);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(0.3f, activity.getWindow().getAttributes().alpha, 0.001f);
        popup.getContentView().findViewById(R.id.qy_feedback_item2).performClick();
        assertFalse(popup.isShowing());
        assertEquals(1f, activity.getWindow().getAttributes().alpha, 0.001f);
        assertEquals("[10000:看过太多次了]", chosen.toString());
    }

    static IQyBanner load(String codeId) throws Exception {
        IQYNative loader = TestHost.start();
        final IQyBanner[] loaded = new IQyBanner[1];
        loader.loadBannerAd(QyAdSlot.newQyBannerAdSlot().codeId(codeId).setAutoDownloadInLandingPage(false).build(),
                new IQYNative.BannerAdListener() {
            @Override
            public void onBannerAdLoad(IQyBanner banner) {
                loaded[0] = banner;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        assertTrue(TestHost.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0] != null;
            }
        }, 10000));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.setContentView(loaded[0].getBannerView(), new ViewGroup.LayoutParams(480, 270));
        idle();
        return loaded[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PopupWindow openAppDetailDialog(IQyBanner app) {
        app.getBannerView().performClick();
        PopupWindow dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void openAppDetailPage(IQyBanner app) {
        PopupWindow dialog = openAppDetailDialog(app);
        dialog.getContentView().findViewById(R.id.qy_download_confirm_app_btn_detail_page).performClick();
        dialog.dismiss();
    }

    static void assertFeedbackActivityStarted() {
        Intent intent = TestHost.started(FeedBackActivity.class);
        Activity feedback = Robolectric.buildActivity(FeedBackActivity.class, intent).setup().get();
        assertTrue(findText(feedback.getWindow().getDecorView()).contains("/mixer?"));
    }

    static ActivityController<QyDetailPageActivityNew> startedPage() {
        Intent intent = TestHost.started(QyDetailPageActivityNew.class);
        return Robolectric.buildActivity(QyDetailPageActivityNew.class, intent).setup();
    }

    private static WebView webView(ActivityController<QyDetailPageActivityNew> page) {
        ViewGroup container = page.get().findViewById(R.id.qy_webview_container);
        return ((AdWebView) container.getChildAt(0)).getWebView();
    }

    static String url(ActivityController<QyDetailPageActivityNew> page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    private static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String findText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(findText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
