/*
 * Holds the playback and display state of one banner ad item: a numeric status, the highest
 * progress seen, mute, enabled and play-option flags, a thumbnail and an interaction listener. The
 * banner video view writes status and progress as its playback callbacks arrive. canAutoPlayVideo
 * combines the play option with the current network to decide autoplay. reset clears only the
 * playback part, so the same object can serve another run.
 */
package com.norvabex.sspsdk.ad.banner;

import android.graphics.Bitmap;

import com.norvabex.sspsdk.IQyBanner;
import com.norvabex.sspsdk.QyVideoPlayOption;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.network.DeviceInfo;

public class AdDisplayState {

    private final AdItem adData;
    private int status;
    private int maxProgress;
    private IQyBanner.IAdInteractionListener interactionListener;
    private Bitmap thumbnail;
    private boolean muted;
    private boolean playOptionSet = false;
    private QyVideoPlayOption playOption = QyVideoPlayOption.ALWAYS;
    private boolean enabled = true;

    public AdDisplayState(AdItem data) {
        this.adData = data;
    }

    public AdItem getAdData() {
        return adData;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public int getStatus() {
        return status;
    }

    /**
     * True only after status 11 is set, which BannerVideoView.onVideoComplete does.
     */
    public boolean isCompleted() {
        return status == 11;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public IQyBanner.IAdInteractionListener getInteractionListener() {
        return interactionListener;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The position is narrowed to int and stored on the ad item through setDuration, so values
     * beyond the int range wrap.
     */
    public void setPosition(long position) {
        adData.setDuration((int) position);
    }

    /**
     * Keeps a running maximum. With 30 stored, a call with 20 leaves 30 and a call with 45 stores
     * 45, so a call with 0 never lowers it.
     */
    public void updateMaxProgress(int maxProgress) {
        if (maxProgress > this.maxProgress) {
            this.maxProgress = maxProgress;
        }
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setInteractionListener(IQyBanner.IAdInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    /**
     * Clears only status and progress. The muted, play option and enabled flags keep their
     * values.
     */
    public void reset() {
        status = 0;
        maxProgress = 0;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * When playOptionSet is true, autoplay is always allowed. Otherwise WIFI allows it only on a
     * Wi-Fi network, ALWAYS allows it, and any other option, such as MANUAL, refuses it.
     */
    public boolean canAutoPlayVideo() {
        if (! playOptionSet) {
            QyVideoPlayOption option = this.playOption;
            if (option == QyVideoPlayOption.WIFI) {
                return DeviceInfo.isNetworkWifi();
            } else if (option != QyVideoPlayOption.ALWAYS) {
                return false;
            }
        }

        return true;
    }

    public void setPlayOptionSet(boolean playOptionSet) {
        this.playOptionSet = playOptionSet;
    }

    public QyVideoPlayOption getPlayOption() {
        return playOption;
    }

    public void setPlayOption(QyVideoPlayOption playOption) {
        this.playOption = playOption;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
