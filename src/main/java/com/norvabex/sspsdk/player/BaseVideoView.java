/*
 * Abstract FrameLayout that holds the PlayerControl and declares the hooks a player calls: state
 * changes, size changes, preparation, reset and progress. Subclasses supply setPlayer and their
 * reaction to each hook.
 */
package com.norvabex.sspsdk.player;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.widget.FrameLayout;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class BaseVideoView extends FrameLayout {

    /**
     * Set through the subclass's setPlayer; subclasses read it directly.
     */
    protected PlayerControl player;

    public BaseVideoView(Context context) {
        super(context);
    }

    public abstract void setPlayer(PlayerControl player);

    protected abstract void onStateChanged(int state);

    protected abstract void onVideoSizeChanged(int width, int height);

    protected abstract void onPrepared();

    protected abstract void onReset();

    protected abstract void onProgress(int progress, int currentPosition, int duration, int bufferedPosition);
}
