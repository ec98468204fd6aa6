/*
 * Hosts an ad landing page in a WebView, inflated into a layout that supplies a progress bar, a
 * web container and a slot for a bottom download button. The constructor reads the download target
 * and a JSON block of extras from the data bean. It then builds the WebView, applies the
 * landing-page options and may start a download at once. That order matters because the options
 * set canDownloadApk and may create the button before any download runs. Page-triggered downloads
 * and the bottom button both lead to handleDownloadClick, while link navigation goes through
 * handleUri, which checks the userTouched flag set by touch interception.
 */
package com.norvabex.sspsdk.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.click.dispatch.DownloadButtonPresenter;
import com.norvabex.sspsdk.overlay.RewardVideoCard;
import com.norvabex.sspsdk.toast.ToastUtil;
import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.download2.DownloadManager;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdWebView extends RelativeLayout implements View.OnClickListener {

    private final Context context;
    private final QyWebViewDataBean dataBean;
    private AdWebViewCore webView;
    private ProgressBar progressBar;

    private DownloadButtonView downloadButton = null;
    /**
     * Built on the first download that gets past the installed-app check, then reused for every
     * later start, so it keeps the url value from that moment.
     */
    private ApkDownloadConfig downloadTask = null;

    // 下载地址
    private String url;
    // 安装包名称
    private String appName;
    private JSONObject extInfo; // 落地页携带的信息
    /**
     * Every use casts this to RewardVideoCard, so whatever is set must be that type or those calls
     * throw ClassCastException.
     */
    private WebViewListener listener;

    // 是否允许在落地页中直接下载apk
    private boolean canDownloadApk = true;

    // 触摸相关信息
    private volatile boolean userTouched = false;
    // 当前落地页包含的js信息
    private final List<String> lpSdkUrls = new ArrayList<>();

    public AdWebView(@NonNull Context context, @NonNull QyWebViewDataBean dataBean) {
        super(context);
        this.context = context;
        this.dataBean = dataBean;

        this.url = dataBean.getDownloadUrl();
        this.appName = dataBean.getApkName();
        // The bean's description is queued as the first script to inject. If the icon-URL value
        // fails JSON parsing, extInfo stays null, which turns off every option in
        // initLandingPageInfo and the chooseDialog check.
        try {
            lpSdkUrls.add(this.dataBean.getDescription());
            this.extInfo = new JSONObject(dataBean.getIconUrl());
        } catch (Exception ignored) {
        }

        // Attaching to this must come first, because initViews and the later steps look up their
        // children with findViewById.
        LayoutInflater.from(context).inflate(R.layout.qy_layout_web_view, this, true);

        initViews();
        initLandingPageInfo();
        autoDownloadIfNeeded();
    }

    // 初始化落地页
    private void initViews() {
        progressBar = findViewById(R.id.qy_web_view_progressbar);
        FrameLayout layout = findViewById(R.id.qy_web_view_container);
        if (this.webView == null) {
            // The WebView gets the application context, while the two clients below receive the
            // original context.
            this.webView = new AdWebViewCore(context.getApplicationContext(), null);
        }
        webView.setWebChromeClient(new ChromeClient(this.context));
        BaseWebViewClient baseClient = new LandingPageClient(context);
        // optInt falls back to 0 when the key is absent, so only an explicit 1 turns on
        // setAllowProceed.
        if (extInfo != null && extInfo.optInt("chooseDialog", 0) == 1) {
            baseClient.setAllowProceed(true);
        }
        webView.setWebViewClient(baseClient);

        // 针对下载处理
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // 判断是否为apk下载
                try {
                    // The name comes from the URL and Content-Disposition: a link ending in
                    // "game.apk" yields "game.apk" and takes the APK path. getExtraFlags() == 1
                    // forces that path whatever the name.
                    String fileName = URLUtil.guessFileName(url, contentDisposition,
                            null);
                    if ((!TextUtils.isEmpty(fileName) && fileName.endsWith(".apk"))
                            || dataBean.getExtraFlags() == 1) {
                        // Replacing url lets the button and a not-yet-built download config use
                        // the address the page requested.
                        AdWebView.this.url = url;
                        showDownloadButton();
                        // Type 1 marks a page-initiated download, which respects canDownloadApk
                        // and asks for confirmation first.
                        handleDownloadClick(1);
                    } else {
                        // The return value is ignored. An http or https link makes handleUri
                        // return false, so nothing opens for it here.
                        handleUri(AdWebView.this, Uri.parse(url));
                    }
                } catch (Exception e) {
                }
                // Runs after every download event, including ones whose handling threw and was
                // swallowed above.
                if (listener != null) {
                    ((RewardVideoCard)listener).checkQuickTap();
                }
            }
        });
        // Index 0 keeps the WebView beneath views added later, such as the developer info strip.
        layout.addView(webView, 0, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Loading starts before initLandingPageInfo adds the lpSdks entries. onPageFinished reads
        // lpSdkUrls when it fires, not at this point.
        webView.loadUrl(dataBean.getWebUrl());
    }

    // 落地页其他信息
    private void initLandingPageInfo() {
        // Either condition skips every option, leaving canDownloadApk true and no button created
        // here.
        if (!dataBean.isEnabled() || extInfo == null) return;

        try {
            JSONObject landingPageBtn = extInfo.optJSONObject("landingPageBtn");
            if (dataBean.isNeedConfirm()) {
                // showType defaults to 1, so only a different explicit value keeps the button
                // hidden until a download event or a direct download asks for it.
                int showType = 1;
                if (null != landingPageBtn && landingPageBtn.has("showType")) {
                    showType = landingPageBtn.optInt("showType", showType);
                }
                if (showType == 1) {
                    showDownloadButton();
                }
            }

            // 开发者信息
            JSONObject devInfo = extInfo.optJSONObject("appInfo");
            if (devInfo != null) {
                TextView devInfoView = DeveloperInfoView.build(context, devInfo);
                devInfoView.setGravity(Gravity.CENTER);
                devInfoView.setBackgroundResource(R.drawable.qy_black_gradient_bg);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                FrameLayout layout = findViewById(R.id.qy_web_view_container);
                // Index -1 appends the strip, drawing it over the page at the container's bottom.
                layout.addView(devInfoView, -1, lp);
            }

            // SDK信息
            JSONArray lpSdks = extInfo.optJSONArray("lpSdks");
            if (lpSdks != null) {
                try {
                    // Entries follow the description URL in array order, and each becomes a script
                    // tag in onPageFinished.
                    for (int i = 0; i < lpSdks.length(); i++) {
                        lpSdkUrls.add(lpSdks.optString(i));
                    }
                } catch (Exception e) {
                    Logger.logError("ssp_sdk", "ssp_web_view", e);
                }
            }

            // 是否允许在落地页中直接下载apk
            canDownloadApk = extInfo.optBoolean("canDownloadApk", true);
        } catch (Exception e) {
            // Any exception stops the remaining options, so later settings such as canDownloadApk
            // keep their defaults.
            Logger.logError("ssp_web_view",  "setAdLandingPageView extInfo is null", e);
        }
    }

    // 展示最底部的下载按钮
    private void showDownloadButton() {
        // The button is created at most once, only when confirmation is required and a download
        // URL exists.
        if (!dataBean.isNeedConfirm()) return;
        if (downloadButton != null) return;

        if (AppUtils.isNullOrEmpty(url)) {
            return;
        }
        if (AppUtils.isNullOrEmpty(appName)) {
            // An empty app name falls back to the hex MD5 of the URL, so installed checks and
            // download names still get a stable value.
            appName = CommonUtils.md5Hex(url);
        }

        FrameLayout layout = findViewById(R.id.qy_web_view_download_btn);
        downloadButton = new DownloadButtonView(context);
        downloadButton.setRadius(ViewUtils.dpToPx(context, 8.0F));
        downloadButton.setStrokeWidth(ViewUtils.dpToPx(context, 3.0F));
        DownloadButtonPresenter presenter = new DownloadButtonPresenter(downloadButton, "detail_page");
        // The presenter is bound to the bean's own download URL and APK name, not to the url and
        // appName fields, which may have been replaced.
        presenter.bind(dataBean.getDownloadUrl(), dataBean.getApkName());
        downloadButton.setListener(presenter);
        downloadButton.setOnClickListener(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(context, 42.0F));
        lp.setMargins(0, ViewUtils.dpToPx(context, 10.0F), 0,  ViewUtils.dpToPx(context, 14.0F));
        // Clearing the slot first means it only ever holds this one button.
        layout.removeAllViews();
        layout.addView(downloadButton, lp);
        layout.setVisibility(VISIBLE);
    }

    // 直接下载
    private void autoDownloadIfNeeded() {
        // Runs inside the constructor, so listener is always null here and the click below never
        // reaches openHalfWebView.
        if (!dataBean.isDirectDownload()) return;

        if (downloadButton == null) {
            showDownloadButton();
        }

        // State 1 is the one the code reports as already added to the download manager, so the
        // click is skipped then. The click goes through onClick as type 2, without the dialog.
        if (downloadButton != null && downloadButton.getState() != 1) {
            // 点击开始下载。
            downloadButton.performClick();
        }

    }

    private void handleDownloadClick(int type) {
        // Type 1 comes from a WebView download event, type 2 from the button or a confirmed
        // dialog; only type 1 is blocked when canDownloadApk is false.
        if (type == 1 && !canDownloadApk) {
            // 提示用户去下载
            ToastUtil.showToast(context, "请点击最底部的【下载按钮】进行下载。");
            return;
        }

        // The button label, or else appName, serves as the identifier for the installed check and
        // app launch.
        String downloadLabel = downloadButton == null ? null : downloadButton.getLabel();
        String label = TextUtils.isEmpty(downloadLabel) ? appName : downloadLabel;

        // An installed app is never downloaded: the deeplink is tried first, then a plain launch,
        // and an error toast shows if both fail.
        if (AppUtils.isAppInstalled(label)) {
            final String deeplink = dataBean.getDeeplink();

            if (AppUtils.openDeepLink(true, context, deeplink, label)) {
                return;
            }

            // 直接启动应用。
            boolean flag = AppUtils.launchApp(context, label);
            if (flag) return;

            // 异常
            ToastUtil.showToast(context, "发生未知错误。");
            return;
        }

        // 下载
        if (downloadTask == null) {
            downloadTask = new ApkDownloadConfig.Builder()
                    .setApkName(appName)
                    .setAppName(dataBean.getAppTitle())
                    .setAppIcon(dataBean.getLandingUrl())
                    .setDownloadUrl(url)
                    .setSourceUrl(dataBean.getDeeplink())
                    .setExtraJson(dataBean.getAppName()).build();
        }

        // State 1 with type 1 only shows a toast, while state 1 with type 2 starts the download
        // again. Any other state asks first for type 1 and starts directly for type 2.
        if (downloadButton != null && downloadButton.getState() == 1) {
            if (1 == type) {
                ToastUtil.showToast(context, "已添加下载管理器中");
            } else if (2 == type) {
                DownloadManager.getInstance().startDownload(downloadTask);
            }
        } else {
            if (1 == type) {
                AlertDialog.Builder ib = new AlertDialog.Builder(context)
                        .setTitle("是否下载该应用？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The state is checked again on confirm because it may change
                                // while the dialog is open. Otherwise the call repeats as type 2,
                                // which skips both the canDownloadApk check and the dialog.
                                if (downloadButton != null && downloadButton.getState() == 1) {
                                    ToastUtil.showToast(context, "已添加下载管理器中");
                                } else {
                                    handleDownloadClick(2);
                                }
                            }
                        });
                ib.create().show();
            } else {
                DownloadManager.getInstance().startDownload(downloadTask);
            }
        }
    }

    /**
     * Returns true when the URI was consumed and the WebView must not load it. A null scheme
     * returns false without reaching the quick-tap handler.
     */
    static boolean handleUri(AdWebView adWebView, Uri uri) {
        if (adWebView == null) {
            throw new NullPointerException();
        }

        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }

        // Every URI with a scheme reaches this handler, http ones included.
        if (adWebView.listener != null) {
            ((RewardVideoCard)adWebView.listener).handleQuickTap(uri.toString());
        }

        // 处理电话逻辑
        scheme = scheme.toLowerCase();
        if (scheme.equals("tel")) {
            // 调用系统 拨号界面
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                adWebView.context.startActivity(intent);
            } catch (Exception e) {
                Logger.logWarning("ssp_web_view",  "handlerNewUri: ", e);
            }
            // Returns true even if no dialer was found, so the WebView never tries to load a tel
            // link.
            return true;
        }


        // startsWith sends both http and https to the final false, letting the WebView load them.
        if (!scheme.startsWith("http")) {

            // 除http协议外，均需要用户触点。
            if (!adWebView.userTouched && adWebView.dataBean.isFromDetailPage()) {
                return true;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                adWebView.context.startActivity(intent);
            } catch (Exception e) {
                Logger.logWarning("ssp_web_view",  "handlerNewUri: ", e);
            }

            return true;

        }

        return false;
    }

    public AdWebViewCore getWebView() {
        return webView;
    }

    public void setListener(WebViewListener listener) {
        this.listener = listener;
    }

    /**
     * Any intercepted gesture, scrolls included, sets the flag, and nothing clears it afterwards.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 记录用户已触摸
        userTouched = true;
        return super.onInterceptTouchEvent(ev);
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * After release this reports true even though goBack then does nothing.
     */
    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void enableJavaScript() {
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
        }
    }

    public void disableJavaScript() {
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
        }
    }

    public void release() {
        if (webView != null) {
            // Removing the children detaches the WebView before destroy, and nulling the fields
            // turns later calls into no-ops.
            removeAllViews();
            webView.destroy();
        }
        webView = null;
        progressBar = null;
        ViewUtils.cancelAndRemove(null, true);
    }

    private class ChromeClient extends BaseWebChromeClient {
        ChromeClient(Context context) {
            super(context);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar != null) {
                progressBar.setProgress(newProgress);
            }
        }
    }

    private class LandingPageClient extends BaseWebViewClient {
        LandingPageClient(@NonNull Context context) {
            super(context);
        }

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            if (null != progressBar) {
                progressBar.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (null != progressBar) {
                progressBar.setVisibility(GONE);
            }
            // 注入SDK
            if (Build.VERSION.SDK_INT <= 21) {
                return;
            }
            // Fires for every finished page, so each navigation appends the script tags again.
            // JSONObject.quote turns each URL into an escaped JavaScript string literal.
            for (int i = 0; i < lpSdkUrls.size(); i++) {
                String url1 = lpSdkUrls.get(i);
                StringBuilder builder = new StringBuilder();
                // 在落地页中加入js代码
                builder.append("var newscript = document.createElement(\"script\");");
                builder.append("newscript.src=");
                builder.append(JSONObject.quote(url1));
                builder.append(";");
                builder.append("newscript.setAttribute(\"charset\", \"utf-8\");");
                builder.append("document.body.appendChild(newscript);");
                if (null != view) {
                    view.evaluateJavascript(builder.toString(), null);
                }
            }
        }

        /**
         * The string overload serves older platforms, and the request overload below serves newer
         * ones. Both defer to handleUri first.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (handleUri(AdWebView.this, Uri.parse(url))) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            if (handleUri(AdWebView.this, url)) {
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, request);
            }
        }
    }

    /**
     * Callers are expected to pass a RewardVideoCard, since this interface declares nothing that
     * the casts could use instead.
     */
    public interface WebViewListener {

    }

    @Override
    public void onClick(View v) {
        // 点击最下面的下载按钮
        if (v == downloadButton) {
            // The button uses type 2, so a click starts or restarts the download without the
            // confirmation dialog before the half web view opens.
            handleDownloadClick(2);
            if (listener != null) {
                ((RewardVideoCard)listener).openHalfWebView();
            }
        }
    }

}
