package com.norvabex.sspsdk.player2;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

/**
 * TextureView that keeps the aspect ratio of the video.
 *
 */
public class AspectRatioTextureView extends TextureView {
    private int videoWidth = 0;
    private int videoHeight = 0;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    /**
     * The layout is redone only when width or height differs from the stored size.
     */
    public void setVideoSize(int width, int height) {
        if (videoWidth != width || videoHeight != height) {
            videoWidth = width;
            videoHeight = height;

            requestLayout();
        }
    }

    @Override
    public void setRotation(float rotation) {
        // Measurement depends on rotation, so a change has to trigger a new layout pass.
        if (rotation != getRotation()) {
            super.setRotation(rotation);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rotation = (int) getRotation();
        // At 90° or 270° the view is drawn turned on its side. Its width spec then limits the
        // video's height, so the specs are swapped.
        boolean swapped = (rotation == 90) || (rotation == 270);
        int videoW = videoWidth, videoH = videoHeight;
        int parentViewHeight = ((View) getParent()).getMeasuredHeight();
        int parentViewWidth = ((View) getParent()).getMeasuredWidth();
        int widthSpec = widthMeasureSpec;
        int heightSpec = heightMeasureSpec;
        if (swapped) {
            widthSpec = heightMeasureSpec;
            heightSpec = widthMeasureSpec;
        }

        // getDefaultSize gives the spec size under AT_MOST or EXACTLY and the video size under
        // UNSPECIFIED. With no video size yet those values are kept as they are.
        int width = getDefaultSize(videoW, widthSpec);
        int height = getDefaultSize(videoH, heightSpec);
        if (videoW > 0 && videoH > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthSpec);
            int widthSpecSize = MeasureSpec.getSize(widthSpec);
            int heightSpecMode = MeasureSpec.getMode(heightSpec);
            int heightSpecSize = MeasureSpec.getSize(heightSpec);

            if (widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                // the size is fixed
                width = widthSpecSize;
                height = heightSpecSize;

                // adjust size based on aspect ratio
                if (videoW * height < width * videoH) {
                    width = height * videoW / videoH;
                } else if (videoW * height > width * videoH) {
                    height = width * videoH / videoW;
                }
            } else if (widthSpecMode == MeasureSpec.EXACTLY) {
                // only the width is fixed, adjust the height to match aspect ratio if possible
                width = widthSpecSize;
                // Integer division truncates, so the result can fall up to one pixel short of the
                // exact ratio.
                height = width * videoH / videoW;
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    // we can't use the full width
                    height = heightSpecSize;
                    width = height * videoW / videoH;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                // only the height is fixed, adjust the width to match aspect ratio if possible
                height = heightSpecSize;
                width = height * videoW / videoH;
                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    // we can't use the full height
                    width = widthSpecSize;
                    height = width * videoH / videoW;
                }
            } else {
                // neither the width nor the height are fixed, try to use actual video size
                width = videoW;
                height = videoH;
                // Height is clamped first, then width. The width check can shrink height again, so
                // both bounds hold at the end.
                if (heightSpecMode == MeasureSpec.AT_MOST && height > heightSpecSize) {
                    // too tall, decrease both width and height
                    height = heightSpecSize;
                    width = height * videoW / videoH;
                }

                if (widthSpecMode == MeasureSpec.AT_MOST && width > widthSpecSize) {
                    // too wide, decrease both width and height
                    width = widthSpecSize;
                    height = width * videoH / videoW;
                }
            }
        } else {
            // no size yet, just adopt the given spec sizes
        }
        setMeasuredDimension(width, height);
    }
}
