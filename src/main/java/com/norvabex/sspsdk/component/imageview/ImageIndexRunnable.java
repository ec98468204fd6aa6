/*
 * Holds a QYNiceImageView and an index so that, when run, it reports that index to the view's
 * loadCallback.
 */
package com.norvabex.sspsdk.component.imageview;

/**
 * 图片索引的 Runnable - 图片加载回调所需
 */
class ImageIndexRunnable implements Runnable {
    final QYNiceImageView view;
    final int index;

    ImageIndexRunnable(QYNiceImageView view, int index) {
        this.view = view;
        this.index = index;
    }

    @Override
    public void run() {
        view.loadCallback.onResult(index);
    }
}
