/*
 * Builds an ad banner as a ConstraintLayout whose children are all created in code and arranged by
 * one of several layouts, picked by the style's ordinal. bindAd must run first. It copies the
 * AdItem's fields, creates the cover image, badge, close icon and optional download button, ties
 * them to one another by id, and installs the click or touch handling. showInteraction can then
 * add a shake or slide hint over the cover. Touches recorded in dispatchTouchEvent become a
 * ClickBean in onClick or the shake callback, and dispatchAction passes it to the weakly held
 * ClickListener, after which the destroyed flag stops the hint from showing again.
 */
package com.norvabex.sspsdk.ad.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Constraints;
import android.support.constraint.Guideline;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.norvabex.sspsdk.QyBannerStyle;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.click.dispatch.DownloadButtonPresenter;
import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.feedback2.ClickListener;
import com.norvabex.sspsdk.feedback2.FeedbackPopup;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.StrategyConfig;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.component.interaction.Playable;
import com.norvabex.sspsdk.component.interaction.QySharkView;
import com.norvabex.sspsdk.component.interaction.ShakeCallback;
import com.norvabex.sspsdk.component.interaction.SlideHintView;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.component.webview.DeveloperInfoView;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdInteractType;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also serves as the click listener for its own children and as the cover image's load Callback,
 * whose status onResult forwards to the ClickListener.
 */
class BannerView extends ConstraintLayout implements View.OnClickListener, Callback<Integer> {

    protected boolean clickable = false;
    /**
     * When false, bindAd sets no click or touch listener on the banner and its cover.
     */
    protected boolean clickEnabled = true;
    /**
     * Filled from the AdItem by bindAd; the layout code reads these fields rather than the AdItem.
     */
    protected QyBannerStyle style;
    protected AdItem adInfo;
    protected String templateType;
    protected String coverUrl;
    protected String titleText;
    /**
     * productName and advertiserName both start as the app name, but the second-ordinal layout
     * overwrites advertiserName with a prefixed label.
     */
    protected String productName;
    protected String advertiserName;
    protected String iconUrl;
    protected String downloadUrl;
    protected String apkName;
    protected AdInteractType downloadType;

    // Interaction component: shake view or slide hint view
    private Playable sharkView;
    /**
     * Caption under the interaction hint; moveSharkToTarget hides it when the shake icon moves,
     * and the slide timer hides it after five seconds.
     */
    private TextView actionTitle;

    /**
     * Created only for direct-download ads, and then returned among the click targets.
     */
    private View overlayView = null;
    // 核心视图
    protected View coreView = null;
    // 是否展示关闭按钮
    private boolean showClose = true;
    /**
     * closeIcon is created for every non-html bind but added to the layout only when showClose is
     * true; onClick recognises it by identity.
     */
    private ImageView closeIcon = null;
    private ImageView badgeIcon = null;

    // 开发者信息标签
    private TextView tagText = null;
    /**
     * Held weakly, so the banner does not keep the listener alive; unless the caller keeps its own
     * reference, clicks are dropped without notice once it is collected.
     */
    protected WeakReference<ClickListener> listener;

    /**
     * Screen coordinates of the latest ACTION_DOWN, sent as the click position.
     */
    protected float touchRawStartX = 0;
    protected float touchRawStartY = 0;

    /**
     * Coordinates of the latest ACTION_DOWN relative to this view, with -999 until the first
     * touch. In this class the end point is written only on ACTION_DOWN, so it always equals the
     * start point.
     */
    protected float touchStartX = -999;
    protected float touchStartY = -999;
    protected float touchEndX = -999;
    protected float touchEndY = -999;

    /**
     * Empty placeholder view marking where the shake icon shrinks to; only some layouts create it,
     * and moveSharkToTarget does nothing while it is null.
     */
    private View sharkTargetView = null;

    private TextView titleView = null;
    private TextView infoView = null;
    private DownloadButtonView downloadButton = null;
    /**
     * Filled in by a layout branch just before addDownloadButton, which adds the button with these
     * parameters.
     */
    private LayoutParams downloadButtonLp;
    /**
     * Shake configuration; when enabled, showInteraction uses the shake hint in its minimum-count
     * progress mode whatever the ad's action type.
     */
    private StrategyConfig shakeInfo;

    /**
     * Attached only as the callback of a QySharkView, which is why onShake can cast sharkView to
     * that type.
     */
    private class ShakeAction extends ShakeCallback {

        /**
         * True when the shake view was started with the configured minimum-count progress; it
         * selects SHAKE_TEMPLATE instead of SHAKE as the click area.
         */
        private final boolean template;

        ShakeAction(View view, boolean template) {
            super(view);
            this.template = template;
        }

        @Override
        public void onShake() {
            AdClickArea clickArea = template ? AdClickArea.SHAKE_TEMPLATE : AdClickArea.SHAKE;
            final ClickBean.ClickBeanBuilder builder = new ClickBean.ClickBeanBuilder();
            ClickBean clickBean = builder.setAction(clickArea).setView((QySharkView) sharkView)
                .setTag(CommonUtils.describeViewRect((QySharkView) sharkView)).build();
            // Copies the button's state and label the same way onClick does, so shake clicks and
            // tap clicks carry the same fields.
            if (downloadButton != null) {
                clickBean.setClickDirection(downloadButton.getState());
                clickBean.setClickTag(downloadButton.getLabel());
            }
            dispatchAction(clickBean);
        }
    }

    /**
     * Set by dispatchAction; once it is true, showInteraction returns at once and showContent no
     * longer restarts the shake view.
     */
    private boolean destroyed = false;

    public BannerView(@NonNull Context context) {
        super(context);
    }

    /**
     * Call it once, after setShowClose and setClickEnabled, because both flags are read only here.
     * All children are created and constrained here, so nothing appears until an ad is bound.
     */
    @SuppressLint("Clickable((View) mInteractionView)accessibility")
    public void bindAd(AdItem adInfo, boolean clickable, QyBannerStyle style) {
        // Many constraints below name qy_banner_view for the banner's own edges, so the banner
        // carries that id.
        setId(R.id.qy_banner_view);
        this.adInfo = adInfo;
        this.style = style;
        this.clickable = clickable;
        coverUrl = adInfo.getCoverUrl();
        templateType = adInfo.getTemplateType();
        productName = adInfo.getAppName();
        advertiserName = adInfo.getAppName();
        iconUrl = adInfo.getAppIcon();
        downloadUrl = adInfo.getClickThroughUrl();
        // Drives three decisions: UNKNOWN creates no button, DIRECT_DOWNLOAD adds it hidden in the
        // image-only layouts, and any other type shows the app name as the button text.
        downloadType = adInfo.getClickType();
        shakeInfo = adInfo.getActConfig();
        JSONObject configObj = adInfo.getCreativeObject();
        // optString returns an empty string rather than null for a missing key, and several
        // layouts hide or blank the title when titleText is empty.
        titleText = configObj.optString("title");
        apkName = configObj.optString("apkName");

        // html 模板不在此处布局
        if ("html".equals(templateType)) {
            return;
        }

        // Direct-download ads get an extra plain view, added without layout params and later
        // listed by getClickTargets.
        if (this.adInfo.isDirectDownloadType()) {
            overlayView = new View(getContext());
            addView(overlayView);
        }

        closeIcon = new ImageView(getContext());
        closeIcon.setId(R.id.qy_banner_close_icon);
        closeIcon.setImageResource(R.drawable.qy_close_black);
        closeIcon.setScaleType(ScaleType.CENTER_INSIDE);
        // Sends close taps to onClick, which opens the feedback popup instead of reporting an
        // ordinary click.
        closeIcon.setOnClickListener(this);

        // Creates coreView with the id qy_banner_core, which nearly every layout below anchors to.
        initCoreImage();

        badgeIcon = new ImageView(getContext());
        badgeIcon.setId(R.id.qy_ad_badge);
        badgeIcon.setImageResource(R.drawable.qy_ad_icon);
        badgeIcon.setScaleType(ScaleType.FIT_XY);

        // UNKNOWN types get no button, so downloadButton stays null and later code checks for
        // that.
        if (!AdInteractType.UNKNOWN.equals(downloadType)) {
            downloadButton = new DownloadButtonView(getContext());
            downloadButton.setId(R.id.qy_banner_download_btn);
            downloadButton.setWidth(ViewUtils.dpToPx(getContext(), 85));
            downloadButton.setHeight(ViewUtils.dpToPx(getContext(), 30));
            downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            downloadButton.setBackgroundColor(0xFF0CC465);
            downloadButton.setTextCoverColor(0xFFFFFFFF);
            // Direct-download ads get no presenter and no click listener on the button here;
            // otherwise the presenter, bound to the click-through URL and APK name, becomes the
            // button's listener.
            if (!this.adInfo.isDirectDownloadType()) {
                DownloadButtonPresenter presenter = new DownloadButtonPresenter(downloadButton, null);
                presenter.bind(downloadUrl, apkName);
                downloadButton.setListener(presenter);
                downloadButton.setOnClickListener(this);
            }
            // 非直接下载样式：按钮默认文字为应用名称
            if (!AdInteractType.DIRECT_DOWNLOAD.equals(downloadType)) {
                downloadButton.setDefaultText(this.adInfo.getAppName());
            }
        }

        // 按样式布局
        switch (this.style.ordinal()) {
            case 1: {
                // Pinned on all four edges with a ratio, the cover fits inside the banner at the
                // style's aspect ratio.
                LayoutParams coreP = new Constraints.LayoutParams(0, 0);
                coreP.topToTop = coreP.leftToLeft = coreP.rightToRight = coreP.bottomToBottom = R.id.qy_banner_view;
                coreP.dimensionRatio = getImageRatio();
                addView(coreView, coreP);

                titleView = new TextView(getContext());
                titleView.setId(R.id.qy_banner_title);
                titleView.setText(titleText);
                titleView.setTextColor(Color.WHITE);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 16));
                titleView.getPaint().setFakeBoldText(true);
                titleView.setSingleLine();
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                LayoutParams titleLP = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Tied to the cover's bottom so the white title lies over the image; the 60dp
                // right margin leaves room for the shake target beside it.
                titleLP.leftToLeft = titleLP.rightToRight = titleLP.bottomToBottom = R.id.qy_banner_core;
                titleLP.leftMargin = ViewUtils.dpToPx(getContext(), 12);
                titleLP.rightMargin = ViewUtils.dpToPx(getContext(), 60);
                titleLP.bottomMargin = ViewUtils.dpToPx(getContext(), 7);
                addView(titleView, titleLP);

                // Square placeholder as tall as the title, at the cover's right, where the shake
                // icon will shrink to.
                sharkTargetView = new View(getContext());
                sharkTargetView.setId(R.id.qy_banner_shark_target_icon);
                LayoutParams sharkTargetLP = new LayoutParams(0, 0);
                sharkTargetLP.dimensionRatio = "1:1";
                sharkTargetLP.topToTop = sharkTargetLP.bottomToBottom = R.id.qy_banner_title;
                sharkTargetLP.rightToRight = R.id.qy_banner_core;
                sharkTargetLP.rightMargin = ViewUtils.dpToPx(getContext(), 12);
                addView(sharkTargetView, sharkTargetLP);

                LayoutParams badgeP = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeP.topToTop = badgeP.leftToLeft = R.id.qy_banner_core;
                badgeP.topMargin = ViewUtils.dpToPx(getContext(), 3);
                badgeP.leftMargin = ViewUtils.dpToPx(getContext(), 5);
                addView(badgeIcon, badgeP);

                if (showClose) {
                    LayoutParams closeIconP = new Constraints.LayoutParams(
                        ViewUtils.dpToPx(getContext(), 15), ViewUtils.dpToPx(getContext(), 15));
                    closeIconP.topToTop = closeIconP.rightToRight = R.id.qy_banner_core;
                    closeIconP.topMargin = ViewUtils.dpToPx(getContext(), 5);
                    closeIconP.rightMargin = ViewUtils.dpToPx(getContext(), 5);
                    addView(closeIcon, closeIconP);
                }

                // 直接下载样式
                if (AdInteractType.DIRECT_DOWNLOAD.equals(downloadType)) {
                    // DIRECT_DOWNLOAD passed the earlier not-UNKNOWN check, so the button exists;
                    // adding it hidden keeps it out of getClickTargets and getDownloadTargets.
                    downloadButton.setVisibility(GONE);
                    addView(downloadButton);
                }
                break;
            }
            case 2: {
                // Runs before the layout so the tagText checks below see the result; tagText stays
                // null unless the ad should show app info.
                initWebTag();
                LayoutParams coreP = new Constraints.LayoutParams(0, 0);
                // Cover at the top, inset 12dp on the left, right and top, with its height taken
                // from the ratio.
                coreP.leftToLeft = coreP.rightToRight = coreP.topToTop = R.id.qy_banner_view;
                coreP.topMargin = ViewUtils.dpToPx(getContext(), 12);
                coreP.leftMargin = ViewUtils.dpToPx(getContext(), 12);
                coreP.rightMargin = ViewUtils.dpToPx(getContext(), 12);
                coreP.dimensionRatio = getImageRatio();
                addView(coreView, coreP);

                sharkTargetView = new View(getContext());
                sharkTargetView.setId(R.id.qy_banner_shark_target_icon);
                LayoutParams sharkTargetLP =
                    new LayoutParams(ViewUtils.dpToPx(getContext(), 27), ViewUtils.dpToPx(getContext(), 27));
                sharkTargetLP.bottomToBottom = sharkTargetLP.rightToRight = R.id.qy_banner_core;
                sharkTargetLP.rightMargin = ViewUtils.dpToPx(getContext(), 14);
                sharkTargetLP.bottomMargin = ViewUtils.dpToPx(getContext(), 14);
                addView(sharkTargetView, sharkTargetLP);
                // Developer info runs across the top of the cover.
                if (tagText != null) {
                    LayoutParams tagTextLP = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tagTextLP.topToTop = tagTextLP.rightToRight = tagTextLP.leftToLeft = R.id.qy_banner_core;
                    addView(tagText, tagTextLP);
                }

                // Vertical guideline at 60% of the banner width; the title and info text end
                // there, leaving the right side for the button and close icon.
                Guideline guideline = new Guideline(getContext());
                guideline.setId(R.id.qy_banner_title_btn_guideline_v);
                LayoutParams guidelineLP =
                    new Constraints.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                guidelineLP.leftToLeft = guidelineLP.rightToRight = R.id.parent;
                guidelineLP.guidePercent = 0.6F;
                guidelineLP.orientation = LayoutParams.VERTICAL;
                addView(guideline, guidelineLP);

                titleView = new TextView(getContext());
                titleView.setId(R.id.qy_banner_title);
                titleView.setText(titleText);
                titleView.setTextColor(Color.BLACK);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 14));
                titleView.getPaint().setFakeBoldText(true);
                titleView.setSingleLine();
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                // GONE rather than INVISIBLE, so the info line moves up and uses its
                // goneTopMargin.
                titleView.setVisibility(AppUtils.isNullOrEmpty(titleText) ? GONE : View.VISIBLE);
                LayoutParams titleLP = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLP.topToBottom = titleLP.startToStart = R.id.qy_banner_core;
                titleLP.endToStart = R.id.qy_banner_title_btn_guideline_v;
                titleLP.topMargin = ViewUtils.dpToPx(getContext(), 7);
                addView(titleView, titleLP);

                infoView = new TextView(getContext());
                infoView.setId(R.id.qy_banner_name);
                // Overwrites the field itself, so advertiserName keeps this prefix for the rest of
                // the banner's life.
                advertiserName = "广告  " + advertiserName;
                infoView.setText(advertiserName);
                infoView.setTextColor(Color.GRAY);
                infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 12));
                infoView.getPaint().setFakeBoldText(true);
                infoView.setSingleLine();
                infoView.setEllipsize(TextUtils.TruncateAt.END);
                LayoutParams infoLP = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                infoLP.startToStart = R.id.qy_banner_core;
                infoLP.topToBottom = R.id.qy_banner_title;
                infoLP.bottomToBottom = R.id.qy_banner_view;
                infoLP.rightToLeft = R.id.qy_banner_title_btn_guideline_v;
                // The info line sits 7dp below the cover when the title is gone and 2dp below the
                // title otherwise.
                infoLP.goneTopMargin = ViewUtils.dpToPx(getContext(), 7);
                infoLP.topMargin = ViewUtils.dpToPx(getContext(), 2);
                infoLP.bottomMargin = ViewUtils.dpToPx(getContext(), 7);
                addView(infoView, infoLP);

                if (showClose) {
                    LayoutParams closeIconP = new Constraints.LayoutParams(ViewUtils.dpToPx(getContext(), 15),
                        ViewUtils.dpToPx(getContext(), 15));
                    closeIconP.topToBottom = R.id.qy_banner_core;
                    closeIconP.bottomToBottom = closeIconP.rightToRight = R.id.qy_banner_view;
                    closeIconP.rightMargin = ViewUtils.dpToPx(getContext(), 10);
                    addView(closeIcon, closeIconP);
                }
                downloadButtonLp = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                downloadButtonLp.topToBottom = R.id.qy_banner_core;
                downloadButtonLp.bottomToBottom = R.id.qy_banner_view;
                // The button sits left of the close icon when the icon is shown, else against the
                // banner's right edge; either way it spans the strip below the cover.
                if (showClose) {
                    downloadButtonLp.rightToLeft = R.id.qy_banner_close_icon;
                } else {
                    downloadButtonLp.rightToRight = R.id.qy_banner_view;
                }
                downloadButtonLp.rightMargin = ViewUtils.dpToPx(getContext(), 10);
                // addDownloadButton does nothing for UNKNOWN types or a null button.
                addDownloadButton();
                break;
            }
            case 3: {
                initWebTag();
                // Declared as AppCompatImageView but built as QYNiceImageView, hence the casts for
                // loading and circle mode.
                AppCompatImageView iconView = new QYNiceImageView(getContext());
                iconView.setId(R.id.qy_banner_icon);
                ((QYNiceImageView) iconView).loadImage(iconUrl);
                ((QYNiceImageView) iconView).setCircleMode(true);
                iconView.setScaleType(ScaleType.FIT_CENTER);
                // Hidden when there is no icon URL; the title's goneLeftMargin then keeps the
                // title 12dp from the left edge.
                iconView.setVisibility(AppUtils.isNullOrEmpty(iconUrl) ? GONE : View.VISIBLE);
                int iconSize = ViewUtils.dpToPx(getContext(), 36);
                LayoutParams iconP = new LayoutParams(iconSize, iconSize);
                iconP.topToTop = R.id.qy_banner_view;
                iconP.bottomToTop = R.id.qy_banner_core;
                iconP.leftToLeft = R.id.qy_banner_view;
                iconP.leftMargin = ViewUtils.dpToPx(getContext(), 12);
                iconP.topMargin = ViewUtils.dpToPx(getContext(), 10);
                iconP.bottomMargin = ViewUtils.dpToPx(getContext(), 10);
                addView(iconView, iconP);

                titleView = new TextView(getContext());
                titleView.setId(R.id.qy_banner_title);
                titleView.setText(titleText);
                titleView.setTextColor(Color.BLACK);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 14));
                titleView.getPaint().setFakeBoldText(true);
                titleView.setSingleLine();
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setVisibility(AppUtils.isNullOrEmpty(titleText) ? GONE : View.VISIBLE);
                LayoutParams titleLP = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLP.topToTop = R.id.qy_banner_view;
                titleLP.bottomToTop = R.id.qy_banner_core;
                titleLP.startToEnd = R.id.qy_banner_icon;
                titleLP.endToEnd = R.id.qy_banner_view;
                titleLP.leftMargin = ViewUtils.dpToPx(getContext(), 8);
                titleLP.rightMargin = ViewUtils.dpToPx(getContext(), 74);
                titleLP.goneLeftMargin = ViewUtils.dpToPx(getContext(), 12);
                addView(titleView, titleLP);

                LayoutParams coreImageLP = new Constraints.LayoutParams(0, 0);
                coreImageLP.dimensionRatio = getImageRatio();
                coreImageLP.leftToLeft = coreImageLP.rightToRight = coreImageLP.topToTop = R.id.qy_banner_view;
                // Header height above the cover: the 36dp icon plus its 10dp top and 10dp bottom
                // margins gives 56dp. When the icon and the title are both gone, the cover moves
                // to the top with no offset.
                coreImageLP.topMargin = ViewUtils.dpToPx(getContext(),
                    iconView.getVisibility() == GONE && titleView.getVisibility() == GONE ? 0 : 56);
                addView(coreView, coreImageLP);

                sharkTargetView = new View(getContext());
                sharkTargetView.setId(R.id.qy_banner_shark_target_icon);
                LayoutParams sharkTargetLP =
                    new LayoutParams(ViewUtils.dpToPx(getContext(), 27), ViewUtils.dpToPx(getContext(), 27));
                sharkTargetLP.bottomToBottom = R.id.qy_banner_core;
                sharkTargetLP.rightToRight = R.id.qy_banner_core;
                sharkTargetLP.rightMargin = ViewUtils.dpToPx(getContext(), 14);
                sharkTargetLP.bottomMargin = ViewUtils.dpToPx(getContext(), 14);
                addView(sharkTargetView, sharkTargetLP);
                if (tagText != null) {
                    LayoutParams tagTextLP =
                        new Constraints.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    tagTextLP.topToTop = tagTextLP.rightToRight =
                        tagTextLP.leftToLeft = R.id.qy_banner_core;
                    addView(tagText, tagTextLP);
                }

                // Fixed ad label at the bottom left below the cover; the advertiser name starts
                // 9dp to its right.
                TextView badgeTextView = new TextView(getContext());
                badgeTextView.setText("广告");
                badgeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 12));
                badgeTextView.setId(R.id.qy_ad_badge_text);
                badgeTextView.setTextColor(0xFF6D7380);
                badgeTextView.getPaint().setFakeBoldText(true);
                LayoutParams badgeTextViewLP =
                    new Constraints.LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeTextViewLP.topToBottom = R.id.qy_banner_core;
                badgeTextViewLP.bottomToBottom = R.id.qy_banner_view;
                badgeTextViewLP.leftToLeft = R.id.qy_banner_view;
                badgeTextViewLP.leftMargin = ViewUtils.dpToPx(getContext(), 12);
                addView(badgeTextView, badgeTextViewLP);

                infoView = new TextView(getContext());
                infoView.setId(R.id.qy_banner_name);
                infoView.setText(advertiserName);
                infoView.setTextColor(0xFF6D7380);
                infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 12));
                infoView.getPaint().setFakeBoldText(true);
                infoView.setSingleLine();
                infoView.setEllipsize(TextUtils.TruncateAt.END);
                infoView.setVisibility(AppUtils.isNullOrEmpty(advertiserName) ? GONE : View.VISIBLE);
                LayoutParams infoLP = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                infoLP.leftToRight = R.id.qy_ad_badge_text;
                infoLP.rightToLeft = R.id.qy_banner_download_btn;
                infoLP.topToBottom = R.id.qy_banner_core;
                infoLP.bottomToBottom = R.id.qy_banner_view;
                infoLP.leftMargin = ViewUtils.dpToPx(getContext(), 9);
                infoLP.goneLeftMargin = ViewUtils.dpToPx(getContext(), 12);
                addView(infoView, infoLP);

                if (showClose) {
                    LayoutParams closeIconP = new Constraints.LayoutParams(ViewUtils.dpToPx(getContext(), 15),
                        ViewUtils.dpToPx(getContext(), 15));
                    closeIconP.topToBottom = R.id.qy_banner_core;
                    closeIconP.bottomToBottom = closeIconP.rightToRight = R.id.qy_banner_view;
                    closeIconP.rightMargin = ViewUtils.dpToPx(getContext(), 10);
                    addView(closeIcon, closeIconP);
                }
                // Here the button wraps its content, with 8dp above and below, instead of
                // stretching like the second layout's.
                downloadButtonLp = new Constraints.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                downloadButtonLp.topToBottom = R.id.qy_banner_core;
                downloadButtonLp.bottomToBottom = R.id.qy_banner_view;
                if (showClose) {
                    downloadButtonLp.rightToLeft = R.id.qy_banner_close_icon;
                } else {
                    downloadButtonLp.rightToRight = R.id.qy_banner_view;
                }
                downloadButtonLp.topMargin = ViewUtils.dpToPx(getContext(), 8);
                downloadButtonLp.bottomMargin = ViewUtils.dpToPx(getContext(), 8);
                downloadButtonLp.rightMargin = ViewUtils.dpToPx(getContext(), 10);
                addDownloadButton();
                break;
            }
            case 4: {
                // Picture-only creatives skip the strip layout and get a cover filling the banner,
                // with the badge and close icon on the cover's top corners.
                if (TextUtils.equals("banner_pic", this.adInfo.getCreativeType())) {
                    LayoutParams coreImage = new ConstraintLayout.LayoutParams(0, 0);
                    coreImage.topToTop = coreImage.leftToLeft = R.id.qy_banner_view;
                    coreImage.rightToRight = coreImage.bottomToBottom = R.id.qy_banner_view;
                    coreImage.dimensionRatio = getImageRatio();
                    addView(coreView, coreImage);

                    LayoutParams badgeP =
                        new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    badgeP.leftToLeft = badgeP.topToTop = R.id.qy_banner_core;
                    badgeP.topMargin = ViewUtils.dpToPx(getContext(), 5);
                    badgeP.leftMargin = ViewUtils.dpToPx(getContext(), 5);
                    addView(badgeIcon, badgeP);
                    if (showClose) {
                        LayoutParams closeIconP = new Constraints.LayoutParams(ViewUtils.dpToPx(getContext(), 15),
                            ViewUtils.dpToPx(getContext(), 15));
                        closeIconP.topToTop = closeIconP.rightToRight = R.id.qy_banner_core;
                        closeIconP.rightMargin = ViewUtils.dpToPx(getContext(), 5);
                        closeIconP.topMargin = ViewUtils.dpToPx(getContext(), 5);
                        addView(closeIcon, closeIconP);
                    }
                    // 直接下载样式
                    if (AdInteractType.DIRECT_DOWNLOAD.equals(downloadType)) {
                        // Same as the other image-only layouts: the button exists because the type
                        // is not UNKNOWN, and is added hidden.
                        downloadButton.setVisibility(GONE);
                        addView(downloadButton);
                    }
                    break;
                }

                titleView = new TextView(getContext());
                titleView.setId(R.id.qy_banner_title);
                titleView.setText(titleText);
                titleView.setTextColor(Color.BLACK);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 14));
                titleView.getPaint().setFakeBoldText(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setLines(2);
                // INVISIBLE, not GONE, so an empty title still holds its two-line space between
                // the thumbnail and the button.
                titleView.setVisibility(TextUtils.isEmpty(titleText) ? INVISIBLE : View.VISIBLE);
                int margin5 = ViewUtils.dpToPx(getContext(), 5);

                // Fixed 100x50dp thumbnail at the start, 5dp from the left, top and bottom,
                // instead of the ratio-sized cover of the other layouts.
                LayoutParams titleCoreImage = new Constraints.LayoutParams(ViewUtils.dpToPx(getContext(), 100),
                        ViewUtils.dpToPx(getContext(), 50));
                titleCoreImage.bottomToBottom = titleCoreImage.topToTop = titleCoreImage.startToStart =
                    R.id.qy_banner_view;
                titleCoreImage.leftMargin = margin5;
                titleCoreImage.bottomMargin = margin5;
                titleCoreImage.topMargin = margin5;
                addView(coreView, titleCoreImage);

                // A 70x36dp button at the end with an 18dp right margin. Its start links to the
                // title's end while the title's end links to its start, so the two form a
                // horizontal chain after the thumbnail.
                LayoutParams downloadButtonParams = new Constraints.LayoutParams(ViewUtils.dpToPx(getContext(), 70), ViewUtils.dpToPx(getContext(), 36));
                // Stored in the field because addDownloadButton reads downloadButtonLp.
                downloadButtonLp = downloadButtonParams;
                downloadButtonParams.topToTop = downloadButtonParams.bottomToBottom = downloadButtonParams.endToEnd = R.id.qy_banner_view;
                downloadButtonParams.startToEnd = R.id.qy_banner_title;
                downloadButtonParams.topMargin = margin5;
                downloadButtonParams.bottomMargin = margin5;
                downloadButtonParams.leftMargin = margin5;
                downloadButtonParams.rightMargin = ViewUtils.dpToPx(getContext(), 18);
                addDownloadButton();
                LayoutParams titleParams = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleParams.topToTop = titleParams.bottomToBottom = R.id.qy_banner_view;
                titleParams.startToEnd = R.id.qy_banner_core;
                titleParams.endToStart = R.id.qy_banner_download_btn;
                titleParams.rightMargin = margin5;
                titleParams.leftMargin = titleParams.topMargin = titleParams.bottomMargin = margin5;
                addView(titleView, titleParams);

                //角标icon
                LayoutParams badgeP = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Badge in the banner's bottom-start corner, over the thumbnail.
                badgeP.startToStart = badgeP.bottomToBottom = R.id.qy_banner_view;
                addView(badgeIcon, badgeP);
                if (showClose) {
                    LayoutParams closeIconP = new Constraints.LayoutParams(ViewUtils.dpToPx(getContext(), 15),
                            ViewUtils.dpToPx(getContext(), 15));
                    closeIconP.topToTop = closeIconP.rightToRight = R.id.qy_banner_view;
                    closeIconP.rightMargin = closeIconP.topMargin = margin5;
                    addView(closeIcon, closeIconP);
                }
                break;
            }
            case 5: {
                initWebTag();
                LayoutParams coreImageLP = new ConstraintLayout.LayoutParams(0, 0);
                coreImageLP.topToTop = coreImageLP.leftToLeft = R.id.qy_banner_view;
                coreImageLP.rightToRight = R.id.qy_banner_view;
                // The cover heads a packed vertical chain of cover, title, ad label and, when
                // present, the button and developer info; a bias of 0 puts the whole group at the
                // top of the banner.
                coreImageLP.bottomToTop = R.id.qy_banner_title;
                coreImageLP.verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED;
                coreImageLP.verticalBias = 0;
                coreImageLP.dimensionRatio = getImageRatio();
                ViewUtils.setRoundCorners(coreView, 8);
                addView(coreView, coreImageLP);

                titleView = new TextView(getContext());
                titleView.setId(R.id.qy_banner_title);
                titleView.setText(titleText);
                titleView.setTextColor(Color.WHITE);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 16));
                titleView.getPaint().setFakeBoldText(true);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setMaxLines(2);
                titleView.setVisibility(TextUtils.isEmpty(titleText) ? INVISIBLE : View.VISIBLE);
                LayoutParams titleLP = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleLP.topToBottom = R.id.qy_banner_core;
                titleLP.bottomToTop = R.id.qy_ad_badge_text;
                titleLP.rightToRight = titleLP.leftToLeft = R.id.qy_banner_core;
                titleLP.topMargin = ViewUtils.dpToPx(getContext(), 8);
                addView(titleView, titleLP);

                TextView badgeTextView = new TextView(getContext());
                // The label is the DSP name followed by a fixed ad suffix.
                badgeTextView.setText(String.format("%s广告", this.adInfo.getDspName()));
                badgeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 14));
                badgeTextView.setId(R.id.qy_ad_badge_text);
                badgeTextView.setTextColor(0xAAFFFFFF);
                badgeTextView.getPaint().setFakeBoldText(true);
                LayoutParams badgeTextViewLP = new Constraints.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeTextViewLP.topToBottom = R.id.qy_banner_title;
                badgeTextViewLP.bottomToTop = R.id.qy_banner_download_btn;
                badgeTextViewLP.leftToLeft = badgeTextViewLP.rightToRight = R.id.qy_banner_core;
                badgeTextViewLP.topMargin = ViewUtils.dpToPx(getContext(), 2);
                addView(badgeTextView, badgeTextViewLP);

                // Without a download button the column ends at the label: neither the developer
                // info nor the button is added.
                if (AdInteractType.UNKNOWN.equals(downloadType)) {
                    break;
                }
                if (tagText != null) {
                    LayoutParams tagTextLP =
                        new Constraints.LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    tagTextLP.topToBottom = R.id.qy_banner_download_btn;
                    tagTextLP.rightToRight = tagTextLP.leftToLeft = R.id.qy_banner_core;
                    tagTextLP.bottomToBottom = R.id.qy_banner_view;
                    // These 8s are raw pixels, not passed through dpToPx like the other margins.
                    tagTextLP.topMargin = tagTextLP.bottomMargin = 8;
                    addView(tagText, tagTextLP);
                }

                downloadButtonLp = new Constraints.LayoutParams(
                    ViewUtils.dpToPx(getContext(), 198),
                    ViewUtils.dpToPx(getContext(), 49));
                downloadButtonLp.topToBottom = R.id.qy_ad_badge_text;
                // When developer info exists, the button's bottom is tied to the top of the view
                // with that id instead of the banner bottom.
                if (this.adInfo.shouldShowAppInfo()) {
                    downloadButtonLp.bottomToTop = R.id.qy_card_app_developer_info;
                } else {
                    downloadButtonLp.bottomToBottom = R.id.qy_banner_view;
                }
                downloadButtonLp.endToEnd = downloadButtonLp.startToStart = R.id.qy_banner_core;
                downloadButtonLp.topMargin = ViewUtils.dpToPx(getContext(), 30);
                if (downloadButton != null) {
                    // Half the 49dp height as corner radius makes a pill shape; if dpToPx gives
                    // 147px, the radius is 73px after integer division.
                    downloadButton.setRadius(ViewUtils.dpToPx(getContext(), 49) / 2);
                    downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    addView(downloadButton, downloadButtonLp);
                }
                break;
            }
            default: {
                // Cover fills the banner at the style ratio, with a 27dp shake target 14dp in from
                // the cover's bottom-right, the badge top-left and the close icon top-right.
                LayoutParams coreImageLP = new ConstraintLayout.LayoutParams(0, 0);
                coreImageLP.topToTop = coreImageLP.bottomToBottom = coreImageLP.leftToLeft = R.id.qy_banner_view;
                coreImageLP.rightToRight = R.id.qy_banner_view;
                coreImageLP.dimensionRatio = getImageRatio();
                addView(coreView, coreImageLP);
                sharkTargetView = new View(getContext());
                sharkTargetView.setId(R.id.qy_banner_shark_target_icon);
                LayoutParams sharkTargetLP =
                    new ConstraintLayout.LayoutParams(ViewUtils.dpToPx(getContext(), 27), ViewUtils.dpToPx(getContext(), 27));
                sharkTargetLP.bottomToBottom = sharkTargetLP.rightToRight = R.id.qy_banner_core;
                sharkTargetLP.rightMargin = ViewUtils.dpToPx(getContext(), 14);
                sharkTargetLP.bottomMargin = ViewUtils.dpToPx(getContext(), 14);
                addView(sharkTargetView, sharkTargetLP);
                LayoutParams badgeP = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                badgeP.topToTop = badgeP.leftToLeft = R.id.qy_banner_core;
                badgeP.topMargin = ViewUtils.dpToPx(getContext(), 5);
                badgeP.leftMargin = ViewUtils.dpToPx(getContext(), 5);
                addView(badgeIcon, badgeP);
                if (showClose) {
                    LayoutParams closeIconP = new Constraints.LayoutParams(ViewUtils.dpToPx(getContext(), 15),
                            ViewUtils.dpToPx(getContext(), 15));
                    closeIconP.topToTop = closeIconP.rightToRight = R.id.qy_banner_core;
                    closeIconP.topMargin = ViewUtils.dpToPx(getContext(), 5);
                    closeIconP.rightMargin = ViewUtils.dpToPx(getContext(), 5);
                    addView(closeIcon, closeIconP);
                }
                // 直接下载样式
                if (AdInteractType.DIRECT_DOWNLOAD.equals(downloadType)) {
                    downloadButton.setVisibility(GONE);
                    addView(downloadButton);
                }
                break;
            }
        }
        // Direct-download ads, and banners with clicks turned off, get no listener on the banner
        // itself here.
        if (!this.adInfo.isDirectDownloadType() && clickEnabled) {
            // Ad type 7 uses the slide hint. The touch-down on the banner itself is handled as a
            // click at once, without waiting for a completed tap or slide. Returning true consumes
            // the event.
            if (this.adInfo.getActionType() == 7) {
                setOnTouchListener(new OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View touchView, MotionEvent motionEvent) {
                        if (touchView.getId() == R.id.qy_banner_view
                            && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            onClick(touchView);
                            return true;
                        }
                        return false;
                    }
                });
            } else {
                setOnClickListener(this);
            }
        }
    }

    /**
     * An override must keep the qy_banner_core id, since the layouts anchor to it. The load
     * callback routes the image's status to onResult.
     */
    protected void initCoreImage() {
        this.coreView = new QYNiceImageView(getContext());
        coreView.setId(R.id.qy_banner_core);
        ((QYNiceImageView) coreView).setLoadCallback(this);
        ((QYNiceImageView) coreView).loadImage(coverUrl);
        ((QYNiceImageView) coreView).setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * Adds the shake or slide hint over the cover after bindAd has laid out the banner. Does
     * nothing once a click has been dispatched, for the three styles checked below, or for action
     * types other than 4 and 7 after the shake override.
     */
    void showInteraction() {
        if (destroyed) {
            return;
        }
        int adType = adInfo.getActionType();
        // 摇一摇配置开启时使用摇一摇
        if (shakeInfo != null && shakeInfo.enabled) {
            // An enabled shake config overrides the ad's own type; for example, an action type of
            // 7 becomes 4, so the banner shows a shake hint instead of a slide hint.
            adType = 4;
        }
        if (QyBannerStyle.QYBANNER_FULL_DETAIL_PAGE.equals(style)
            || QyBannerStyle.QYBANNER_STRIP.equals(style) || QyBannerStyle.QYBANNER_TITLEBUTTON.equals(style)) {
            return;
        }
        if (adType == 4 || adType == 7) {
            // MATCH_PARENT is only a starting value; each branch below sets a fixed size.
            final LayoutParams sharkParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            actionTitle = new TextView(getContext());
            if (adType == 4) {
                // This local shadows the field, so the field is assigned explicitly below to let
                // show, hide and dispatch code reach the view.
                final QySharkView sharkView = new QySharkView(getContext());
                sharkView.setImageResource(R.drawable.qy_shark);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setShape(GradientDrawable.OVAL);
                int color = sharkView.getResources().getColor(R.color.qy_text_color_black_60alpha);
                drawable.setColor(color);
                sharkView.setBackground(drawable);

                // 获取配置
                boolean isMinCountMode = shakeInfo != null && shakeInfo.enabled;
                // Min-count mode passes the configured timeout, scale and count to the view, and
                // the same flag makes ShakeAction report SHAKE_TEMPLATE.
                if (isMinCountMode) {
                    sharkView.updateProgress(shakeInfo.timeoutMs, shakeInfo.scaleFactor, shakeInfo.minCount);
                }
                sharkView.start();
                sharkView.setCallback(new ShakeAction(this, isMinCountMode));
                this.sharkView = sharkView;
                sharkParams.width = ViewUtils.dpToPx(getContext(), 80);
                sharkParams.height = ViewUtils.dpToPx(getContext(), 80);
                sharkParams.dimensionRatio = "1:1";

                // 2秒后播放移动至指定位置的动画
                this.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        moveSharkToTarget(BannerView.this);
                    }
                }, 2000);
                actionTitle.setText(String.format("摇一摇 %s", productName));
            } else {
                // Slide hint of 250x85dp; no local shadows the field in this branch, so sharkView
                // is assigned directly.
                sharkParams.width = ViewUtils.dpToPx(getContext(), 250);
                sharkParams.height = ViewUtils.dpToPx(getContext(), 85);
                SlideHintView slideHintView = new SlideHintView(getContext(), null, 0);
                slideHintView.start();
                sharkView = slideHintView;
                // 5秒停止播放
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sharkView != null) {
                            sharkView.stop();
                            ((SlideHintView) sharkView).setVisibility(GONE);
                        }
                        if (actionTitle != null) {
                            actionTitle.setVisibility(GONE);
                        }
                    }
                }, 5000);
                actionTitle.setText(String.format("滑动屏幕 %s", productName));
            }
            if (sharkView == null) {
                return;
            }
            // 设置居中
            ((View) sharkView).setId(R.id.qy_banner_action_icon);
            // Hint and caption form a packed vertical chain spanning the cover's height, so the
            // pair is centred on the cover vertically and horizontally.
            sharkParams.rightToRight = sharkParams.leftToLeft = sharkParams.topToTop = R.id.qy_banner_core;
            sharkParams.bottomToTop = R.id.qy_banner_action_title;
            sharkParams.verticalChainStyle = ConstraintLayout.LayoutParams.CHAIN_PACKED;
            addView(((View) sharkView), sharkParams);

            // 添加文字说明
            actionTitle.setId(R.id.qy_banner_action_title);
            actionTitle.setSingleLine();
            actionTitle.setTextColor(Color.WHITE);
            actionTitle.getPaint().setFakeBoldText(true);
            actionTitle.setShadowLayer(3, 0, 0, getResources().getColor(R.color.qy_trueview_dw_btn_color));
            actionTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textParams.rightToRight = textParams.leftToLeft = R.id.qy_banner_core;
            textParams.topToBottom = R.id.qy_banner_action_icon;
            textParams.bottomToBottom = R.id.qy_banner_core;
            textParams.setMargins(0, ViewUtils.dpToPx(getContext(), 7), 0, 0);
            addView(actionTitle, textParams);
        }
    }

    /**
     * Uses getLeft and getTop, which here are both relative to this banner, and runs two seconds
     * after posting, once both views have sizes. Example: a hint at left 100px and 160px wide has
     * centre 180; a target at left 500px and 54px wide has centre 527; the hint moves 347px right
     * and scales to 54/160, about 0.34. Scaling uses the default pivot at the view's centre, so
     * the moved centre lands on the target's centre.
     */
    static void moveSharkToTarget(BannerView view) {
        if (view.sharkTargetView == null) {
            return;
        }
        // 获取坐标
        int pointWidth = ((View) view.sharkView).getWidth();
        int pointHeight = ((View) view.sharkView).getHeight();

        int targetWidth = view.sharkTargetView.getWidth();
        int targetHeight = view.sharkTargetView.getHeight();
        int[] pointPosition = new int[2];
        pointPosition[0] = ((View) view.sharkView).getLeft();
        pointPosition[1] = ((View) view.sharkView).getTop();
        int[] targetPosition = new int[2];
        targetPosition[0] = view.sharkTargetView.getLeft();
        targetPosition[1] = view.sharkTargetView.getTop();
        float cX = pointPosition[0] + pointWidth / 2F;
        float cY = pointPosition[1] + pointHeight / 2F;
        float tX = targetPosition[0] + targetWidth / 2F;
        float tY = targetPosition[1] + targetHeight / 2F;
        ((View) view.sharkView)
            .animate()
            .translationXBy(tX - cX)
            .translationYBy(tY - cY)
            .scaleX(targetWidth / (float) pointWidth)
            .scaleY(targetHeight / (float) pointHeight)
            .setDuration(1000)
            .start();
        // INVISIBLE keeps the caption's space in the chain, unlike GONE.
        if (view.actionTitle != null) {
            view.actionTitle.setVisibility(INVISIBLE);
        }
    }

    /**
     * The banner, the cover, the direct-download overlay when present, and the download button
     * only while visible, so buttons added hidden are left out.
     */
    List<View> getClickTargets() {
        List<View> results = new ArrayList<>();
        results.add(this);
        if (coreView != null) {
            results.add(coreView);
        }
        if (overlayView != null) {
            results.add(overlayView);
        }
        if (downloadButton != null && downloadButton.getVisibility() == VISIBLE) {
            results.add(downloadButton);
        }
        return results;
    }

    /**
     * Empty when there is no button or the button is hidden.
     */
    List<View> getDownloadTargets() {
        List<View> results = new ArrayList<>();
        if (downloadButton != null && downloadButton.getVisibility() == VISIBLE) {
            results.add(downloadButton);
        }
        return results;
    }

    /**
     * The state is always forwarded; the progress value is applied only for state 1.
     */
    void updateDownloadProgress(int clickDirection, int progress) {
        if (downloadButton == null) {
            return;
        }
        downloadButton.setState(clickDirection);
        if (clickDirection == 1) {
            // 更新进度条
            downloadButton.setProgress(progress);
        }
    }

    /**
     * Read only by bindAd, so it must be called before it, as with setClickEnabled.
     */
    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    /**
     * Read only by bindAd(), so it must be called before it.
     */
    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public void show() {
        showContent();
    }

    /**
     * Supplies the cover's dimensionRatio in most layouts; a subclass may override it to change
     * that ratio.
     */
    protected String getImageRatio() {
        return style.getImageRadio();
    }

    /**
     * Only the style checked here has its title toggled; other styles keep the visibility bindAd
     * set. The shake view restarts only while no click has been dispatched, and a slide hint is
     * left alone.
     */
    protected void showContent() {
        if (titleView != null) {
            if (style == QyBannerStyle.QYBANNER_TITLEIN) {
                titleView.setVisibility(VISIBLE);
            }
        }

        // 展示并恢复摇一摇
        if (!destroyed && sharkView instanceof QySharkView) {
            ((View) sharkView).setVisibility(VISIBLE);
            sharkView.start();
        }
    }

    /**
     * Unlike showContent, this is not gated by destroyed.
     */
    protected void hideContent() {
        if (titleView != null) {
            if (style == QyBannerStyle.QYBANNER_TITLEIN) {
                titleView.setVisibility(GONE);
            }
        }

        // 暂停并隐藏动画
        if (sharkView instanceof QySharkView) {
            sharkView.stop();
            ((View) sharkView).setVisibility(GONE);
        }
    }

    /**
     * Hides only the image badge; the text labels used by other layouts stay visible.
     */
    public void hideBadge() {
        if (badgeIcon != null) {
            badgeIcon.setVisibility(GONE);
        }
    }

    public void setListener(@NonNull ClickListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void onClick(View v) {
        // 关闭按钮：弹出负反馈
        if (v == closeIcon) {
            // The close tap itself reports nothing; only picking a reason in the popup sends a
            // NEGATIVE action, which also marks the banner destroyed.
            new FeedbackPopup(getContext()).setFeedbackListener(new FeedbackPopup.FeedbackListener() {
                @Override
                public void onFeedbackSelected(int position, String reason) {
                    final ClickBean clickBean1 = new ClickBean.ClickBeanBuilder().setAction(AdClickArea.NEGATIVE).build();
                    dispatchAction(clickBean1);
                }
            }).showAt(closeIcon);
            return;
        }
        AdClickArea clickArea;
        if (v == downloadButton) {
            // A developer-info tag exists only in layouts that called initWebTag for an ad with
            // app info, and its presence changes the area to DIRECT_ACTION_BTN.
            clickArea = tagText == null ? AdClickArea.BUTTON : AdClickArea.DIRECT_ACTION_BTN;
        } else {
            // Defaults to GRAPHIC; a subclass can override getClickType to tell views apart.
            clickArea = getClickType(v);
        }
        ClickBean.ClickBeanBuilder builder = new ClickBean.ClickBeanBuilder();
        // Position and points come from the ACTION_DOWN stored by dispatchTouchEvent, which runs
        // before any child's click handling for the same gesture.
        ClickBean clickBean = builder.setAction(clickArea).setView(v)
            .setTag(CommonUtils.describeViewRect(v)).setPosition(touchRawStartX, touchRawStartY)
            .setPoints(touchStartX, touchStartY, touchEndX, touchEndY).build();

        if (downloadButton != null) {
            clickBean.setClickDirection(downloadButton.getState());
            clickBean.setClickTag(downloadButton.getLabel());
        }
        dispatchAction(clickBean);
    }

    protected AdClickArea getClickType(View view) {
        return AdClickArea.GRAPHIC;
    }

    /**
     * Shake, close feedback and taps all end here.
     */
    protected void dispatchAction(@NonNull ClickBean ev) {
        // 点击后不再展示交互组件
        destroyed = true;
        // 停止并隐藏摇一摇
        try {
            if (sharkView instanceof QySharkView) {
                sharkView.stop();
                ((View) sharkView).setVisibility(GONE);
            }
        } catch (Exception ignored) {
        }

        // Returns without notice when no listener was set or it has already been collected.
        if (listener == null) {
            return;
        }
        ClickListener reference = listener.get();
        if (reference == null) {
            return;
        }
        reference.onClick(ev);
    }

    /**
     * Receives the cover image's load status from the callback set in initCoreImage and passes it
     * to onClickState. The status must be non-null, because it is unboxed to int before the
     * listener is checked.
     */
    @Override
    public void onResult(Integer status) {
        int state = status;
        if (listener == null) {
            return;
        }
        final ClickListener reference = listener.get();
        if (reference != null) {
            reference.onClickState(state);
        }
    }

    /**
     * Removes every child, but the view fields still point at the removed views.
     */
    protected void clearViews() {
        removeAllViews();
    }

    /**
     * Overridden, rather than relying on a touch listener, so the coordinates are stored for every
     * ACTION_DOWN, including those a child or the type-7 touch listener consumes.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = ev.getX();
            touchStartY = ev.getY();
            touchEndX = ev.getX();
            touchEndY = ev.getY();

            touchRawStartX = ev.getRawX();
            touchRawStartY = ev.getRawY();
        }
        // Always defers to the normal dispatch; recording never consumes the event.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Leaves tagText null unless the ad should show app info; otherwise it builds the developer
     * info text with the id that the fifth layout's button may anchor to.
     */
    private void initWebTag() {
        if (adInfo.shouldShowAppInfo()) {
            tagText = DeveloperInfoView.build(getContext(), adInfo.getAppInfo());
            tagText.setId(R.id.qy_card_app_developer_info);
            tagText.setGravity(Gravity.CENTER);
            tagText.setTextColor(Color.WHITE);
            tagText.setBackgroundResource(R.color.qy_text_color_black_40alpha);
            tagText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
        }
    }

    /**
     * Requires the layout branch to set downloadButtonLp first; does nothing for UNKNOWN types,
     * where no button was created.
     */
    private void addDownloadButton() {
        if (AdInteractType.UNKNOWN.equals(downloadType)) {
            return;
        }
        if (downloadButton != null) {
            addView(downloadButton, downloadButtonLp);
        }
    }
}
