/*
 * Displays a remote image, optionally cropped to a circle, given rounded corners or blurred.
 * loadImage runs a BitmapLoadTask on the network pool. Its callback stays on that worker thread,
 * renders the bitmap by the current mode and records the aspect ratio. It then posts the result
 * through the main-looper handler to be set on the view. A load callback, if set, receives 1 after
 * rendering, or 0 for an empty URL, a failed load or a rendering error.
 */
package com.norvabex.sspsdk.component.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.norvabex.sspsdk.feedback2.Callback;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.Logger;

public class QYNiceImageView extends AppCompatImageView {

	private final Handler handler = new Handler(ThreadPools.mainLooper());

    /**
     * Optional listener; when null, postCallback posts nothing.
     */
    Callback<Integer> loadCallback;

	private int cornerRadius = 0;
	/**
	 * Decode size handed to the cache; while either is 0 the image is decoded at full size.
	 */
	private int targetWidth = 0;
	private int targetHeight = 0;
	private boolean circleMode = false;
	private boolean blurEnabled = false;
	/**
	 * Width divided by height of the last rendered bitmap; 0 until one is rendered, and written on
	 * the loader thread.
	 */
	private float aspectRatio = 0;

	public QYNiceImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QYNiceImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public QYNiceImageView(Context context) {
		super(context);
	}

	/**
	 * The index goes through the main-looper handler rather than being delivered on the calling
	 * thread.
	 */
	static void postCallback(@NonNull final QYNiceImageView imageView, int index) {
		if (imageView.loadCallback != null) {
            imageView.handler.post(new ImageIndexRunnable(imageView, index));
		}
	}

	/**
	 * Modes are checked in the order circle, rounded corners, blur, plain, so circle mode wins
	 * when several are set. Each branch sets aspectRatio before posting. The return value is
	 * always 1, so a failure shows up only as a thrown exception, which the caller catches.
	 */
	static int renderBitmap(@NonNull final QYNiceImageView imageView, @NonNull final Bitmap nativeBitmap) {
		//  若设置了circleMode，对Bitmap裁剪
        if (imageView.circleMode) {
            // The output keeps the source size, so the shader scale below works out to 1.
            int newWidth = nativeBitmap.getWidth();
            int newHeight = nativeBitmap.getHeight();
            int borderWidthHalf = 0;

            int dstWidth = newWidth - borderWidthHalf * 2;
            int dstHeight = newHeight - borderWidthHalf * 2;

            float widthScale = newWidth * 1f / nativeBitmap.getWidth();
            float heightScale = newHeight * 1f / nativeBitmap.getHeight();

            // 创建一个指定大小的输出bitmap
            final Bitmap outputBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

            // 创建画布
            Canvas canvas = new Canvas(outputBitmap);

            // 设置画笔和一些属性
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(nativeBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix shaderMatrix = new Matrix();
            shaderMatrix.setScale(widthScale, heightScale);
            shader.setLocalMatrix(shaderMatrix);
            paint.setShader(shader);

            // 分两种模式来绘制
            int cr = newWidth > newHeight ? newHeight >> 1 : newWidth >> 1;
            // The radius is half the shorter side, centered; a 200x100 bitmap gets radius 50 at
            // (100, 50), with transparent pixels outside the circle.
            canvas.drawCircle(newWidth >> 1, newHeight >> 1, cr - borderWidthHalf, paint);

            // The ratio uses the full output size, 2.0 for 200x100, not the circle's 1:1.
            imageView.aspectRatio = (float) dstWidth / (float) dstHeight;
            imageView.handler.post(new SetBitmapTask(imageView, outputBitmap));
        } else if (imageView.cornerRadius > 0) {
            int bitmapWidth = nativeBitmap.getWidth();
            int bitmapHeight = nativeBitmap.getHeight();

            int cornerRadius = imageView.cornerRadius;

            int destW = bitmapWidth;
            int destH = bitmapHeight;

            float widthScale = destW * 1f / nativeBitmap.getWidth();
            float heightScale = destH * 1f / nativeBitmap.getHeight();

            // Size after Scale
            int newWidth = bitmapWidth;
            int newHeight = bitmapHeight;
            Matrix mat = new Matrix();
            mat.setScale(widthScale, heightScale);

            final Bitmap outputBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            BitmapShader shader;
            shader = new BitmapShader(nativeBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(mat);
            paint.setShader(shader);
            // 绘制圆角矩形
            RectF rect = new RectF(0, 0, newWidth - 0, newHeight - 0);
            // The stored radius is used as-is in bitmap pixels, so 20 rounds each corner of the
            // full-size bitmap by 20 px.
            float radius = cornerRadius;
            canvas.drawRoundRect(rect, radius, radius, paint);

            int oldW = outputBitmap.getWidth();
            int oldH = outputBitmap.getHeight();
            imageView.aspectRatio = (float) oldW / (float) oldH;
            imageView.handler.post(new SetBitmapRunnable1(imageView, outputBitmap));
        } else {
            if (imageView.blurEnabled) {
                // A null blur result falls back to the unblurred bitmap.
                Bitmap bitmap = BitmapBlur.blur(imageView.getContext(), nativeBitmap);
                if (bitmap != null) {
                    imageView.aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
                    imageView.handler.post(new SetBitmapRunnable2(imageView, bitmap));
                } else {
                    imageView.aspectRatio = (float) nativeBitmap.getWidth() / (float) nativeBitmap.getHeight();
                    imageView.handler.post(new SetBitmapRunnable3(imageView, nativeBitmap));
                }
            } else {
                imageView.aspectRatio = (float) nativeBitmap.getWidth() / (float) nativeBitmap.getHeight();
                imageView.handler.post(new SetBitmapRunnable3(imageView, nativeBitmap));
            }
        }
		return 1;
	}

	public void loadImage(@NonNull String url) {

		// An empty URL skips the loader and reports 0 at once.
		if (AppUtils.isNullOrEmpty(url)) {
			postCallback(this, 0);
			return;
		}

        final ImageCache cache = ImageCache.getInstance(getContext());
        // Target size is captured now, but the mode flags are read later, when the bitmap reaches
        // the worker thread.
        final int width = targetWidth;
        final int height = targetHeight;

        ImageCache.BitmapCallback callback = new ImageCache.BitmapCallback() {
            @Override
            public void onBitmapLoaded(@Nullable Bitmap bitmap) {
                if (bitmap == null) {
                    postCallback(QYNiceImageView.this, 0);
                } else {
                    int result = 0;
                    try {
                        // Rendering errors are logged and reported as 0 instead of escaping into
                        // the pool thread.
                        result = renderBitmap(QYNiceImageView.this, bitmap);
                    } catch (Throwable e) {
                        Logger.logError("ssp_ImageView", "load error", e);
                    }
                    postCallback(QYNiceImageView.this, result);
                }
            }
        };
        ThreadPools.networkPool().execute(new BitmapLoadTask(cache, url, callback, width, height));
    }

    public void setLoadCallback(@NonNull Callback<Integer> callback) {
		loadCallback = callback;
	}

	// Set radius
	public void setCornerRadius(int dp) {
		// Used unchanged as a pixel radius in renderBitmap; 0 turns rounding off.
		cornerRadius = dp;
	}

	// Turns the image into a circle
	public void setCircleMode(boolean enabled) {
		// Takes precedence over corner radius and blur when the bitmap is rendered.
		circleMode = enabled;
	}

	public float getAspectRatio() {
		return aspectRatio;
	}

}
