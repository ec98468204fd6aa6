/*
 * Builds and runs a full-screen rewarded video ad view: a video player, an info card, a mute icon,
 * a countdown and an ad badge, laid out in a ConstraintLayout according to a resolved card style.
 * The player reports back through onPlayStatus and onProgress. Progress drives the countdown, the
 * reward finish point, server-verified incentive events and the timed overlays from showOverlay.
 * Clicks from the card, the overlays and the player all go into onAdClick, which tracks them, runs
 * the click action and forwards them to the hosting QyTrueViewActivity that the callback is cast
 * to. Completion, a play error or the back key lead to showEndCard; the closed, finished and
 * incentiveSent flags make the reward finish, the end-card layout and the incentive event each run
 * at most once.
 */
package com.norvabex.sspsdk.overlay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.dialog.QYExitDialog;
import com.norvabex.sspsdk.click.dispatch.ClickActions;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.player.PlayerCoverView;
import com.norvabex.sspsdk.player.TextureVideoPlayer;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;
import com.norvabex.sspsdk.ssp.callback.AdCallbackMarker;
import com.norvabex.sspsdk.ssp.callback.AdCallbackTag;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdDataKey;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.type.RewardCardStyle;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.util.ViewUtils;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Created only through builder(), because the constructor is private and reads the ad and slot
 * eagerly. setAd and setAdSlot must therefore be called before build(), or the constructor and
 * initViews dereference null.
 */
@SuppressLint("ViewConstructor")
public class TrueViewCard extends ConstraintLayout implements AdCallbackMarker, View.OnClickListener {
    final Activity activity;
    final AdItem ad;
    private final QyAdSlot adSlot;
    /**
     * callback.
     */
    final AdCallbackTag callback;

    /**
     * Skip point in milliseconds used by the player and the countdown: the smaller of skipSeconds
     * in ms and the ad's skip time, e.g. 15 s and 10000 ms give 10000.
     */
    private final int skipMillis;

    /**
     * Whole playback second at which onProgress finishes the reward through finishTrueView; it
     * also sets the target that server verification fires ahead of.
     */
    private final int skipSeconds;

    /**
     * click reward duration.
     */
    private final int incentiveSecond;

    /**
     * background url.
     */
    private String backgroundUrl = "";

    /**
     * mute.
     */
    private boolean muted = false;

    private final int playerMode;

    /**
     * Style resolved from the slot style, the creative orientation and the config's overall style;
     * its ordinal selects the branches in layoutCard and showEndCard.
     */
    private final RewardCardStyle adStyle;
    /**
     * Raw style from the builder; the value 2 gives the voice icon and the badge a
     * status-bar-height left margin instead of 12dp.
     */
    private final int slotStyle;
    /**
     * Set once by finishTrueView. It guards the reward-verify report and, together with
     * interacted, decides whether back shows the exit dialog.
     */
    final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * true view player.
     */
    private PlayerCoverView playerController;
    /**
     * true view player view.
     */
    private TextureVideoPlayer playerView;
    /**
     * voice button.
     */
    private ImageView voiceImage;
    /**
     * count down button.
     */
    private CountdownTextView countDownView;
    /**
     * ad tag.
     */
    private TextView badgeView;
    /**
     * card view.
     */
    DownloadOverlayView cardView;
    /**
     * Per-ad style settings consulted for the overall style, the timed full-screen animations and
     * whether back is honoured.
     */
    private final AdStyleConfig cardConfig;
    /**
     * Second at which the last overlay of type 1, 2 or 6 was created; showOverlay waits at least 2
     * seconds after it.
     */
    private int lastOverlaySecond = 0;

    /**
     * Set by any ad click; after that, onProgress only shows overlays when a click-reward second
     * is configured.
     */
    private boolean clicked = false;
    private Overlay extraAreaView;
    /**
     * Touch coordinates captured on ACTION_DOWN; -999 marks that no touch has been recorded yet.
     */
    private float downX = -999, downY = -999, lastX = -999, lastY = -999;
    private int rawDownX = 0, rawDownY = 0;
    /**
     * True between a touch down and the next onAdClick, which attaches the recorded points once
     * and clears it.
     */
    private boolean touchPending = false;
    /**
     * Makes stopPlayback run only on the first destroy call.
     */
    private boolean destroyed = false;
    /**
     * Last whole playback second seen by onProgress; onAdClick uses it to test the click-reward
     * window.
     */
    private int currentSecond;
    /**
     * Set once by showEndCard so the end-card layout is applied a single time; once it is set,
     * back closes the ad.
     */
    public AtomicBoolean finished = new AtomicBoolean(false);
    /**
     * Becomes true when playback starts. Until then, focus changes leave playback alone and back
     * goes straight to the end card.
     */
    private boolean interacted = false;

    /**
     * Pushed to the card as its active state. It stays false until setSkippable is called, because
     * initCard runs in the constructor.
     */
    private boolean skippable = false;
    /**
     * Still false when initViews reads it, so only setExitDialogEnabled changes what the dialog
     * shows.
     */
    private boolean exitDialogEnabled = false;
    QYExitDialog exitDialog;
    /**
     * Ensures the incentive task event and the pre-reward verify are sent once, whichever of
     * onProgress or onAdClick reaches them first.
     */
    private boolean incentiveSent = false;
    /**
     * Read from the creative, defaulting to 1. The value 0 turns player taps into ad clicks, and 2
     * drops card clicks whose action is not clickable.
     */
    int interactiveStyle = 1;

    /**
     * Records the down point before the children handle the event, so a click that follows can
     * report where the user pressed. lastX and lastY equal the down point, because only
     * ACTION_DOWN is captured here. The event is always passed on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchPending = true;
            downX = ev.getX();
            downY = ev.getY();
            lastX = ev.getX();
            lastY = ev.getY();
            rawDownX = (int) ev.getRawX();
            rawDownY = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Collects the constructor inputs; the setters store values without checks and return the
     * builder for chaining.
     */
    public static final class Builder {
        private Activity activity;
        private AdItem ad;
        private boolean muted;
        private AdCallbackTag callback;
        private int style;
        private QyAdSlot adSlot;

        private Builder() {
        }

        /**
         * Each call creates a new view from the builder's current values.
         */
        public TrueViewCard build() {
            return new TrueViewCard(this);
        }

        public Builder setCallback(AdCallbackTag callback) {
            this.callback = callback;
            return this;
        }

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setAd(AdItem ad) {
            this.ad = ad;
            return this;
        }

        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setAdSlot(QyAdSlot adSlot) {
            this.adSlot = adSlot;
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private TrueViewCard(Builder builder) {
        super(builder.activity);
        // Child constraints anchor to this id as the parent.
        setId(R.id.qy_trueview_view);
        this.activity = builder.activity;
        this.ad = builder.ad;
        this.muted = builder.muted;
        this.adSlot = builder.adSlot;
        callback = builder.callback;
        // Read before initViews, which hands the URL to the player cover view.
        backgroundUrl = ad.getCreativeObject().optString("background");
        playerMode = ad.getPlayMode();
        skipSeconds = ad.getEffectiveRewardTiming();
        incentiveSecond = ad.getEffectiveClickRewardTiming();
        // Must be computed before initViews, which configures the player and the countdown with
        // it.
        skipMillis = Math.min(skipSeconds * 1000, ad.getSkipTime());
        // The config must exist before the style is resolved, since the resolution uses its
        // overall style.
        this.cardConfig = new AdStyleConfig(builder.ad);
        this.adStyle = RewardCardStyle.resolve(builder.style,
                ad.getCreativeOrientation(), cardConfig.getOverallStyle());
        this.slotStyle = builder.style;
        this.interactiveStyle = ad.getCreativeObject().optInt("interactiveStyle", 1);
        // The order matters: initViews creates the player and the small controls, initCard creates
        // the card, and layoutCard needs both to add and constrain them.
        initViews();
        initCard();
        layoutCard(adStyle);
        // ensure we can receive hardware key-down events.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        requestFocusFromTouch();
    }

    /**
     * Picks the card class by style: the two auto-open styles get RewardVideoCard and every other
     * style gets TrueViewAppCard. Card clicks reach onAdClick through the callback below.
     */
    private void initCard() {
        if (adStyle == RewardCardStyle.QY_REWARD_LANDSCAPE_IN_PORTRAIT_AUTO_OPEN ||
                adStyle == RewardCardStyle.QY_REWARD_PORTRAIT_IN_PORTRAIT_AUTO_OPEN) {
            cardView = new RewardVideoCard(activity, ad, cardConfig);
        } else {
            cardView = new TrueViewAppCard(activity, ad, cardConfig);
        }
        // The player's constraints in layoutCard, such as bottomToTop and rightToLeft, refer to
        // this id.
        cardView.setId(R.id.qy_card_view);
        cardView.setActive(skippable);
        cardView.setCallback(new DownloadOverlayView.Callback() {
            @Override
            public void onAdClick(ClickBean clickBean) {
                // With interactiveStyle 2, clicks whose action is not clickable are dropped before
                // any tracking.
                if (2 == interactiveStyle && !clickBean.getClickAction().isClickable()) {
                    return;
                }
                TrueViewCard.this.onAdClick(clickBean);
            }
        });
    }

    /**
     * Sizes and anchors the player and the card by the style's ordinal, then adds the voice icon,
     * the countdown and the badge, so each later view draws above the earlier ones. In the sizes,
     * -1 is match parent, 0 is match constraint and -2 is wrap content.
     */
    private void layoutCard(RewardCardStyle event) {
        setBackgroundColor(Color.BLACK);
        ConstraintLayout.LayoutParams playerParams = null;
        // layout of the player, by ordinal of the style.
        switch (event.ordinal()) {
            case 1: {
                // Full width, with the height taken from 16:9, centred vertically by the top and
                // bottom constraints.
                playerParams = new ConstraintLayout.LayoutParams(-1, 0);
                playerParams.topToTop = R.id.qy_trueview_view;
                playerParams.bottomToBottom = R.id.qy_trueview_view;
                playerParams.leftToLeft = R.id.qy_trueview_view;
                playerParams.rightToRight = R.id.qy_trueview_view;
                playerParams.dimensionRatio = "H,16:9";
                playerView.setLayoutParams(playerParams);
                break;
            }
            // A 16:9 player stacked above the card.
            case 4: {
                playerParams = new ConstraintLayout.LayoutParams(-1, 0);
                playerParams.dimensionRatio = "H,16:9";
                playerParams.leftToLeft = R.id.qy_trueview_view;
                playerParams.topToTop = R.id.qy_trueview_view;
                playerParams.bottomToTop = R.id.qy_card_view;
                playerParams.rightToRight = R.id.qy_trueview_view;
                playerView.setLayoutParams(playerParams);
                break;
            }
            // The player fills the space above the card.
            case 5:
            case 8:
            case 9: {
                playerParams = new ConstraintLayout.LayoutParams(0, 0);
                playerParams.leftToLeft = R.id.qy_trueview_view;
                playerParams.topToTop = R.id.qy_trueview_view;
                playerParams.bottomToTop = R.id.qy_card_view;
                playerParams.rightToRight = R.id.qy_trueview_view;
                playerView.setLayoutParams(playerParams);
                break;
            }
            // The player fills the space to the left of the card.
            case 6: {
                playerParams = new ConstraintLayout.LayoutParams(0, 0);
                playerParams.leftToLeft = R.id.qy_trueview_view;
                playerParams.topToTop = R.id.qy_trueview_view;
                playerParams.bottomToBottom = R.id.qy_trueview_view;
                playerParams.rightToLeft = R.id.qy_card_view;
                playerView.setLayoutParams(playerParams);
                break;
            }
            case 7: {
                // Full height, with the width taken from 9:16, to the left of the card.
                playerParams = new ConstraintLayout.LayoutParams(0, -1);
                playerParams.dimensionRatio = "W,9:16";
                playerParams.leftToLeft = R.id.qy_trueview_view;
                playerParams.topToTop = R.id.qy_trueview_view;
                playerParams.bottomToBottom = R.id.qy_trueview_view;
                playerParams.rightToLeft = R.id.qy_card_view;
                playerView.setLayoutParams(playerParams);
                break;
            }
            default: {
                // The player fills the whole view; these params are only passed to addView below.
                playerParams = new ConstraintLayout.LayoutParams(-1, -1);
                playerParams.leftToLeft = R.id.qy_trueview_view;
                playerParams.topToTop = R.id.qy_trueview_view;
                break;
            }
        }

        addView(playerView, playerParams);

        ConstraintLayout.LayoutParams cardParams = null;
        // layout of the card, by ordinal of the style.
        switch (adStyle.ordinal()) {
            // The card fills the whole view on black, so it sits over the player unless the player
            // is brought to front below.
            case 1: {
                cardView.setBackgroundColor(Color.BLACK);
                cardParams = new ConstraintLayout.LayoutParams(-1, -1);
                break;
            }
            case 2:
            case 3: {
                // A 77dp strip that starts below the view's bottom edge and is animated up by 77dp
                // over 500ms to slide into view.
                cardParams = new ConstraintLayout.LayoutParams(-1, ViewUtils.dpToPx(activity, 77));
                cardParams.topToBottom = R.id.qy_trueview_view;
                cardView.getBackground().setAlpha(240);
                PropertyAnimator.animateProperty(cardView, "translationY",
                        0, -ViewUtils.dpToPx(activity, 77), 500L);
                break;
            }
            // The card fills the space under the player.
            case 4:
            case 5: {
                cardParams = new ConstraintLayout.LayoutParams(0, 0);
                cardParams.leftToLeft = R.id.qy_trueview_view;
                cardParams.rightToRight = R.id.qy_trueview_view;
                cardParams.topToBottom = R.id.qy_trueview_player;
                cardParams.bottomToBottom = R.id.qy_trueview_view;
                break;
            }
            // The card fills the space to the right of the player.
            case 6:
            case 7: {
                cardParams = new ConstraintLayout.LayoutParams(0, 0);
                cardParams.leftToRight = R.id.qy_trueview_player;
                cardParams.rightToRight = R.id.qy_trueview_view;
                cardParams.topToTop = R.id.qy_trueview_view;
                cardParams.bottomToBottom = R.id.qy_trueview_view;
                break;
            }
            case 8: {
                // The card takes the height left under a full-width 16:9 player, e.g. a real
                // height of 2340, a status bar of 80 and a width of 1080 give 2340 - 80 - 607 =
                // 1653 px.
                int screenHeight = ViewUtils.getRealScreenHeight(activity) -
                        ViewUtils.getStatusBarHeight(activity) -
                        ViewUtils.getScreenWidth(activity) * 9 / 16;
                cardParams = new ConstraintLayout.LayoutParams(0, screenHeight);
                cardParams.leftToLeft = R.id.qy_trueview_view;
                cardParams.rightToRight = R.id.qy_trueview_view;
                cardParams.topToBottom = R.id.qy_trueview_player;
                cardParams.bottomToBottom = R.id.qy_trueview_view;
                break;
            }
            case 9: {
                // The card takes 40% of the real screen height, e.g. 2340 * 4 / 10 = 936 px.
                int screenHeight = ViewUtils.getRealScreenHeight(activity) * 4 / 10;
                cardParams = new ConstraintLayout.LayoutParams(0, screenHeight);
                cardParams.leftToLeft = R.id.qy_trueview_view;
                cardParams.rightToRight = R.id.qy_trueview_view;
                cardParams.topToBottom = R.id.qy_trueview_player;
                cardParams.bottomToBottom = R.id.qy_trueview_view;
                break;
            }
            default: {
                // A floating card with 16dp side margins, a 26dp bottom margin and 8dp corners; it
                // starts one screen width to the left and slides in over 700ms.
                cardParams = new ConstraintLayout.LayoutParams(0, -2);
                cardParams.leftToLeft = R.id.qy_trueview_view;
                cardParams.rightToRight = R.id.qy_trueview_view;
                cardParams.bottomToBottom = R.id.qy_trueview_view;
                cardParams.leftMargin = ViewUtils.dpToPx(activity, 16);
                cardParams.rightMargin = ViewUtils.dpToPx(activity, 16);
                cardParams.bottomMargin = ViewUtils.dpToPx(activity, 26);
                // set round corners.
                ViewUtils.setRoundCorners(cardView, (float) ViewUtils.dpToPx(activity, 8));
                cardView.setTranslationX(-ViewUtils.getScreenWidth(activity));
                PropertyAnimator.animateProperty(cardView, "translationX",
                        -ViewUtils.getScreenWidth(activity), 0, 700L);
                break;
            }
        }
        cardView.applyState(4, adStyle);
        addView(cardView, cardParams);

        // The card was added after the player and would otherwise draw above it.
        if (event == RewardCardStyle.QY_REWARD_LANDSCAPE_IN_PORTRAIT) {
            playerView.bringToFront();
        }

        ConstraintLayout.LayoutParams voiceImgParams = new ConstraintLayout.LayoutParams(
                ViewUtils.dpToPx(activity, 30), ViewUtils.dpToPx(activity, 30));
        voiceImgParams.topToTop = R.id.qy_trueview_view;
        voiceImgParams.leftToLeft = R.id.qy_trueview_view;
        // Slot style 2 uses the status bar height as the left margin here, and the badge below
        // does the same.
        if (slotStyle == 2) {
            voiceImgParams.leftMargin = ViewUtils.getStatusBarHeight(activity);
        } else {
            voiceImgParams.leftMargin = ViewUtils.dpToPx(activity, 12);
        }
        voiceImgParams.topMargin = ViewUtils.dpToPx(activity, 12);
        addView(voiceImage, voiceImgParams);

        ConstraintLayout.LayoutParams countDownParams = new ConstraintLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        countDownParams.rightToRight = R.id.qy_trueview_view;
        countDownParams.topToTop = R.id.qy_trueview_view;
        countDownParams.rightMargin = ViewUtils.dpToPx(activity, 12);
        countDownParams.topMargin = ViewUtils.dpToPx(activity, 12);
        countDownView.setPadding(ViewUtils.dpToPx(activity, 12), ViewUtils.dpToPx(activity, 4),
                ViewUtils.dpToPx(activity, 12), ViewUtils.dpToPx(activity, 8));
        addView(countDownView, countDownParams);

        ConstraintLayout.LayoutParams badgeParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        badgeParams.leftToLeft = R.id.qy_trueview_view;
        badgeParams.bottomToBottom = R.id.qy_trueview_view;
        if (slotStyle == 2) {
            badgeParams.leftMargin = ViewUtils.getStatusBarHeight(activity);
        } else {
            badgeParams.leftMargin = ViewUtils.dpToPx(activity, 12);
        }
        badgeParams.bottomMargin = ViewUtils.dpToPx(activity, 8);
        addView(badgeView, badgeParams);
    }

    /**
     * Shows the timed full-screen overlay that cardConfig picks for this second. The end card
     * passes -1, which skips the throttle. Any other second needs at least 2 since the last
     * overlay, e.g. with a last overlay at 4, second 5 returns and second 6 proceeds.
     */
    private void showOverlay(final int second) {
        if (second != -1 && second - lastOverlaySecond < 2) {
            return;
        }

        // Types 1, 2 and 6 create an overlay and move the throttle mark. Type 5 only plays a card
        // animation and leaves the mark unchanged. Any other type shows nothing.
        int type = cardConfig.getFullScreenAnimation(second);
        if (type == 1 || type == 2 || type == 6) {
            lastOverlaySecond = second;
        } else if (type == 5 && cardView != null) {
            cardView.playAnimation(type);
            return;
        } else {
            return;
        }

        // Click-area type handed to the overlay: -1 for the end card, 1 once the click-reward
        // second is reached (incentiveSecond 5 and second 7 give 1), otherwise 0.
        int clickAreaType = 0;
        if (second == -1) {
            clickAreaType = -1;
        } else if (incentiveSecond > 0 && second >= incentiveSecond) {
            clickAreaType = 1;
        }

        // Only one overlay is kept at a time, so the previous one is torn down before the
        // reference is replaced.
        if (extraAreaView != null) {
            extraAreaView.destroy();
        }

        // Types 2 and 1 get view overlays carrying the slot's advance reward tips; type 6 falls
        // through to WelfareDialog.
        if (type == 2) {
            extraAreaView = new SharkShakeView(this, ad, clickAreaType, adSlot.getAdvanceRewardTips());
        } else if (type == 1) {
            extraAreaView = new ScreenTouchLayer(this, ad, clickAreaType, adSlot.getAdvanceRewardTips());
        } else {
            extraAreaView = new WelfareDialog(activity, this, ad);
        }
        extraAreaView.setListener(new Overlay.OverlayListener() {
            @Override
            public void onAdClick(ClickBean clickBean) {
                // Closing the extra area is tracked as its own event with the reward-gift area and
                // is not treated as an ad click.
                if (AdClickArea.EXT_AREA_CLOSE.equals(clickBean.getClickAction())) {
                    HashMap map = new HashMap<>(1);
                    map.put(AdDataKey.KEY_EXTRA_AREA, AdClickArea.REWARD_GIFT);
                    AdEventDispatcher.getInstance().trackAdEvent(ad, AdEvent.AD_EVENT_EXT_ARE_CLOSE, map);
                    return;
                }

                TrueViewCard.this.onAdClick(clickBean);
            }
        });
        extraAreaView.show();
        // Keeps the countdown and the voice icon above the newly added overlay.
        countDownView.bringToFront();
        voiceImage.bringToFront();
    }

    /**
     * Marks the reward point as reached at most once, whether it is called from progress, a
     * qualifying click or completion, and switches the countdown to its closed state. The callback
     * is cast to QyTrueViewActivity, so it must be one.
     */
    private void finishTrueView() {
        if (closed.compareAndSet(false, true)) {
            ((QyTrueViewActivity) callback).reportRewardVerify();
            countDownView.showClosed();
        }
    }

    /**
     * Turns the screen into the end card once: it stops the card animations and the overlay, lays
     * the card out again by style ordinal, releases the player and tries an end-card overlay. The
     * reportAdShow call after the guarded block runs on every call.
     */
    final void showEndCard() {
        if (finished.compareAndSet(false, true)) {
            cardView.clearAnimations();
            if (extraAreaView != null) {
                extraAreaView.destroy();
            }

            //clear card
            cardView.setBackgroundColor(Color.WHITE);
            ConstraintSet constraintSet = new ConstraintSet();
            // end card layout, by ordinal of the style.
            switch (adStyle.ordinal()) {
                case 0:
                case 5: {
                    ConstraintLayout.LayoutParams cardParams = new ConstraintLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, 0);
                    cardParams.topToBottom = R.id.qy_trueview_view;
                    cardParams.leftToLeft = R.id.qy_trueview_view;
                    cardParams.rightToRight = R.id.qy_trueview_view;
                    // The height comes from a 375:457 ratio against the full width, with the card
                    // anchored below the view's bottom edge.
                    cardParams.dimensionRatio = "H,375:457";
                    cardView.setLayoutParams(cardParams);
                    // set round corners.
                    ViewUtils.setRoundCorners(cardView, (float) ViewUtils.dpToPx(activity, 0));
                    cardView.getBackground().setAlpha(240);
                    cardView.applyState(8, adStyle);

                    cardView.setTranslationY(0);
                    // Slides the card up by half of the screen height plus width / 0.82, e.g. 2000
                    // and 1080 give (2000 + 1317.1) / 2 ≈ 1658.5 px.
                    PropertyAnimator.animateProperty(cardView, "translationY",
                            0, -(ViewUtils.getScreenHeight(getContext()) + getWidth() / 0.82f) / 2, 500L);
                    break;
                }
                case 1: {
                    ConstraintLayout.LayoutParams cardParams = new ConstraintLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, 0);
                    cardParams.topToBottom = R.id.qy_trueview_player;
                    cardParams.bottomToBottom = R.id.qy_trueview_view;
                    cardView.setLayoutParams(cardParams);
                    cardView.applyState(8, adStyle);
                    // Clones the live constraints, then resets the player to the top, at screen
                    // width by width * 9 / 16, e.g. 1080 x 607.
                    constraintSet.clone(this);
                    constraintSet.clear(R.id.qy_trueview_player);
                    constraintSet.constrainWidth(R.id.qy_trueview_player, ViewUtils.getScreenWidth(activity));
                    constraintSet.constrainHeight(R.id.qy_trueview_player, ViewUtils.getScreenWidth(activity) * 9 / 16);
                    constraintSet.connect(R.id.qy_trueview_player, ConstraintSet.TOP, getId(), ConstraintSet.TOP);
                    constraintSet.connect(R.id.qy_trueview_player, ConstraintSet.LEFT, getId(), ConstraintSet.LEFT);
                    constraintSet.connect(R.id.qy_trueview_player, ConstraintSet.RIGHT, getId(), ConstraintSet.RIGHT);
                    constraintSet.setDimensionRatio(R.id.qy_trueview_player, "H,16:9");
                    constraintSet.applyTo(TrueViewCard.this);

                    // The card starts invisible, and a 500ms AutoTransition targeted at the
                    // player, with AlphaTransitionListener attached, animates the player's change.
                    cardView.setAlpha(0);
                    AutoTransition trans = new AutoTransition();
                    trans.setDuration(500);
                    trans.addTarget(R.id.qy_trueview_player);
                    trans.addListener(new AlphaTransitionListener(this));
                    TransitionManager.beginDelayedTransition(TrueViewCard.this, trans);
                    break;
                }
                case 2:
                case 3: {
                    // A 307 x 375dp card anchored just to the right of the view, then slid left by
                    // its own width over 500ms to come into view.
                    ConstraintLayout.LayoutParams cardParams = new ConstraintLayout.LayoutParams(
                            ViewUtils.dpToPx(activity, 307), ViewUtils.dpToPx(activity, 375));
                    cardParams.leftToRight = R.id.qy_trueview_view;
                    cardParams.topToTop = R.id.qy_trueview_view;
                    cardParams.bottomToBottom = R.id.qy_trueview_view;
                    cardView.getBackground().setAlpha(240);
                    cardView.setLayoutParams(cardParams);
                    cardView.applyState(8, adStyle);

                    cardView.setTranslationY(0);
                    PropertyAnimator.animateProperty(cardView, "translationX",
                            0, -ViewUtils.dpToPx(activity, 307), 500L);
                    break;
                }
                case 4:
                case 6:
                case 7:
                case 8:
                case 9: {
                    // These styles keep their layout and only switch the card state.
                    cardView.applyState(8, adStyle);
                    break;
                }
                default:
                    break;
            }

            // The end card replaces playback: the player is released and the voice icon hidden,
            // while the countdown stays visible.
            playerView.release();
            countDownView.setVisibility(View.VISIBLE);
            voiceImage.setVisibility(View.GONE);

            // Passing -1 bypasses the 2-second throttle in showOverlay.
            showOverlay(-1);
            countDownView.bringToFront();
        }

        ((QyTrueViewActivity) callback).reportAdShow();
    }

    /**
     * Creates the player and the small controls. It runs from the constructor after the timing
     * fields are set, and layoutCard adds the views afterwards. This view is set as the player's
     * callback, and onPlayStatus and onProgress implement that callback.
     */
    public void initViews() {
        playerController = new PlayerCoverView(activity, backgroundUrl);
        playerView = new TextureVideoPlayer(activity, null);
        playerView.setCallback(this);
        playerView.setRenderView(playerController);
        // Loads the ad with its duration and the skip point in ms.
        playerView.loadAdWithTimes(ad, ad.getDuration(), skipMillis);
        playerView.setId(R.id.qy_trueview_player);
        playerView.setOnClickListener(this);

        // voice button.
        voiceImage = new ImageView(activity);
        voiceImage.setId(R.id.qy_video_voice_img);
        voiceImage.setImageResource(muted ? R.drawable.qy_ic_player_mute : R.drawable.qy_ic_player_unmute);
        voiceImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        voiceImage.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            voiceImage.setForeground(ContextCompat.getDrawable(activity, R.drawable.qy_fg_2dp_stroke_round_white));
        }
        // Stays hidden until onPlayStatus handles the playback-started status.
        voiceImage.setVisibility(View.GONE);

        // count down button.
        countDownView = new CountdownTextView(activity, null, 0);
        countDownView.setId(R.id.qy_count_down_btn);
        // The countdown gets the titles, the reward tips, the skip point in whole seconds, the
        // click-reward second and the reward second; e.g. a skipMillis of 10000 passes 10.
        countDownView.setContent(ad.getClickCountDownTitle(), adSlot.getRewardTips(),
                ad.getRewardedCountDownTitle(), ad.getRewardedCloseTitle(),
                skipMillis / 1000, incentiveSecond, skipSeconds);
        countDownView.setListener(new TrueViewController(this));

        // ad badge.
        badgeView = new TextView(activity);
        badgeView.setId(R.id.qy_ad_badge);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setTextSize(ViewUtils.dpToPx(activity, 3));
        badgeView.setBackgroundResource(R.drawable.qy_bg_1dp_corner_grey_bg);
        badgeView.setPadding(4, 2, 4, 2);
        // Appends the fixed suffix to the DSP name, or shows the suffix alone when the name is
        // null.
        badgeView.setText(ad.getDspName() == null ? "广告" : ad.getDspName() + "广告");
        badgeView.setClickable(false);

        exitDialog = new QYExitDialog(activity);
        exitDialog.setAdInfo(ad);
        // exitDialogEnabled is still false here; setExitDialogEnabled updates the dialog later.
        exitDialog.setShowLoadMore(exitDialogEnabled);
        exitDialog.setMessage(ad.getExitDialogTitle());
        exitDialog.setClickListener(new ExitDialogClickListener(this));
    }

    /**
     * Tears down the dialog, playback, overlay and card, and logs any exception instead of
     * throwing it. It may be called more than once: playback stops only the first time, while the
     * other steps repeat.
     */
    public void destroy() {
        try {
            if (exitDialog != null) {
                exitDialog.dismiss();
            }
            if (!destroyed) {
                if (playerController != null) {
                    playerController.stopPlayback();
                }
                destroyed = true;
            }

            if (extraAreaView != null) {
                extraAreaView.destroy();
            }

            if (cardView != null) {
                 cardView.reset();
            }
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "card destroy error", e);
        }
    }

    /**
     * Only the overlay is paused here; playback itself pauses through window focus changes.
     */
    public void pause() {
        if (extraAreaView != null) {
            extraAreaView.pause();
        }
    }

    /**
     * Resumes only the overlay, mirroring pause.
     */
    public void resume() {
        if (extraAreaView != null) {
            extraAreaView.resume();
        }
    }

    /**
     * Keeps the player, the icon and the muted field in step; the field is applied again when the
     * player reports that it is prepared.
     */
    public void mute() {
        playerController.mute();

        voiceImage.setImageResource(R.drawable.qy_ic_player_mute);
        muted = true;
    }

    public void unmute() {
        playerController.unmute();

        voiceImage.setImageResource(R.drawable.qy_ic_player_unmute);
        muted = false;
    }

    /**
     * Reacts to the player's status codes. On completion the reward is finished before the end
     * card is built and the complete and stop events fire. On an error the end card is shown and
     * code 4 is reported to the activity.
     */
    @Override
    public void onPlayStatus(int status) {
        switch (status) {
            // play completed.
            case 8:
                finishTrueView();
                showEndCard();
                AdEventDispatcher.getInstance().trackAdEvent(ad, AdEvent.AD_EVENT_COMPLETE, null);
                AdEventDispatcher.getInstance().trackAdEvent(ad, AdEvent.AD_EVENT_STOP, null);
                ((QyTrueViewActivity) callback).notifyVideoComplete();
                break;
            // player prepared.
            case 3:
                // Applies the current mute state to the freshly prepared player before restarting
                // it.
                if (muted) {
                    mute();
                } else {
                    unmute();
                }
                if (playerView != null) {
                    playerView.restart();
                }
                break;
            // playback started.
            case 4:
                // From here on, focus changes pause and resume playback, and back may show the
                // exit dialog.
                interacted = true;
                ((QyTrueViewActivity) callback).reportAdShow();
                voiceImage.setVisibility(View.VISIBLE);
                countDownView.setVisibility(View.VISIBLE);
                AdEventDispatcher.getInstance().trackAdEvent(ad, AdEvent.AD_EVENT_START, null);
                // If the window lost focus before playback started, playback is paused at once so
                // the video does not run unseen.
                if (!hasWindowFocus()) {
                    playerController.pauseIfPlaying();
                }
                break;
            // play error.
            case -1:
                showEndCard();
                ((QyTrueViewActivity) callback).onAdError(4, "play error");
                break;
            default:
                break;
        }
    }

    /**
     * Receives the playback position in ms. For example, progress 15400 gives second 15, and with
     * a skipSeconds of 15 the reward finishes.
     */
    @Override
    public void onProgress(int progress) {
        countDownView.updateCountdown(progress);
        final int second = progress / 1000;
        currentSecond = second;
        if (second >= skipSeconds) {
            finishTrueView();
        }

        // Server verification fires early by the ad's advance time, e.g. a skipSeconds of 15 and
        // an advance of 2000 trigger it at 13000 ms, and it fires only once.
        if (ad.getVerifyByServer() == 1 && !incentiveSent &&
                progress >= skipSeconds * 1000 - ad.getVerifyAdvanceTime()) {
            incentiveSent = true;
            AdEventDispatcher.getInstance().trackAdEvent(ad, AdEvent.AD_EVENT_INCENTIVETASK, null);
            ((QyTrueViewActivity) callback).reportPreRewardVerify();
        }

        AdEventDispatcher.getInstance().trackPlayProgress(ad, progress);

        // After a click, overlays keep coming only when a click-reward second is set.
        if (!clicked || incentiveSecond > 0) {
            showOverlay(currentSecond);
        }
    }

    /**
     * Common sink for card, overlay and player clicks: it enriches the click, removes the overlay,
     * may finish the reward early, tracks the click and true-view events, then runs the click
     * action and informs the activity.
     */
    @Override
    public void onAdClick(@NonNull ClickBean clickBean) {
        if (cardView != null) {
            // The download button's state and label go into the bean; without a button they stay 0
            // and null.
            clickBean.setClickDirection(
                    cardView.downloadButton != null ? cardView.downloadButton.getState() : 0);
            clickBean.setClickTag(
                    cardView.downloadButton != null ? cardView.downloadButton.getLabel() : null);
        }

        clicked = true;
        if (extraAreaView != null) {
            extraAreaView.destroy();
        }
        // A click at or after the click-reward second earns the reward, e.g. incentiveSecond 5 and
        // currentSecond 7; earlier clicks leave the reward to progress.
        if (incentiveSecond > 0 && currentSecond >= incentiveSecond) {
            if (ad.getVerifyByServer() == 1 && !incentiveSent) {
                incentiveSent = true;
                AdEventDispatcher.getInstance().trackAdEvent(ad, AdEvent.AD_EVENT_INCENTIVETASK, null);
                ((QyTrueViewActivity) callback).reportPreRewardVerify();
            }

            finishTrueView();
        }

        // Attaches the last down point once; clearing the flag keeps a later click without a new
        // touch from reusing it.
        if (touchPending) {
            touchPending = false;
            clickBean.setPoints(downX, downY, lastX, lastY);
            clickBean.setClickPosition(rawDownX, rawDownY);
        }

        AdEventDispatcher.getInstance().trackAdEvent(ad, AdEvent.AD_EVENT_CLICK,
                CommonUtils.buildClickParams(clickBean, this));
        // track.
        AdEventDispatcher.getInstance().trackAdEvent(ad, AdEvent.AD_EVENT_TRUEVIEW,
                CommonUtils.buildClickParams(clickBean, this));
        // A result of -1 from the action handler stops here, so the activity's onClick is not
        // called.
        int action = ClickActions.handleButtonAction(activity, ad, clickBean);
        if (action == -1) {
            return;
        }

        // deep link opened.
        if (action == 4) {
            AdEventDispatcher.getInstance().trackAdEvent(ad, AdEvent.AD_EVENT_DEEPLINK, null);
        }
        ((QyTrueViewActivity) callback).onClick(clickBean);
    }

    /**
     * Player taps become ad clicks only with interactiveStyle 0, tagged with the player's rect;
     * otherwise they toggle playback. The voice icon flips the mute state.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qy_trueview_player) {
            if (interactiveStyle == 0) {
                onAdClick(new ClickBean.ClickBeanBuilder().setView(v)
                        .setAction(AdClickArea.CLICK_AREA_PLAYER).setTag(CommonUtils.describeViewRect(v)).build());
            } else {
                playerController.togglePlayback();
            }
        } else if (v.getId() == R.id.qy_video_voice_img) {
            if (muted) {
                unmute();
            } else {
                mute();
            }
        }
    }

    /**
     * Back is always consumed. It does nothing while the card is interactive or when the config
     * disallows back. Otherwise it closes the ad after the end card, shows the exit dialog while a
     * started video has not reached its reward point, and jumps to the end card in the remaining
     * cases.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (cardView != null && cardView.isInteractive()) {
                    break;
                }
                if (cardConfig.canBack()) {
                    if (finished.get()) {
                        ((QyTrueViewActivity) callback).closeAd();
                    } else if (interacted && !closed.get()) {
                        ((Dialog) exitDialog).show();
                    } else {
                        showEndCard();
                    }
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AudioManager audioManager =
                        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
                // Mutes when one step below the current stream volume is zero or less, e.g. a
                // stream volume of 1 mutes and 3 unmutes.
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
                if (volume > 0) {
                    unmute();
                } else {
                    mute();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                unmute();
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                if (muted) {
                    unmute();
                } else {
                    mute();
                }
                break;
            default:
                break;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Focus is ignored before playback has started; after that, gaining focus resumes playback and
     * losing it pauses.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (interacted && hasFocus) { // interacted and focus.
            playerController.playIfReady();
        } else if (interacted) { // interacted and lose focus.
            playerController.pauseIfPlaying();
        }
    }

    /**
     * Can be called after construction and forwards the flag to the existing card.
     */
    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
        if (cardView != null) {
            cardView.setActive(skippable);
        }
    }

    /**
     * Updates the dialog that already exists, since initViews ran with the flag still false.
     */
    public void setExitDialogEnabled(boolean enabled) {
        this.exitDialogEnabled = enabled;
        if (exitDialog != null) {
            exitDialog.setShowLoadMore(enabled);
        }
    }
}
