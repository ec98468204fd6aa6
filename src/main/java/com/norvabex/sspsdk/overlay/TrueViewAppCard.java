/*
 * Builds and lays out an app-download ad card from one AdItem and rebuilds it when its state
 * changes. The constructor reads the ad's fields and creates detached child views. applyState then
 * attaches those views with constraint rules chosen by state and RewardCardStyle ordinal; state 8
 * clears the card and rebuilds it through layoutViews as a vertical end card. Every child view and
 * the card itself send clicks to onClick, which either asks the hosting activity for another ad or
 * passes a ClickBean to the callback stored by setCallback. setActive must run before state 8 for
 * the load-more link to appear, and setCallback must run before the first ordinary click, because
 * cardListener is used without a null check.
 */
package com.norvabex.sspsdk.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.constraint.Constraints;
import android.support.constraint.Guideline;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.click.dispatch.DownloadButtonPresenter;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.component.webview.DeveloperInfoView;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;
import com.norvabex.sspsdk.toast.widget.StarRatingBar;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdInteractType;
import com.norvabex.sspsdk.type.RewardCardStyle;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.ViewUtils;

/**
 * Card for App ad
 */
@SuppressLint("ViewConstructor")
public class TrueViewAppCard extends DownloadOverlayView {

    private final AdInteractType clickType;
    private final String title;
    private final String apkName;
    /**
     * True only for DEEPLINK or DIRECT_DOWNLOAD clicks. When false, scoreBar and downloadCountText
     * stay null, and every layout branch that touches them or their ids is guarded by this flag.
     */
    private final boolean isAppDownload;
    /**
     * Formatted once from the ad's random base and reused as the prefix of each download-count
     * label; ratingCount is formatted later, only in the orientation-1 layout.
     */
    private final String downloadCount;
    private final int ratingCount;
    /**
     * Read only to choose the displayed rating in setupScoreBar; the exact number is never shown.
     */
    private final float score;
    private final String buttonText;
    private final String downloadUrl;

    private QYNiceImageView iconView;
    private TextView nameText;
    private TextView downloadCountText;
    private TextView titleText;
    private StarRatingBar scoreBar;
    private TextView loadMoreText;
    /**
     * Non-null only when the ad asks to show app info; many constraints below branch on it to
     * chain other views above it or straight to the card's bottom.
     */
    private TextView developerInfoView;
    /**
     * Set through setActive and read only by layoutViews when it builds the end card, so changes
     * after state 8 has been applied do not show until the next rebuild.
     */
    private boolean canLoadMore;
    /**
     * Receives every click except the load-more link; it stays null until setCallback runs.
     */
    private Callback cardListener;

    /**
     * Copies the fields the layouts need from adItem and creates the shared child views, but
     * attaches none of them; applyState adds them later. The developer info view is built first,
     * so its id exists before any constraint refers to it. The name, icon and title are always
     * created, while the score bar and count text exist only for download-type ads. The card
     * registers itself as its own click listener, so taps on empty card space arrive at onClick as
     * GRAPHIC clicks.
     */
    @SuppressLint("ClickableViewAccessibility")
    public TrueViewAppCard(
            @NonNull Context context, AdItem adItem, AdStyleConfig config) {
        super(context, config);
        title = adItem.getCreativeObject().optString("title");
        downloadCount = CommonUtils.formatCount(adItem.getRandomBase());
        ratingCount = adItem.getRandomOffset();
        score = adItem.getRandomRatio();
        apkName = adItem.getCreativeObject().optString("apkName");
        downloadUrl = adItem.getClickThroughUrl();
        clickType = adItem.getClickType();
        isAppDownload = clickType == AdInteractType.DEEPLINK || clickType == AdInteractType.DIRECT_DOWNLOAD;
        buttonText = adItem.getButtonText();
        if (adItem.shouldShowAppInfo()) {
            developerInfoView = DeveloperInfoView.build(context, adItem.getAppInfo());
            developerInfoView.setId(R.id.qy_card_app_developer_info);
        }

        setupNameText(adItem.getAppName());
        setupIcon(adItem.getAppIcon());
        setupTitleText();
        // Creating these two only for download ads keeps them null otherwise; each later use sits
        // behind the same isAppDownload check.
        if (isAppDownload) {
            setupScoreBar();
            setupDownloadCount();
        }
        setOnClickListener(this);
    }

    /**
     * Creates the count label with size and gravity only; each layout sets its text and colour, so
     * the wording can differ by orientation.
     */
    private void setupDownloadCount() {
        downloadCountText = new TextView(context);
        downloadCountText.setId(R.id.qy_card_download_counts_text);
        downloadCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        downloadCountText.setSingleLine();
        downloadCountText.setGravity(Gravity.CENTER);
        downloadCountText.setVisibility(AppUtils.isNullOrEmpty(String.valueOf(downloadCount)) ? View.GONE : View.VISIBLE);
    }

    /**
     * Creates a five-star, read-only bar that shows a fixed rating rather than the exact score,
     * and tints its progress with the card's star colours.
     */
    private void setupScoreBar() {
        scoreBar = new StarRatingBar(context, null);
        scoreBar.setId(R.id.qy_card_score_stars_bar);
        // Only a score of exactly 5 shows five full stars; any other value, such as 4.8 or 3.0,
        // shows 4.5 stars.
        scoreBar.setRating(score == 5d ? 5f : 4.5f);
        scoreBar.setNumStars(5);
        scoreBar.setIsIndicator(true);
        scoreBar.setVisibility(View.VISIBLE);
        scoreBar.setClickable(false);
        int starColor = getResources().getColor(R.color.qy_trueview_star_color);
        int starBgColor = getResources().getColor(R.color.qy_trueview_star_bg_color);
        scoreBar.setProgressTintList(new ColorStateList(
                new int[][]{new int[0], new int[0]}, new int[]{starColor, starBgColor}));
    }

    /**
     * Creates a fresh download button each time a layout runs, sized in dp (for example 260 by 50
     * with 25 dp text for the end card), with 4 dp corners and the cover colours used while
     * downloading.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupDownloadButton(float width, float height, float textSize) {
        downloadButton = new DownloadButtonView(getContext());
        downloadButton.setId(R.id.qy_card_download_btn);
        downloadButton.setWidth(ViewUtils.dpToPx(getContext(), width));
        downloadButton.setHeight(ViewUtils.dpToPx(getContext(), height));
        downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        downloadButton.setRadius(ViewUtils.dpToPx(getContext(), 4));
        downloadButton.setBackgroundCoverColor(ContextCompat.getColor(
                getContext(), R.color.qy_trueview_dw_btn_color));
        downloadButton.setTextCoverColor(ContextCompat.getColor(
                getContext(), R.color.qy_trueview_downloading_btn_color));
        // A download presenter bound to the click-through URL and package name is attached only
        // when the ad is a direct download and developer info exists. In every other case the
        // button shows the ad's own button text and has no presenter.
        if (clickType == AdInteractType.DIRECT_DOWNLOAD && developerInfoView != null) {
            downloadButton.setDefaultText("立即下载");
            DownloadButtonPresenter presenter = new DownloadButtonPresenter(downloadButton, null);
            presenter.bind(downloadUrl, apkName);
            downloadButton.setListener(presenter);
        } else {
            downloadButton.setDefaultText(buttonText);
        }
        // The button's clicks also go to this card, so onClick can report them as button-area
        // clicks.
        downloadButton.setOnClickListener(this);
    }

    /**
     * Prepares the title view with its colour, density-snapped 12 dp size and single-line mode;
     * each layout later sets the final text and line limits.
     */
    private void setupTitleText() {
        titleText = new TextView(getContext());
        titleText.setId(R.id.qy_card_title_text);
        if (title.length() > 10) {
            titleText.setText(title.substring(0, 10));
        }
        titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.qy_trueview_title_color));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 12f));
        titleText.setSingleLine();
        // Hidden when the ad has no title, so chained neighbours close the gap.
        titleText.setVisibility(AppUtils.isNullOrEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the app icon from its URL with 12 dp rounded corners. A 0.5 dp padding on each side
     * shows the border drawable set as the background as a thin frame around the image.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupIcon(String iconUrl) {
        iconView = new QYNiceImageView(context);
        iconView.setId(R.id.qy_card_icon_img);
        iconView.loadImage(iconUrl);
        iconView.setOnClickListener(this);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ViewUtils.setRoundCorners(iconView, ViewUtils.dpToPx(context, 12));
        iconView.setPadding(
                ViewUtils.dpToPx(context, 0.5F),
                ViewUtils.dpToPx(context, 0.5F),
                ViewUtils.dpToPx(context, 0.5F),
                ViewUtils.dpToPx(context, 0.5F)); //边框
        iconView.setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.qy_trueview_appicon_border));
    }

    /**
     * Expects a non-null app name and shows at most its first eight characters in bold black; each
     * layout may then change the size or colour.
     */
    private void setupNameText(String appName) {
        nameText = new TextView(context);
        nameText.setId(R.id.qy_card_name_text);
        // For example, a 12-character name keeps only characters 0 to 7, so the label shows 8
        // characters.
        if (appName.length() > 8) {
            appName = appName.substring(0, 8);
        }
        nameText.setText(appName);
        nameText.setTextColor(Color.BLACK);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 16F));
        nameText.getPaint().setFakeBoldText(true);
        nameText.setSingleLine();
        // Visibility is decided after truncation, so the label is hidden only when the name is
        // empty.
        nameText.setVisibility(AppUtils.isNullOrEmpty(appName) ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the card as one centred vertical chain: icon, name, title, the score bar and count
     * for download ads, the button, the load-more link for an end card with more ads, and the
     * developer info. Each view's top is tied to the previous view's bottom and its bottom to the
     * next view's top, so the chain ends at the parent's top and bottom. Views must already be
     * detached, because each one is added again here.
     */
    private void layoutViews(boolean isEndCard) {
        ConstraintSet set = new ConstraintSet();
        // The icon is a fixed 100 dp square that heads the chain; its spread style divides the
        // card's free height between all the chained views.
        LayoutParams params = new LayoutParams(
                ViewUtils.dpToPx(context, 100), ViewUtils.dpToPx(context, 100));
        params.topToTop = LayoutParams.PARENT_ID;
        params.bottomToTop = R.id.qy_card_name_text;
        params.leftToLeft = LayoutParams.PARENT_ID;
        params.rightToRight = LayoutParams.PARENT_ID;
        params.verticalChainStyle = LayoutParams.CHAIN_SPREAD;
        addView(iconView, params);

        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        nameText.getPaint().setFakeBoldText(true);
        nameText.setTextColor(Color.BLACK);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftToLeft = LayoutParams.PARENT_ID;
        params.rightToRight = LayoutParams.PARENT_ID;
        params.topToBottom = R.id.qy_card_icon_img;
        params.bottomToTop = R.id.qy_card_title_text;
        addView(nameText, params);

        // Shows the full title again, wrapped to at most two centred lines across the card's
        // width, replacing any shortened text from setup.
        titleText.setText(title);
        titleText.setSingleLine(false);
        titleText.setMaxLines(2);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.leftToLeft = LayoutParams.PARENT_ID;
        params.rightToRight = LayoutParams.PARENT_ID;
        params.topToBottom = R.id.qy_card_name_text;
        // The chain skips the score bar and count for non-download ads and links the title
        // directly to the button.
        params.bottomToTop = isAppDownload ? R.id.qy_card_score_stars_bar : R.id.qy_card_download_btn;
        addView(titleText, params);
        // The bar stretches between 58 dp side margins but is capped at 160 dp wide and fixed at
        // 24 dp high, with 10 dp stars.
        if (isAppDownload) {
            ((RatingBar) scoreBar).setMinimumWidth(ViewUtils.dpToPx(context, 24));
            scoreBar.setStarSize(ViewUtils.dpToPx(context, 10));
            params = new LayoutParams(0, ViewUtils.dpToPx(context, 24));
            params.matchConstraintMaxWidth = ViewUtils.dpToPx(context, 160);
            params.setMargins(ViewUtils.dpToPx(context, 58), 0, ViewUtils.dpToPx(context, 58), 0);
            params.leftToLeft = LayoutParams.PARENT_ID;
            params.rightToRight = LayoutParams.PARENT_ID;
            params.topToBottom = R.id.qy_card_title_text;
            params.bottomToTop = R.id.qy_card_download_counts_text;
            addView(scoreBar, params);

            //add count
            downloadCountText.setText(downloadCount + "人已下载");
            downloadCountText.setTextColor(Color.GRAY);
            // A fixed 18 dp row between the stars and the button; its text is the formatted count
            // followed by a fixed suffix.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(context, 18));
            params.leftToLeft = LayoutParams.PARENT_ID;
            params.rightToRight = LayoutParams.PARENT_ID;
            params.topToBottom = R.id.qy_card_score_stars_bar;
            params.bottomToTop = R.id.qy_card_download_btn;
            addView(downloadCountText, params);

        }
        // The button is created before its params, so its id exists when the load-more link and
        // developer info refer to it.
        setupDownloadButton(260, 50, 25);
        params = new LayoutParams(ViewUtils.dpToPx(context, 260), ViewUtils.dpToPx(context, 50));
        params.leftToLeft = LayoutParams.PARENT_ID;
        params.rightToRight = LayoutParams.PARENT_ID;
        // Links to the count row for download ads and to the title otherwise, matching the chain
        // built above.
        params.topToBottom = isAppDownload ? R.id.qy_card_download_counts_text : R.id.qy_card_title_text;

        // The button's lower neighbour comes first from the load-more link, then the developer
        // info, then the parent's bottom, so the chain never points to a view that was not added.
        if (isEndCard && canLoadMore) {
            params.bottomToTop = R.id.qy_card_load_more;
        } else {
            if (developerInfoView != null) {
                params.bottomToTop = R.id.qy_card_app_developer_info;
            } else {
                params.bottomToBottom = LayoutParams.PARENT_ID;
            }
        }

        addView(downloadButton, params);

        if (isEndCard && canLoadMore) {
            // The link is created once and reused, so a second end-card build keeps the same view,
            // listener and enlarged touch area.
            if (loadMoreText == null) {
                loadMoreText = new TextView(getContext());
                loadMoreText.setId(R.id.qy_card_load_more);
                loadMoreText.setText("再看一个获取更多奖励 >");
                loadMoreText.setTextColor(ContextCompat.getColor(getContext(), R.color.qy_trueview_dw_btn_color));
                loadMoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 16f));
                loadMoreText.setOnClickListener(this);
                ViewUtils.expandTouchArea(loadMoreText, 60, 20, 60, 20);
            }
            // The link sits between the button and the developer info, or ends the chain at the
            // parent's bottom when there is no info view.
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftToLeft = LayoutParams.PARENT_ID;
            params.rightToRight = LayoutParams.PARENT_ID;
            params.topToBottom = R.id.qy_card_download_btn;
            if (developerInfoView != null) {
                params.bottomToTop = R.id.qy_card_app_developer_info;
            } else {
                params.bottomToBottom = LayoutParams.PARENT_ID;
            }
            addView(loadMoreText, params);

        }
        // The info text is recoloured for the light end card; it spans the width minus 7 dp on
        // each side and always ends the chain.
        if (developerInfoView != null) {
            ViewUtils.setTextColorRecursive(developerInfoView,
                    getResources().getColor(R.color.qy_text_color_black_30alpha));
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = params.leftMargin = ViewUtils.dpToPx(context, 7);
            params.leftToLeft = LayoutParams.PARENT_ID;
            params.rightToRight = LayoutParams.PARENT_ID;

            // Must follow the same choice made for the button, otherwise the info view would be
            // tied to a load-more link that was never added.
            if (isEndCard && canLoadMore) {
                params.topToBottom = R.id.qy_card_load_more;
            } else {
                params.topToBottom = R.id.qy_card_download_btn;
            }

            params.bottomToBottom = LayoutParams.PARENT_ID;
            addView(developerInfoView, params);
        }
        set.applyTo(this);
    }

    /**
     * Attaches views for the given state. State 4 adds views according to the orientation ordinal
     * without removing any first, then plays the button animation. State 8 clears the card,
     * rebuilds the end card through layoutViews and plays the end-button animation. Any other
     * state changes nothing.
     */
    @Override
    public void applyState(int state, RewardCardStyle orientation) {
        if (state != 4) {
            if (state == 8) {
                // Removing everything first lets the same child views be added again; adding a
                // view that still has a parent would throw.
                removeAllViews();
                layoutViews(true);
                playAnimation(config.getEndBtnAnimation());
            }
        } else {
            ConstraintLayout.LayoutParams params;
            // The case labels follow the declaration order of RewardCardStyle constants, so reordering
            // that enum changes which layout each orientation gets. Ordinals 0 to 3 build their
            // arrangements inline, 4 to 7 reuse the vertical card without the load-more link, and
            // any other ordinal adds nothing but still plays the button animation.
            switch (orientation.ordinal()) {
                case 0:
                    // A compact horizontal bar: a 59 dp icon on the left, name and title stacked
                    // beside it, a small button on the right, and developer info below when it
                    // exists.
                    params = new Constraints.LayoutParams(
                            ViewUtils.dpToPx(context, 59), ViewUtils.dpToPx(context, 59));
                    params.leftToLeft = R.id.qy_card_view;
                    params.topToTop = R.id.qy_card_view;
                    if (developerInfoView != null) {
                        params.bottomToTop = R.id.qy_card_app_developer_info;
                    } else {
                        params.bottomToBottom = R.id.qy_card_view;
                    }
                    // The 10 dp top and bottom margins set the bar's vertical padding around the
                    // icon.
                    params.topMargin = params.bottomMargin = ViewUtils.dpToPx(context, 10);
                    params.leftMargin = ViewUtils.dpToPx(context, 16);
                    addView(iconView, params);

                    //create param for name
                    params = new Constraints.LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT);
                    params.leftToRight = R.id.qy_card_icon_img;
                    params.topToTop = R.id.qy_card_icon_img;
                    params.rightToLeft = R.id.qy_card_download_btn;
                    params.bottomToTop = R.id.qy_card_title_text;
                    params.leftMargin = ViewUtils.dpToPx(context, 8);
                    params.rightMargin = ViewUtils.dpToPx(context, 16);
                    // If the icon is gone, the name keeps an 80 dp left offset instead of
                    // collapsing to the edge; the title below uses the same value.
                    params.goneLeftMargin = ViewUtils.dpToPx(context, 80);
                    params.verticalChainStyle = LayoutParams.CHAIN_PACKED;
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 13F));
                    addView(nameText, params);

                    titleText.setSingleLine(false);
                    titleText.setMaxLines(2);
                    titleText.setEms(11);
                    // This layout shows at most 22 title characters on up to two lines; a
                    // 30-character title, for example, is cut to its first 22.
                    if (title.length() > 22) {
                        titleText.setText(title.substring(0, 22));
                    } else {
                        titleText.setText(title);
                    }

                    params = new Constraints.LayoutParams(LayoutParams.MATCH_CONSTRAINT, LayoutParams.WRAP_CONTENT);
                    params.leftToRight = R.id.qy_card_icon_img;
                    params.topToBottom = R.id.qy_card_name_text;
                    params.bottomToBottom = R.id.qy_card_icon_img;
                    params.rightToLeft = R.id.qy_card_download_btn;
                    params.topMargin = ViewUtils.dpToPx(context, 8);
                    params.leftMargin = ViewUtils.dpToPx(context, 8);
                    params.rightMargin = ViewUtils.dpToPx(context, 16);
                    params.goneLeftMargin = ViewUtils.dpToPx(context, 80);
                    addView(titleText, params);

                    // A 74 by 28 dp button with 13 dp text, stretched between the icon's top and
                    // bottom, with 2 dp corners instead of the default 4.
                    setupDownloadButton(74, 28, 13);
                    params = new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    params.topToTop = R.id.qy_card_icon_img;
                    params.bottomToBottom = R.id.qy_card_icon_img;
                    params.rightToRight = R.id.qy_card_view;
                    params.rightMargin = ViewUtils.dpToPx(context, 16);
                    if (downloadButton != null) {
                        downloadButton.setRadius(ViewUtils.dpToPx(context, 2));
                    }
                    addView(downloadButton, params);

                    if (developerInfoView != null) {
                        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        params.bottomToBottom = params.leftToLeft = params.rightToRight = R.id.qy_card_view;
                        params.topToBottom = R.id.qy_card_icon_img;
                        params.leftMargin = params.bottomMargin = params.rightMargin = ViewUtils.dpToPx(context, 10);
                        addView(developerInfoView, params);
                    }
                    break;
                case 1:
                    // A full-screen arrangement with white text. It adds a horizontal guideline at
                    // half the card's height, places a 70 dp icon 126 dp from the top and 48 dp
                    // from the left, and puts the name to the icon's right.
                    Guideline guideline = new Guideline(context);
                    guideline.setId(R.id.qy_card_guideline);
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.topToTop = R.id.qy_card_view;
                    params.bottomToBottom = R.id.qy_card_view;
                    params.guidePercent = 0.5f;
                    params.orientation = LayoutParams.HORIZONTAL;
                    addView(guideline, params);

                    params = new LayoutParams(ViewUtils.dpToPx(context, 70), ViewUtils.dpToPx(context, 70));
                    params.leftToLeft = R.id.qy_card_view;
                    params.topToTop = R.id.qy_card_view;
                    params.topMargin = ViewUtils.dpToPx(context, 126);
                    params.leftMargin = ViewUtils.dpToPx(context, 48);
                    addView(iconView, params);

                    nameText.setTextColor(Color.WHITE);
                    nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 21F));
                    params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
                    params.leftToRight = R.id.qy_card_icon_img;
                    params.rightToRight = R.id.qy_card_view;
                    params.topToTop = R.id.qy_card_icon_img;
                    params.leftMargin = ViewUtils.dpToPx(context, 17);
                    params.rightMargin = ViewUtils.dpToPx(context, 48);
                    // If the icon is gone, the name starts 48 dp from the left, matching the
                    // icon's own margin.
                    params.goneLeftMargin = ViewUtils.dpToPx(context, 48);
                    addView(nameText, params);

                    // Download ads show an 85 by 14 dp star bar under the name and, to its right,
                    // the formatted rating count with a fixed suffix; other ads show the title
                    // there instead.
                    if (isAppDownload) {
                        ((RatingBar) scoreBar).setMinimumHeight(ViewUtils.dpToPx(context, 12));
                        ((RatingBar) scoreBar).setMinimumWidth(ViewUtils.dpToPx(context, 12));
                        scoreBar.setStarSize(ViewUtils.dpToPx(context, 8));
                        params = new LayoutParams(ViewUtils.dpToPx(context, 85),
                                ViewUtils.dpToPx(context, 14));
                        params.leftToRight = R.id.qy_card_icon_img;
                        params.topToBottom = R.id.qy_card_name_text;
                        params.topMargin = ViewUtils.dpToPx(context, 20);
                        params.leftMargin = ViewUtils.dpToPx(context, 17);
                        addView(scoreBar, params);

                        //add count
                        downloadCountText.setText(CommonUtils.formatCount(ratingCount) + "个评分");
                        downloadCountText.setTextColor(Color.WHITE);
                        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.bottomToBottom = R.id.qy_card_score_stars_bar;
                        params.leftToRight = R.id.qy_card_score_stars_bar;
                        params.leftMargin = ViewUtils.dpToPx(context, 12);
                        addView(downloadCountText, params);
                    } else {
                        // Non-download ads show at most 24 title characters in a fixed 162 by 37
                        // dp box with at most two lines, so longer text is cut rather than pushing
                        // the button.
                        if (title.length() > 24) {
                            titleText.setText(title.substring(0, 24));
                        } else {
                            titleText.setText(title);
                        }
                        titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.qy_loading_des_color));
                        titleText.setSingleLine(false);
                        titleText.setMaxLines(2);
                        titleText.setMaxEms(12);
                        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.snapToDensity(getContext(), 13f));
                        params = new LayoutParams(ViewUtils.dpToPx(context, 162), ViewUtils.dpToPx(context, 37));
                        params.leftToRight = R.id.qy_card_icon_img;
                        params.topToBottom = R.id.qy_card_name_text;
                        params.topMargin = ViewUtils.dpToPx(context, 4);
                        params.leftMargin = ViewUtils.dpToPx(context, 17);
                        addView(titleText, params);
                    }

                    // The 260 by 49 dp button sits 80 dp above the developer info when it exists,
                    // and 110 dp above the card's bottom otherwise.
                    setupDownloadButton(260, 50, 19);
                    params = new LayoutParams(ViewUtils.dpToPx(context, 260), ViewUtils.dpToPx(context, 49));
                    if (developerInfoView != null) {
                        params.bottomToTop = R.id.qy_card_app_developer_info;
                    } else {
                        params.bottomToBottom = R.id.qy_card_view;
                    }
                    params.leftToLeft = R.id.qy_card_view;
                    params.rightToRight = R.id.qy_card_view;
                    params.bottomMargin = ViewUtils.dpToPx(context, developerInfoView != null ? 80 : 110);
                    addView(downloadButton, params);

                    // The info view is recoloured for the dark background and pinned 20 dp above
                    // the card's bottom.
                    if (developerInfoView != null) {
                        developerInfoView.setTextColor(getResources().getColor(R.color.qy_text_color_white_30alpha));
                        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        params.bottomToBottom = R.id.qy_card_view;
                        params.leftToLeft = R.id.qy_card_view;
                        params.rightToRight = R.id.qy_card_view;
                        params.bottomMargin = ViewUtils.dpToPx(context, 20);
                        addView(developerInfoView, params);
                    }
                    break;
                case 2:
                case 3:
                    // A wide, short bar: a square icon filling the bar's height minus 8.5 dp above
                    // and below, the name at the top, and a 110 by 36 dp button centred on the
                    // right.
                    params = new ConstraintLayout.LayoutParams(0, 0);
                    params.leftToLeft = R.id.qy_card_view;
                    params.topToTop = R.id.qy_card_view;
                    params.bottomToBottom = R.id.qy_card_view;
                    params.leftMargin = ViewUtils.dpToPx(context, 15);
                    params.topMargin = ViewUtils.dpToPx(context, 8.5f);
                    params.bottomMargin = ViewUtils.dpToPx(context, 8.5f);
                    // The 1:1 ratio on a zero-sized view keeps the icon square, sized from its
                    // constraints.
                    params.dimensionRatio = "H,1:1";
                    addView(iconView, params);

                    params = new LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.leftToRight = R.id.qy_card_icon_img;
                    params.topToTop = R.id.qy_card_view;
                    params.leftMargin = ViewUtils.dpToPx(context, 10);
                    params.topMargin = ViewUtils.dpToPx(context, 13);
                    params.goneLeftMargin = ViewUtils.dpToPx(context, 16);
                    addView(nameText, params);

                    // For download ads the title view is reused as a fixed grey label at the
                    // bottom. It is made visible even when the ad's title is empty, and the stars
                    // and download count are chained to its right on the same line.
                    if (isAppDownload) {
                        titleText.setTextColor(Color.GRAY);
                        titleText.setText("评价");
                        titleText.setVisibility(View.VISIBLE);
                        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.leftToRight = R.id.qy_card_icon_img;
                        params.bottomToBottom = R.id.qy_card_view;
                        params.leftMargin = ViewUtils.dpToPx(context, 10);
                        params.bottomMargin = ViewUtils.dpToPx(context, 16);
                        params.goneLeftMargin = ViewUtils.dpToPx(context, 16);
                        addView(titleText, params);

                        ((RatingBar) scoreBar).setMinimumHeight(ViewUtils.dpToPx(context, 12));
                        ((RatingBar) scoreBar).setMinimumWidth(ViewUtils.dpToPx(context, 12));
                        scoreBar.setStarSize(ViewUtils.dpToPx(context, 4));
                        params = new LayoutParams(
                                ViewUtils.dpToPx(context, 85), ViewUtils.dpToPx(context, 14));
                        // The star bar is centred vertically on the label line, so the label,
                        // stars and count read as one row.
                        params.leftToRight = R.id.qy_card_title_text;
                        params.topToTop = R.id.qy_card_title_text;
                        params.bottomToBottom = R.id.qy_card_title_text;
                        params.leftMargin = ViewUtils.dpToPx(context, 8);
                        addView(scoreBar, params);

                        //add count
                        downloadCountText.setText(downloadCount + "人已下载");
                        downloadCountText.setTextColor(Color.GRAY);
                        params = new LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.topToTop = R.id.qy_card_title_text;
                        params.leftToRight = R.id.qy_card_score_stars_bar;
                        params.leftMargin = ViewUtils.dpToPx(context, 10);
                        addView(downloadCountText, params);
                    } else {
                        // Non-download ads show up to 24 title characters below the name instead
                        // of the rating row.
                        if (title.length() > 24) {
                            titleText.setText(title.substring(0, 24));
                        } else {
                            titleText.setText(title);
                        }
                        params = new LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.leftToRight = R.id.qy_card_icon_img;
                        params.topToBottom = R.id.qy_card_name_text;
                        params.topMargin = ViewUtils.dpToPx(context, 11);
                        params.leftMargin = ViewUtils.dpToPx(context, 12);
                        addView(titleText, params);
                    }

                    // The dimensions passed here set only the button's own size settings; its
                    // placement in this bar comes from the 110 by 36 dp layout params below.
                    setupDownloadButton(260, 50, 17);
                    params = new LayoutParams(
                            ViewUtils.dpToPx(context, 110), ViewUtils.dpToPx(context, 36));
                    params.topToTop = R.id.qy_card_view;
                    params.bottomToBottom = R.id.qy_card_view;
                    params.rightToRight = R.id.qy_card_view;
                    params.rightMargin = ViewUtils.dpToPx(context, 20);
                    addView(downloadButton, params);

                    // The info view is 280 dp wide and sits just left of the button, vertically
                    // centred in the bar.
                    if (developerInfoView != null) {
                        params = new LayoutParams(ViewUtils.dpToPx(context, 280), LayoutParams.WRAP_CONTENT);
                        params.bottomToBottom = R.id.qy_card_view;
                        params.rightToLeft = R.id.qy_card_download_btn;
                        params.topToTop = R.id.qy_card_view;
                        params.rightMargin = ViewUtils.dpToPx(context, 10);
                        addView(developerInfoView, params);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    // These styles reuse the vertical end-card layout with isEndCard false, so the
                    // load-more link is never added, whatever canLoadMore holds.
                    layoutViews(false);
                    break;
                default:
                    break;
            }
            // Runs for every state-4 call, including ordinals that add no views.
            playAnimation(config.getBtnAnimation());
        }
    }

    /**
     * Stores the listener that onClick uses for every click except the load-more link; it is
     * replaced, not chained, on each call.
     */
    @Override
    protected void setCallback(Callback callback) {
        this.cardListener = callback;
    }

    /**
     * Handles clicks from the card, icon, button and load-more link. The link requests another ad
     * from the host activity with argument 2 and sends no ad-click event.
     */
    @Override
    public void onClick(View view) {
        // The card's context is the QyTrueViewActivity hosting it.
        if (view.getId() == R.id.qy_card_load_more) { //load more button click
            ((QyTrueViewActivity) getContext()).requestAd(2);
        } else {
            // The icon and empty card space are reported as GRAPHIC clicks; only the download
            // button changes the area.
            AdClickArea clickArea = AdClickArea.GRAPHIC;
            // The button reports DIRECT_ACTION_BTN when the developer info view is attached
            // somewhere in this card's hierarchy, and BUTTON otherwise.
            if (view == downloadButton) {
                clickArea = findViewById(R.id.qy_card_app_developer_info) != null ? AdClickArea.DIRECT_ACTION_BTN : AdClickArea.BUTTON;
            }
            ClickBean eventBean = new ClickBean.ClickBeanBuilder()
                    .setAction(clickArea)
                    .setView(view)
                    .setTag(CommonUtils.describeViewRect(view)).build();
            // The event carries the tapped view and a text description of its bounds.
            cardListener.onAdClick(eventBean);
        }
    }

    /**
     * Only stores the flag; it affects the card when applyState(8) next rebuilds the end card.
     */
    @Override
    protected void setActive(boolean available) {
        this.canLoadMore = available;
    }
}
