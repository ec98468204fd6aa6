package com.norvabex.sspsdk.type;

import android.support.annotation.RestrictTo;

/**
 * Layout style of a reward video card: how the player and the card share the screen. The cards
 * switch on ordinal(), so constants keep their positions.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public enum RewardCardStyle {
    /**
     * Portrait video in a portrait screen: full player with a floating bottom card.
     */
    QY_REWARD_PORTRAIT_IN_PORTRAIT,
    /**
     * Landscape video in a portrait screen: 16:9 player centred over a full black card.
     */
    QY_REWARD_LANDSCAPE_IN_PORTRAIT,
    /**
     * Landscape video in a landscape screen: full player with a bottom strip.
     */
    QY_REWARD_LANDSCAPE_IN_LANDSCAPE,
    /**
     * Portrait video in a landscape screen: full player with a bottom strip.
     */
    QY_REWARD_PORTRAIT_IN_LANDSCAPE,
    /**
     * Landscape video in a portrait screen: 16:9 player on top, card below.
     */
    QY_REWARD_LANDSCAPE_IN_PORTRAIT_SPLIT,
    /**
     * Portrait video in a portrait screen: player above the card.
     */
    QY_REWARD_PORTRAIT_IN_PORTRAIT_SPLIT,
    /**
     * Landscape video in a landscape screen: player left, card right.
     */
    QY_REWARD_LANDSCAPE_IN_LANDSCAPE_SPLIT,
    /**
     * Portrait video in a landscape screen: 9:16 player left, card right.
     */
    QY_REWARD_PORTRAIT_IN_LANDSCAPE_SPLIT,
    /**
     * Landscape video in a portrait screen with the half-screen page open below the player.
     */
    QY_REWARD_LANDSCAPE_IN_PORTRAIT_AUTO_OPEN,
    /**
     * Portrait video in a portrait screen with the half-screen page open at 40% height.
     */
    QY_REWARD_PORTRAIT_IN_PORTRAIT_AUTO_OPEN;

    /**
     * @param style               1 portrait screen, 2 landscape screen.
     * @param creativeOrientation 1 landscape video, 2 portrait video.
     * @param overallStyle        0 default, 1 split, 2 auto-open page (portrait screen only).
     */
    public static RewardCardStyle resolve(int style, int creativeOrientation, int overallStyle) {
        boolean portraitVideo = creativeOrientation == 2;
        if (style == 2) {
            if (overallStyle == 0) {
                return portraitVideo ? QY_REWARD_PORTRAIT_IN_LANDSCAPE : QY_REWARD_LANDSCAPE_IN_LANDSCAPE;
            }
            return portraitVideo ? QY_REWARD_PORTRAIT_IN_LANDSCAPE_SPLIT : QY_REWARD_LANDSCAPE_IN_LANDSCAPE_SPLIT;
        }
        switch (overallStyle) {
            case 1:
                return portraitVideo ? QY_REWARD_PORTRAIT_IN_PORTRAIT_SPLIT : QY_REWARD_LANDSCAPE_IN_PORTRAIT_SPLIT;
            case 2:
                return portraitVideo ? QY_REWARD_PORTRAIT_IN_PORTRAIT_AUTO_OPEN : QY_REWARD_LANDSCAPE_IN_PORTRAIT_AUTO_OPEN;
            default:
                return portraitVideo ? QY_REWARD_PORTRAIT_IN_PORTRAIT : QY_REWARD_LANDSCAPE_IN_PORTRAIT;
        }
    }
}
