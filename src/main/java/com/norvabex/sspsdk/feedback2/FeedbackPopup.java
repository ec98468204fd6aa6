/*
 * Shows a fixed-size feedback popup next to an anchor view and reports which of its two text
 * options was tapped. The constructor inflates the layout and wires both options to onClick.
 * showAt dims the host window, measures the content and places the popup below or above the
 * anchor. onClick closes the popup, shows a thank-you toast and forwards the tapped text to the
 * listener set through setFeedbackListener.
 */
package com.norvabex.sspsdk.feedback2;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.widget.PopupWindowCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.toast.ToastUtil;
import com.norvabex.sspsdk.util.Logger;
import com.norvabex.sspsdk.util.ViewUtils;

public class FeedbackPopup implements View.OnClickListener {
    private Context context;
    private FeedbackListener listener;

    private PopupWindow popupWindow;
    private int popupWidth;
    private int popupHeight;

    public FeedbackPopup(Context context) {
        this.context = context;
        this.popupWidth = ViewUtils.dpToPx(context, 330f);
        this.popupHeight = ViewUtils.dpToPx(context, 110f);

        View contentView = LayoutInflater.from(context).inflate(R.layout.qy_layout_feedback_popup_window, null);
        // Both sizes are fixed pixel values rather than WRAP_CONTENT, so the measure call in
        // showAt takes its EXACTLY branch and measures exactly this size.
        popupWindow = new PopupWindow(contentView, popupWidth, popupHeight, true);
        popupWindow.setContentView(contentView);
        TextView item1 = (TextView) contentView.findViewById(R.id.qy_feedback_item1);
        TextView item2 = (TextView) contentView.findViewById(R.id.qy_feedback_item2);
        // Only these two views use this listener, which is why onClick can cast its view to
        // TextView.
        item1.setOnClickListener(this);
        item2.setOnClickListener(this);
    }

    public FeedbackPopup setFeedbackListener(@NonNull FeedbackListener listener) {
        this.listener = listener;
        return this;
    }

    public void showAt(View anchor) {
        // Only the dismiss listener below puts the alpha back to 1, so the window stays dimmed
        // until the popup is dismissed.
        AppUtils.setWindowAlpha(0.3f, anchor.getContext());
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                AppUtils.setWindowAlpha(1f, anchor.getContext());
            }
        });
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        popupWindow.getContentView().measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(popupWindow.getWidth()),
                popupWindow.getWidth() == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(popupWindow.getHeight()),
                        popupWindow.getHeight() == ViewGroup.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY));
        // An anchor whose top lies past 66% of the screen height counts as having no room below.
        // On a 2000 px screen, an anchor at y 1400 (0.7) opens above and one at 1200 (0.6) opens
        // below.
        if ((float) location[1] / ViewUtils.getScreenHeight(anchor.getContext()) > 0.66) {
            /* 下方没有显示空间了，显示为左上方 */
            int xOff = -popupWindow.getContentView().getMeasuredWidth() + anchor.getWidth();
            // xOff aligns the right edges: a 100 px anchor and a 990 px popup give -890. yOff
            // lifts the popup by its own height plus the anchor's height.
            int yOff = - (popupWindow.getContentView().getMeasuredHeight() + anchor.getHeight());
            PopupWindowCompat.showAsDropDown(popupWindow, anchor, xOff, yOff, Gravity.CENTER);
        } else {
            /* 显示为左下方 */
            int xOff = -popupWindow.getContentView().getMeasuredWidth() + anchor.getWidth();
            PopupWindowCompat.showAsDropDown(popupWindow, anchor, xOff, 0, Gravity.CENTER);
        }
    }

    @Override
    public void onClick(View v) {
        // The dismissal and toast happen only while the popup is showing, but the listener below
        // is called either way.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            ToastUtil.showToast(context, "感谢反馈，将减少此类广告推荐");
        }
        if (listener != null) {
            try {
                // The type is always 10000. Exceptions thrown by the listener are logged here so
                // they do not escape the click handler.
                listener.onFeedbackSelected(10000, ((TextView)v).getText().toString());
            } catch (Exception e) {
                Logger.logError("ssp_sdk", "ssp_feedback_view", e);
            }
        }
    }

    public interface FeedbackListener {
        /**
         * 反馈选择回调
         * @param type 反馈类型
         * @param description 反馈描述：被点击选项的文字
         */
        void onFeedbackSelected(int type, String description);
    }
}
