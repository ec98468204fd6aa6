/*
 * Dismisses the given popup on click, checking isShowing first so that repeated taps do nothing.
 */
package com.norvabex.sspsdk.component.webview;

import android.view.View;
import android.widget.PopupWindow;

final class PopupDismissClickListener implements View.OnClickListener {

    final PopupWindow popup;

    PopupDismissClickListener(PopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
