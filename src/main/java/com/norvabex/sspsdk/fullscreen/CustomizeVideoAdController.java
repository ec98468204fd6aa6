/*
 * Drives a full-screen ad that comes from a native ad SDK. It reuses the base controller's
 * tracking and also forwards video lifecycle events to the SDK's customize-video reporter. Instead
 * of plain click listeners, it registers the container with the SDK. The SDK then calls back for
 * clicks, impressions and download status. Those callbacks are routed into the base
 * reportClick/reportImpression and into the download button state.
 */
package com.norvabex.sspsdk.fullscreen;

import android.view.View;
import android.view.ViewGroup;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.unionsdk.QiNativeAd;

import java.util.ArrayList;

class CustomizeVideoAdController extends FullScreenAdController {
    private final QiNativeAd nativeAd;
    /**
     * May be null when the native ad offers no customize-video reporter, so every override below
     * checks it before use.
     */
    private final QiNativeAd.CustomizeVideo customizeVideo;

    CustomizeVideoAdController(AdItem adInfo, QiNativeAd nativeAd) {
        super(adInfo);
        this.nativeAd = nativeAd;
        this.customizeVideo = nativeAd.getCustomizeVideo();
    }

    /**
     * Replaces the base binding entirely: no View.OnClickListener is installed here, so clicks
     * reach this controller only through the SDK's AdEventListener.
     */
    @Override
    void bindView(ViewGroup fullScreenContainer) {
        super.container = fullScreenContainer;
        super.downloadButton =
            (DownloadButtonView) fullScreenContainer.findViewById(R.id.qy_full_screen_ad_button);
        // The main creative is the only click view and the download button is the only download
        // view; both lists are sized for one element.
        ArrayList<View> clickViews = new ArrayList<>(1);
        clickViews.add(fullScreenContainer.findViewById(R.id.qy_full_screen_main_creative));

        ArrayList<View> downloadViews = new ArrayList<>(1);
        downloadViews.add(super.downloadButton);

        nativeAd.registerViewForInteraction(
            fullScreenContainer, clickViews, downloadViews, null, new QiNativeAd.AdEventListener() {
                @Override
                public void onAdClicked(View v, QiNativeAd qiNativeAd) {
                    AdClickArea clickAction = AdClickArea.GRAPHIC;
                    ClickBean clickBean = new ClickBean.ClickBeanBuilder().setAction(clickAction).build();
                    // SDK-reported clicks carry only the GRAPHIC area and no touch points, unlike
                    // the base onClick.
                    reportClick(clickBean);
                }


                // Button clicks are reported exactly like creative clicks, so they also produce a
                // GRAPHIC click.
                @Override
                public void onAdButtonClick(View view, QiNativeAd qiNativeAd) {
                    onAdClicked(view, qiNativeAd);
                }

                @Override
                public void onAdShow(QiNativeAd qiNativeAd) {
                    // The SDK decides when the ad counts as shown; this only forwards it to base
                    // impression tracking and the listener.
                    reportImpression();
                }

                @Override
                public void onAdVideoStatusChanged(
                    int status, long position, long duration, String error, QiNativeAd qiNativeAd) {
                }

                // 广告下载状态监听
                @Override
                public void onAdStatusChanged(int status, QiNativeAd qiNativeAd) {
                    // Status codes 1, 2, 5, 6 and 7 are passed to the button unchanged, and any
                    // other code becomes 0. For example, status 3 sets state 0 and no progress.
                    FullScreenAdController adController = CustomizeVideoAdController.this;
                    int progress = qiNativeAd.getApkDownloadProgress();
                    if (adController.downloadButton != null) {
                        int state;
                        switch (status) {
                            case 1:
                                state = 1;
                                break;
                            case 2:
                                state = 2;
                                break;
                            case 5:
                                state = 5;
                                break;
                            case 6:
                                state = 6;
                                break;
                            case 7:
                                state = 7;
                                break;
                            default:
                                state = 0;
                                break;
                        }
                        adController.downloadButton.setState(state);
                        // Progress is read for every status but applied only in state 1.
                        if (state == 1) {
                            adController.downloadButton.setProgress(progress);
                        }
                    }
                }
            });
    }

    /**
     * Base start tracking runs first, then the SDK is told the video auto-started.
     */
    @Override
    void reportStart() {
        super.reportStart();
        if (customizeVideo != null) {
            this.customizeVideo.reportVideoAutoStart();
        }
    }

    @Override
    void reportComplete() {
        super.reportComplete();
        if (customizeVideo != null) {
            this.customizeVideo.reportVideoFinish();
        }
    }

    /**
     * Does not call super, whose version is empty; it only reports a start error to the SDK with
     * -1 for both codes.
     */
    @Override
    void onVideoStartError() {
        if (customizeVideo != null) {
            this.customizeVideo.reportVideoStartError(-1, -1);
        }
    }

    @Override
    void reportError(String message) {
        // The listener's onError fires before the SDK receives playedTime, the last value stored
        // by reportPlayProgress.
        super.reportError(message);
        if (customizeVideo != null) {
            this.customizeVideo.reportVideoError(super.playedTime, -1, -1);
        }
    }

    @Override
    void reportClose() {
        // Base close handling runs first; the SDK then receives the played position at which the
        // video was broken off.
        super.reportClose();
        if (customizeVideo != null) {
            this.customizeVideo.reportVideoBreak(super.playedTime);
        }
    }
}
