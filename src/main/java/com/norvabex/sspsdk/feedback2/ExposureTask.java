package com.norvabex.sspsdk.feedback2;

/**
 * Tells the view's listener that the view was exposed.
 */
class ExposureTask implements Runnable {
    final VisibilityView view;

    ExposureTask(VisibilityView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view.listener != null) {
            view.listener.onExposed(view.exposureParams);
        }
    }
}
