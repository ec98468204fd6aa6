package com.norvabex.sspsdk.media.widget.video;

import android.content.Context;
import android.view.SurfaceView;

/**
 * SurfaceView that sizes itself to the video by scaleMode: 0 fits the whole video inside the
 * available space, 1 stretches it to that space, 2 covers the space and lets the parent crop the
 * overflow around the centre.
 */
public class ScalableVideoView extends SurfaceView {

    protected int scaleMode = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;

    public ScalableVideoView(Context context) {
        super(context);
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0 && scaleMode != 1) {
            boolean wider = (long) videoWidth * height > (long) width * videoHeight;
            if (wider == (scaleMode == 0)) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
