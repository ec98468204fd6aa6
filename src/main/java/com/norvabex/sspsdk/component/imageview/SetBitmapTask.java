/*
 * Runnable that, once posted to the main-looper handler, sets the circle-cropped bitmap on the
 * image view.
 */
package com.norvabex.sspsdk.component.imageview;

import android.graphics.Bitmap;

class SetBitmapTask implements Runnable {
    final QYNiceImageView imageView;
    final Bitmap bitmap;

    SetBitmapTask(QYNiceImageView imageView, Bitmap bitmap) {
        this.imageView = imageView;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        imageView.setImageBitmap(bitmap);
    }
}
