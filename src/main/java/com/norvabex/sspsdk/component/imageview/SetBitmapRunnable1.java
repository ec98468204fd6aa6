/*
 * Holds a view and a bitmap so that running it sets the bitmap on that view, letting the update be
 * posted for later.
 */
package com.norvabex.sspsdk.component.imageview;

import android.graphics.Bitmap;

/**
 * 设置位图的 Runnable - 实现类 1
 */
class SetBitmapRunnable1 implements Runnable {
    final QYNiceImageView view;
    final Bitmap bitmap;

    SetBitmapRunnable1(QYNiceImageView view, Bitmap bitmap) {
        this.view = view;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        view.setImageBitmap(bitmap);
    }
}
