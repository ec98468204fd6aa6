/*
 * Builds, in the constructor, a full-screen confirmation popup for an app ad from its AdItem;
 * show() displays it later. The popup holds a title with extra info lines, the app name, rating,
 * rating and download counts, icon, cover, a download button, a detail button and a row of
 * underlined links. The app-info JSON is split as in DeveloperInfoView: entries without a "url"
 * become lines under the title, and titled urls become links that open QyDetailPageActivityNew.
 * Both buttons report through ClickActions.handleButtonAction with a ClickBean naming the area
 * clicked. The download button gets a DownloadButtonPresenter, bound to the ad's click-through url
 * and apkName, as its listener.
 */
package com.norvabex.sspsdk.component.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.click.dispatch.ClickActions;
import com.norvabex.sspsdk.click.dispatch.DownloadButtonPresenter;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.feedback.FeedBackActivity;
import com.norvabex.sspsdk.ssp.activity.QyDetailPageActivityNew;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadConfirmDialog {

    /**
     * Inflated once in the constructor; each show() call wraps it in a new PopupWindow.
     */
    private final ViewGroup dialogView;
    private final View rootView;
    private final DownloadButtonView downloadButton;
    private final AdItem appInfo;

    /**
     * Shared by both buttons and told apart by view id; clicks from any other id are ignored.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            final int id = view.getId();
            if (id == R.id.qy_download_confirm_app_btn_download) {
                // Records the download button's state at tap time as the direction and, below, its
                // label as the click tag.
                ClickBean clickBean = new ClickBean
                        .ClickBeanBuilder()
                        .setView(view)
                        .setDirection(downloadButton.getState())
                        .setAction(AdClickArea.DOWN_CONFIRM_ACTION_BTN)
                        .build();
                clickBean.setClickTag(downloadButton.getLabel());
                ClickActions.handleButtonAction(view.getContext(), appInfo, clickBean);
            } else if (id == R.id.qy_download_confirm_app_btn_detail_page) {
                ClickBean clickBean = new ClickBean
                        .ClickBeanBuilder()
                        .setView(view)
                        .setAction(AdClickArea.DOWN_CONFIRM_DETAIL_BTN)
                        .build();
                ClickActions.handleButtonAction(view.getContext(), appInfo, clickBean);
            }
        }
    };

    @SuppressLint("SetTextI18n")
    public DownloadConfirmDialog(View rootView, AdItem appInfo) {
        final View view = rootView;
        this.rootView = rootView;
        this.appInfo = appInfo;
        // The title starts as the creative's title plus " >"; non-link info titles are added
        // beneath it, one per line.
        final StringBuilder builder = new StringBuilder(appInfo.getCreativeObject().optString("title") + " >");
        final String apkName = appInfo.getCreativeObject().optString("apkName");
        final HashMap<String, String> hashMap = new HashMap<>(8);

        final JSONObject appInfoJson = appInfo.getAppInfo();
        if (appInfoJson != null) {
            final Iterator<String> it = appInfoJson.keys();
            // 遍历，提取 JSONObject 中的数据，拼接到一起
            while (it.hasNext()) {
                String nextKey = it.next();
                if ("ext".equals(nextKey)) {
                    JSONArray ext = appInfoJson.optJSONArray("ext");
                    for (int i = 0; i < ext.length(); i++) {
                        JSONObject jsonObject = ext.optJSONObject(i);
                        if (jsonObject.has("url")) {
                            hashMap.put(jsonObject.optString("title"), jsonObject.optString("url"));
                        } else {
                            builder.append("\n").append(jsonObject.optString("title"));
                        }
                    }
                } else {
                    // The appName key is left out of the title lines, since the name is set
                    // separately from getAppName; every other non-ext value must be a JSON object,
                    // or has() throws on null.
                    if (!TextUtils.equals("appName", nextKey)) {
                        final JSONObject jsonObject = appInfoJson.optJSONObject(nextKey);
                        if (jsonObject.has("url")) {
                            hashMap.put(jsonObject.optString("title"), jsonObject.optString("url"));
                        } else {
                            builder.append("\n").append(jsonObject.optString("title"));
                        }
                    }
                }
            }
        }

        final float randomRatio = appInfo.getRandomRatio();
        dialogView = (ConstraintLayout) LayoutInflater.from(view.getContext()).inflate(R.layout.qy_download_confirm_dialog2, null);
        // 标题
        TextView appTitle = dialogView.findViewById(R.id.qy_download_confirm_title);
        appTitle.setText(builder);
        // 应用名称
        TextView appName = dialogView.findViewById(R.id.qy_download_confirm_app_name);
        appName.setText(appInfo.getAppName());
        // 评分
        TextView appRatio = dialogView.findViewById(R.id.qy_download_confirm_app_score_star);
        // Concatenating with "" prints the float as-is, e.g. 4.8f shows "4.8".
        appRatio.setText(randomRatio + "");
        // 评分人数
        TextView ratingCount = dialogView.findViewById(R.id.qy_download_confirm_app_score);
        String ratingCountStr = CommonUtils.formatCount(appInfo.getRandomOffset()) + "人评分";
        ratingCount.setText(ratingCountStr);
        // 下载量
        TextView downloadCount = dialogView.findViewById(R.id.qy_download_confirm_app_download_count);
        String downloadCountStr = CommonUtils.formatCount(appInfo.getRandomBase()) + "+";
        downloadCount.setText(downloadCountStr);
        // 高分精选应用
        if (randomRatio >= 4.8f) {
            TextView appLabel = dialogView.findViewById(R.id.qy_download_confirm_app_label);
            if (appLabel != null) {
                appLabel.setText("高分精选应用");
            }
        }
        // 应用介绍
        final View btnDetailPage = dialogView.findViewById(R.id.qy_download_confirm_app_btn_detail_page);
        btnDetailPage.setOnClickListener(buttonClickListener);
        // 应用图标
        QYNiceImageView iconView = dialogView.findViewById(R.id.qy_download_confirm_app_icon);
        iconView.loadImage(appInfo.getAppIcon());
        iconView.setCornerRadius(ViewUtils.dpToPx(rootView.getContext(), 5.0F));
        iconView.setOnClickListener(new View.OnClickListener() {

            // Counts taps on the icon. The check uses the value before it is incremented, so the
            // 12th tap (11 > 10) opens FeedBackActivity and resets the count.
            int clickCount = 0;

            @Override
            public void onClick(View v) {
                if (clickCount++ > 10) {
                    clickCount = 0;
                    try {
                        Intent intent = new Intent();
                        // The activity is started from the application context, which needs
                        // NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(v.getContext(), FeedBackActivity.class);
                        AppContext.getAppContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // 封面
        QYNiceImageView infoView = dialogView.findViewById(R.id.qy_download_confirm_cover_image);
        // The null check lets the layout leave out the cover view.
        if (infoView != null) {
            infoView.loadImage(appInfo.getCoverUrl());
            infoView.setCornerRadius(ViewUtils.dpToPx(rootView.getContext(), 10.0F));
        }
        // 下载键
        downloadButton = dialogView.findViewById(R.id.qy_download_confirm_app_btn_download);
        downloadButton.setRadius(ViewUtils.dpToPx(rootView.getContext(), 10.0F));
        final DownloadButtonPresenter downloadButtonPresenter = new DownloadButtonPresenter(downloadButton);
        // The presenter is bound to the click-through url and apkName and then set as the button's
        // listener; the OnClickListener set next is separate and handles the taps.
        downloadButtonPresenter.bind(appInfo.getClickThroughUrl(), apkName);
        downloadButton.setListener(downloadButtonPresenter);
        downloadButton.setOnClickListener(buttonClickListener);
        downloadButton.setBackgroundCoverColor(ContextCompat.getColor(rootView.getContext(), R.color.qy_trueview_dw_btn_color));
        downloadButton.setTextCoverColor(ContextCompat.getColor(rootView.getContext(), R.color.qy_trueview_downloading_btn_color));
        // 应用其他信息
        final LinearLayout detailLinkLayout = dialogView.findViewById(R.id.qy_download_confirm_app_detail_link);
        int i = 0;
        final Set<Map.Entry<String, String>> entries = hashMap.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            final TextView detailLink = createDetailLink(entry.getKey(), entry.getValue());
            // Replaces the 30% black set in createDetailLink with opaque black.
            detailLink.setTextColor(0xFF000000);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The post-increment leaves the first link flush left and gives each later link a 10
            // dp left gap.
            if (i++ != 0) {
                params.leftMargin = ViewUtils.dpToPx(rootView.getContext(), 10.0F);
            }
            detailLinkLayout.addView(detailLink, params);
        }
    }

    /**
     * Makes an underlined 10 sp link. A tap opens url in QyDetailPageActivityNew through a
     * parcelled QyWebViewDataBean whose enabled flag is false, and start failures are ignored.
     */
    private TextView createDetailLink(String title, final String url) {
        final View rootView = this.rootView;
        final TextView textView = new TextView(rootView.getContext());
        textView.setText(title);
        textView.setTextColor(0x4D000000);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textView.setTextSize(10.0F);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent();
                intent.setClass(AppContext.getAppContext(), QyDetailPageActivityNew.class);
                intent.setAction(Intent.ACTION_VIEW);
                QyWebViewDataBean dataBean = new QyWebViewDataBean();
                dataBean.setWebUrl(url);
                dataBean.setEnabled(false);
                intent.putExtra("dataBean", dataBean);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    AppContext.getAppContext().startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        return textView;
    }

    public boolean show(View anchorView) {
        try {
            // -1 is MATCH_PARENT in both directions, and true makes the popup focusable.
            final PopupWindow popup = new PopupWindow(dialogView, -1, -1, true);
            popup.setContentView(dialogView);
            // A tap anywhere on the dialog that no clickable child consumes dismisses the popup.
            dialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });
            // A null window token means the anchor is not attached to a window, where
            // showAtLocation cannot show the popup, so false is returned instead.
            if (anchorView.getWindowToken() == null) {
                return false;
            }
            popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

            // True only after the popup has been shown; any throwable falls through to false.
            return true;
        } catch (Throwable ignore) {
            appInfo.getPosition();
        }
        return false;
    }
}
