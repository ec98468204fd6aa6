/*
 * Maps exit dialog button events onto actions of the owning card: close the ad, just dismiss,
 * forward a click, or request another ad.
 */
package com.norvabex.sspsdk.overlay;

import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.component.dialog.QYExitDialog;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;

/** This is the override of OnButtonClickListener for Dialog. */
class ExitDialogClickListener implements QYExitDialog.OnButtonClickListener {
    final TrueViewCard owner;

    /**
     * @param owner: owner card.
     */
    ExitDialogClickListener(TrueViewCard owner) {
        this.owner = owner;
    }

    @Override
    public void onButtonClick(QYExitDialog dialog, QYExitDialog.ClickEvent event, ClickBean clickBean) {
        // Branches on the enum ordinal rather than the constant, so reordering the ClickEvent
        // constants changes which action runs.
        switch (event.ordinal()) {
            case 0: {
                ((QyTrueViewActivity) owner.callback).closeAd();
                dialog.dismiss();
                break;
            }

            case 1: {
                dialog.dismiss();
                break;
            }

            case 3: {
                // With interactiveStyle 2 the click is forwarded only when its click action is
                // clickable; every other style always forwards it. This branch leaves the dialog
                // open.
                if (owner.interactiveStyle != 2
                        || clickBean.getClickAction().isClickable()) {
                    owner.onAdClick(clickBean);
                }

                break;
            }

            case 2: {
                ((QyTrueViewActivity) owner.callback).requestAd(1);
                break;
            }

            default:
                break;
        }
    }
}
