package com.norvabex.sspsdk.component.interaction;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A shake receiver bound to a view. ShakeManager hands each shake to the callback whose view is
 * nearest the screen centre and drops callbacks whose view is gone.
 */
public abstract class ShakeCallback {
    private final WeakReference<View> viewRef;

    public ShakeCallback(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public View getView() {
        return viewRef.get();
    }

    public abstract void onShake();
}
