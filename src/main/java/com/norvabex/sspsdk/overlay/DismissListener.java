package com.norvabex.sspsdk.overlay;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
    /**
     * The owner is not kept, and dismissal triggers nothing.
     */
    DismissListener(WelfareDialog owner) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // ignored
    }
}
