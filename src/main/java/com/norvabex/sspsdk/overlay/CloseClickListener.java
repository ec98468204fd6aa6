package com.norvabex.sspsdk.overlay;

import android.view.View;

import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.type.AdClickArea;

class CloseClickListener implements View.OnClickListener {
    final WelfareDialog owner;

    CloseClickListener(WelfareDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        // Dismisses before reporting. The close click carries only its area, with no view or
        // position.
        owner.dialog.dismiss();
        ClickBean clickBean = new ClickBean.ClickBeanBuilder()
                .setAction(AdClickArea.EXT_AREA_CLOSE).build();
        if (owner.callback != null) {
            owner.callback.onAdClick(clickBean);
        }
    }
}
