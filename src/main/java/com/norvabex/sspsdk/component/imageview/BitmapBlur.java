/*
 * Produces a blurred, downscaled copy of a bitmap, or null on any failure. blur uses a
 * RenderScript intrinsic on API 17 and later and a pure-Java stack blur otherwise. Both paths
 * first shrink the source, halving the scale and retrying after each failed attempt, then blur the
 * small image. The stack blur runs a horizontal pass into separate red, green and blue arrays,
 * then a vertical pass that writes the result back while keeping each pixel's alpha.
 */
package com.norvabex.sspsdk.component.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.RequiresApi;

class BitmapBlur {

    public static Bitmap blur(Context context, Bitmap origin) {
        // Every Throwable is swallowed, including out-of-memory errors from scaling and
        // allocation, so callers must handle a null result.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return blurWithRenderScript(context, origin);
            } else {
                return blurWithStackBlur(origin);
            }
        } catch (Throwable ignored) {

        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Bitmap blurWithRenderScript(Context context, final Bitmap bitmap) {
        float radius = 0.5f;
        // Large sources are shrunk harder: a 2000x1000 bitmap uses 0.25 and becomes 500x250, while
        // an 800x600 one uses 0.5 and becomes 400x300.
        if (bitmap.getWidth() > 1200 || bitmap.getHeight() > 1200) {
            radius = 0.25f;
        }

        int times = 8;
        Bitmap another = null;

        // There are up to eight attempts, and each failure halves the factor (0.5, 0.25, 0.125,
        // ...). If every attempt fails, another stays null and the method returns null.
        while (times-- > 0) {
            try {
                another = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * radius),
                        Math.round(bitmap.getHeight() * radius), false);
                break;
            } catch (Throwable ignored) {
                radius /= 2f;
            }
        }

        if (another == null) {
            return null;
        }

        final Bitmap output = Bitmap.createBitmap(another);

        // The context is destroyed in the finally block, so it is released even when a script step
        // throws.
        final RenderScript rs = RenderScript.create(context);
        try {
            final ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            final Allocation tmpIn = Allocation.createFromBitmap(rs, another);
            final Allocation tmpOut = Allocation.createFromBitmap(rs, output);

            // The radius applies to the shrunk image, so at a 0.5 factor the visible blur spans
            // about twice as many source pixels.
            intrinsicBlur.setRadius(10.0f);
            intrinsicBlur.setInput(tmpIn);
            intrinsicBlur.forEach(tmpOut);
            tmpOut.copyTo(output);

            tmpIn.destroy();
            tmpOut.destroy();
            intrinsicBlur.destroy();
        } finally {
            rs.destroy();
        }

        return output;
    }

    private static Bitmap blurWithStackBlur(Bitmap bitmap) {
        float radius = 0.25f;
        // A side over 1200 pixels drops the factor to 0.125. Below, four attempts are made,
        // halving the factor after each failure.
        if (bitmap.getWidth() > 1200 || bitmap.getHeight() > 1200) {
            radius = 0.125f;
        }

        int times = 4;
        Bitmap another = null;

        while (times-- > 0) {
            try {
                another = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * radius),
                        Math.round(bitmap.getHeight() * radius), false);
                break;
            } catch (Throwable ignored) {
                radius /= 2f;
            }
        }

        if (another == null) {
            return null;
        }

        // A mutable copy is needed because the blurred pixels are written back with setPixels.
        Bitmap mutableBitmap = another.copy(another.getConfig(), true);

        int w = mutableBitmap.getWidth();
        int h = mutableBitmap.getHeight();

        int[] currentPixels = new int[w * h];
        mutableBitmap.getPixels(currentPixels, 0, w, 0, 0, w, h);

        // shift is the blur radius and stride is the window width, 2*10+1 = 21 pixels. stackArray
        // holds one RGB triple per window slot and is used as a ring buffer.
        int stride = 21;
        int shift = 10;
        int pixels = w * h;
        int[] r = new int[pixels];
        int[] g = new int[pixels];
        int[] b = new int[pixels];
        // vmin caches, per column or row, where the incoming edge pixel lies. It is sized to the
        // larger side because both passes reuse it.
        int vmin[] = new int[Math.max(w, h)];
        // Weights rise linearly from 1 at the window edges to 11 at the center, so they sum to
        // 11*11 = 121. dv maps any weighted sum up to 255*121 = 30855 back to a 0..255 channel by
        // dividing by 121, as a table lookup.
        int divSum = (shift + 1) * (shift + 1);
        int temp = 256 * divSum;
        int[] dv = new int[temp];
        for (int i = 0; i < temp; i++) {
            dv[i] = (i / divSum);
        }

        int x, y, i;
        int p;
        int yp;
        int yi = 0;
        int yw = 0;

        int[][] stackArray = new int[stride][3];
        int stackpointer;
        int stackstart;
        int[] sir;
        int rbs;
        int r1 = shift + 1;
        int rSum, gSum, bSum, rOutSum, gOutSum, bOutSum, rInSum, gInSum, bInSum;

        for (y = 0; y < h; y++) {
            rInSum = gInSum = bInSum = rSum = gSum = bSum = rOutSum = gOutSum = bOutSum = 0;
            for (i = -shift; i <= shift; i++) {
                // Offsets outside the row are clamped, so for x near 0 the first pixel is repeated
                // to fill the left half of the window.
                p = currentPixels[yi + Math.min(w - 1, Math.max(i, 0))];
                sir = stackArray[i + shift];
                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);
                rbs = r1 - Math.abs(i);
                rSum += sir[0] * rbs;
                gSum += sir[1] * rbs;
                bSum += sir[2] * rbs;
                // OutSum holds the left half plus the center and InSum the right half. This split
                // lets each slide update the weighted sum with additions and subtractions only.
                if (i > 0) {
                    rInSum += sir[0];
                    gInSum += sir[1];
                    bInSum += sir[2];
                } else {
                    rOutSum += sir[0];
                    gOutSum += sir[1];
                    bOutSum += sir[2];
                }
            }
            stackpointer = shift;

            // Each step emits the current weighted average, then slides the window one pixel
            // right. It drops the outgoing half's contribution and replaces the oldest slot with
            // the pixel at x+11, clamped to w-1. It then moves the new center from the incoming
            // sum to the outgoing one.
            for (x = 0; x < w; x++) {
                r[yi] = dv[rSum];
                g[yi] = dv[gSum];
                b[yi] = dv[bSum];

                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;

                stackstart = stackpointer - shift + stride;
                sir = stackArray[stackstart % stride];

                rOutSum -= sir[0];
                gOutSum -= sir[1];
                bOutSum -= sir[2];

                if (y == 0) {
                    // This is filled on the first row only, since the clamped column offsets are
                    // the same for every row.
                    vmin[x] = Math.min(x + shift + 1, w - 1);
                }
                p = currentPixels[yw + vmin[x]];

                sir[0] = (p & 0xff0000) >> 16;
                sir[1] = (p & 0x00ff00) >> 8;
                sir[2] = (p & 0x0000ff);

                rInSum += sir[0];
                gInSum += sir[1];
                bInSum += sir[2];

                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;

                stackpointer = (stackpointer + 1) % stride;
                sir = stackArray[(stackpointer) % stride];

                rOutSum += sir[0];
                gOutSum += sir[1];
                bOutSum += sir[2];

                rInSum -= sir[0];
                gInSum -= sir[1];
                bInSum -= sir[2];

                yi++;
            }
            yw += w;
        }

        // The vertical pass reads the horizontal results from r, g and b, so each pixel gets the
        // full two-dimensional blur.
        for (x = 0; x < w; x++) {
            rInSum = gInSum = bInSum = rSum = gSum = bSum = rOutSum = gOutSum = bOutSum = 0;
            // yp starts ten rows above the top, and Math.max clamps those rows to row 0.
            yp = -shift * w;
            for (i = -shift; i <= shift; i++) {
                yi = Math.max(0, yp) + x;

                sir = stackArray[i + shift];

                sir[0] = r[yi];
                sir[1] = g[yi];
                sir[2] = b[yi];

                rbs = r1 - Math.abs(i);

                rSum += r[yi] * rbs;
                gSum += g[yi] * rbs;
                bSum += b[yi] * rbs;

                if (i > 0) {
                    rInSum += sir[0];
                    gInSum += sir[1];
                    bInSum += sir[2];
                } else {
                    rOutSum += sir[0];
                    gOutSum += sir[1];
                    bOutSum += sir[2];
                }

                // Advancing stops at the last row, so a short image repeats its bottom row: with h
                // = 3, yp advances for i = -10..1 and then stays at 2w.
                if (i < h - 1) {
                    yp += w;
                }
            }
            yi = x;
            stackpointer = shift;
            for (y = 0; y < h; y++) {
                // The original alpha byte is kept; only red, green and blue are replaced.
                currentPixels[yi] = (currentPixels[yi] & 0xff000000) | (dv[rSum] << 16) | (dv[gSum] << 8) | dv[bSum];
                rSum -= rOutSum;
                gSum -= gOutSum;
                bSum -= bOutSum;

                stackstart = stackpointer - shift + stride;
                sir = stackArray[stackstart % stride];

                rOutSum -= sir[0];
                gOutSum -= sir[1];
                bOutSum -= sir[2];

                if (x == 0) {
                    // This stores a row offset, min(y + 11, h - 1) * w, computed on the first
                    // column and reused for the others.
                    vmin[y] = Math.min(y + r1, h - 1) * w;
                }
                p = x + vmin[y];

                sir[0] = r[p];
                sir[1] = g[p];
                sir[2] = b[p];

                rInSum += sir[0];
                gInSum += sir[1];
                bInSum += sir[2];

                rSum += rInSum;
                gSum += gInSum;
                bSum += bInSum;

                stackpointer = (stackpointer + 1) % stride;
                sir = stackArray[stackpointer];

                rOutSum += sir[0];
                gOutSum += sir[1];
                bOutSum += sir[2];

                rInSum -= sir[0];
                gInSum -= sir[1];
                bInSum -= sir[2];

                yi += w;
            }
        }

        mutableBitmap.setPixels(currentPixels, 0, w, 0, 0, w, h);
        return mutableBitmap;
    }
}
