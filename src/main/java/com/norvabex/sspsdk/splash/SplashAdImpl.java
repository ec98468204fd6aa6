package com.norvabex.sspsdk.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.norvabex.sspsdk.IQySplash;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.click.dispatch.ClickActions;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.feedback2.ClickListener;
import com.norvabex.sspsdk.feedback2.ExposureParams;
import com.norvabex.sspsdk.feedback2.VisibilityView;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.ad.item.StrategyConfig;
import com.norvabex.sspsdk.tracking.AdEventDispatcher;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.type.AdEvent;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The product produced by manager, holds all the ad data.
 */
final class SplashAdImpl implements IQySplash {
    /**
     * An application context instance.
     */
    private final Context context;

    /**
     * The view main frame is started.
     */
    final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * The class internal state, 0 for not started, 1 for running, -1 for finished.
     */
    final AtomicInteger state = new AtomicInteger(0);

    /**
     * user has interacted with splash by whatever way.
     */
    private final AtomicBoolean interacted = new AtomicBoolean(false);

    /**
     * The ad data bond to this splash ad.
     */
    AdItem adData = null;

    /**
     * The ad slot gave by user, could be null.
     */
    QyAdSlot adSlot = null;

    /**
     * How many milliseconds left to dismiss the view.
     */
    private int countdownMs = 5 * 1000;

    /**
     * Seconds threshold for the automatic action, -1 when disabled.
     */
    private int autoActSeconds = -1;

    /**
     * If this splash can close.
     */
    private boolean skippable = true;

    /**
     * The splash ad view.
     */
    SplashAdView splashContainer = null;

    /**
     * Callback to host when user interact with the ad.
     */
    IAdInteractionListener interactionListener;

    /**
     * Callback to host when ad state changed.
     */
    private SplashHost hostListener;

    private final ClickListener clickListener = new ClickListener() {
        @Override
        public void onClick(ClickBean clickBean) {
            handleAction(SplashAdImpl.this, clickBean);
        }

        // State 1 means the view is ready: exposure monitoring starts and the manager is told it
        // loaded. Any other state reports error 9.
        @Override
        public void onClickState(int state) {
            if (1 == state) {
                showInteractionBar(SplashAdImpl.this);
            }
            if (hostListener != null) {
                ManagerSplashHost managerHost = (ManagerSplashHost) hostListener;
                SplashAdImpl splash = SplashAdImpl.this;
                if (state == 1 && splash.getSplashView() != null) {
                    SplashAdManager.notifyLoaded(managerHost.manager, splash);
                } else {
                    managerHost.manager.notifyError(9);
                }
            }
        }
    };

    /**
     * Counter to measure the splash ad view shown.
     */
    final Handler countdownHandler = new Handler(ThreadPools.mainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Until exposure sets started, ticks keep rescheduling without consuming any time.
            int what = msg.what;
            // This is a timer, once window focused is called, we start the handler to loop run.
            if (started.get() && splashContainer != null) {
                // Each tick takes 100 ms, so a 5000 ms duration ends after 50 ticks, about 5 s.
                countdownMs -= 100;
                int remains = countdownMs;
                // update remaining counter time.
                splashContainer.updateCountdown(countdownMs);
                if (autoActSeconds != -1 && countdownMs <= autoActSeconds * 1000
                        && !interacted.get()) {
                    ClickBean clickAction = new ClickBean.ClickBeanBuilder()
                            .setView(splashContainer).setAction(AdClickArea.AUTO_ACT).build();
                    handleAction(SplashAdImpl.this, clickAction);
                    // Set back to -1 so the automatic action fires at most once. Any earlier user
                    // interaction suppresses it.
                    autoActSeconds = -1;
                }
            }
            if (countdownMs > 0) {
                // Removing pending ticks first keeps a single chain when both the focus and
                // exposure paths send message 1.
                countdownHandler.removeMessages(1);
                countdownHandler.sendEmptyMessageDelayed(1, 100);
            } else {
                // Stops the tick loop before reporting that time is over.
                countdownHandler.removeCallbacksAndMessages(null);
                // time is up, finish ad by system
                if (interactionListener != null) {
                    interactionListener.onAdTimeOver();
                }
            }
        }
    };

    /**
     * Create an splash.
     * @param context the host context, maybe an activity.
     * @param slot the ad slot declared for this request.
     */
    SplashAdImpl(Context context, @Nullable QyAdSlot slot) {
        this.context = context;
        this.adSlot = slot;
    }

    /**
     * Applies a click. CLOSE ends the splash when allowed. Any other area is tracked and
     * dispatched, and ends the splash unless dispatch returns -1.
     */
    static void handleAction(SplashAdImpl data, ClickBean action) {
        int oldState = data.state.get();
        final AdClickArea clickAreaType = action.getClickAction();
        if (AdClickArea.CLOSE.equals(clickAreaType)) {
            // A non-skippable splash ignores close until the countdown reaches 0.
            if (!data.skippable && data.countdownMs > 0) {
                return;
            }
            // finish current ad
            data.state.set(-1);
            // Cleared before posting, so the close notification posted below is not removed along
            // with the ticks.
            data.countdownHandler.removeCallbacksAndMessages(null);
            if (data.interactionListener != null) {
                // callback in next loop
                data.countdownHandler.post(new CloseNotifyTask(data));
            }
            AdEventDispatcher.getInstance().trackAdEvent(data.adData, AdEvent.AD_EVENT_CLICK,
                    CommonUtils.buildClickParams(action, data.splashContainer));

        } else {
            // Marked before dispatch, which disables the automatic action from then on.
            data.interacted.set(true);
            // when user click on the view, we create event to backend
            AdEventDispatcher.getInstance().trackAdEvent(data.adData, AdEvent.AD_EVENT_CLICK,
                    CommonUtils.buildClickParams(action, data.splashContainer));

            int behaviorState = ClickActions.handleButtonAction(data.context, data.adData, action);
            // -1 leaves the splash running; 4 also tracks a deeplink event.
            if (behaviorState != -1) {
                if (behaviorState == 4) {
                    AdEventDispatcher.getInstance().trackAdEvent(data.adData, AdEvent.AD_EVENT_DEEPLINK, null);
                }
                data.state.set(-1);
                data.countdownHandler.removeCallbacksAndMessages(null);
                if (data.interactionListener != null) {
                    data.interactionListener.onAdClick();
                }
            }
        }
    }

    /**
     * Adds a VisibilityView to the container. Its listener drives the countdown and impression
     * tracking.
     */
    static void showInteractionBar(SplashAdImpl impl) {
        // then start monitor ad exposed event
        ExposureParams params = new ExposureParams.ExposureParamsBuilder()
                .setView(impl.splashContainer).build();
        VisibilityView monitor = new VisibilityView(impl.context, params);
        impl.splashContainer.addView(monitor);
        monitor.setListener(new SplashViewStateListener(impl));
        monitor.setTracking(true);
    }

    void setHostListener(SplashHost hostListener) {
        this.hostListener = hostListener;
    }

    /**
     * Bind current splash to a ad item.
     * @param data the {@link AdItem} contains all the ad data.
     */
    void bindAd(AdItem data) {
        // An empty creative URL reports state 0, which the manager turns into error 9; no view is
        // created.
        if (AppUtils.isNullOrEmpty(data.getUrl())) {
            Logger.logError("ssp_splash", "creative url is empty.", null);
            // Push invalid click because creative url is invalid.
            clickListener.onClickState(0);
            return;
        }

        // mark current data
        this.adData = data;
        // The countdown starts from the ad's duration, replacing the 5000 ms default.
        this.countdownMs = data.getDuration();

        // Get auto act from the act config.
        StrategyConfig strategyConfig = data.getActConfig();
        if (strategyConfig != null) {
            // pageLimit is in seconds. Without a config, the automatic action stays disabled at
            // -1.
            this.autoActSeconds = strategyConfig.pageLimit;
        }
        this.adData.setEnabled(adSlot.isAutoDownloadInLandingPage());

        // create ad view
        splashContainer = new SplashAdView(context);
        // Creatives without isSkippable are treated as closable.
        boolean closable = data.getCreativeObject().optBoolean("isSkippable", true);
        skippable = closable;
        splashContainer.setListener(clickListener);
        splashContainer.bindData(data, closable, adSlot);
    }

    @NonNull
    @Override
    public Map<String, String> getAdExtra() {
        // Valid only after a successful bindAd; adData is null before that.
        return adData.getTrackingParams();
    }

    @Override
    public View getSplashView() {
        return splashContainer;
    }

    @Override
    public void setSplashInteractionListener(@NonNull IAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    public interface SplashHost {
    }
}
