/*
 * Shows the end-of-play overlay for an ad: an app icon, its name and one button, inflated from a
 * layout resource in the constructor. bind fills these views and installs this object as the touch
 * listener on the icon, the name and the button container. setClickListener supplies the callback.
 * Each ACTION_DOWN on one of these views becomes a ClickBean that records which area was hit,
 * where, and the download button's state and label.
 */
package com.norvabex.sspsdk.feedback2;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RestrictTo;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.click.dispatch.DownloadButtonPresenter;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.ViewUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CompleteOverlayView extends LinearLayout implements View.OnTouchListener {

    /**
     * Set only when bind runs with isApp true. onTouch reads its state and label.
     */
    private DownloadButtonView downloadButton;
    private QYNiceImageView iconView;
    private TextView nameView;
    private LinearLayout buttonContainer;
    private Callback<ClickBean> clickCallback;
    public CompleteOverlayView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Runs from the constructor. inflate attaches the layout to this LinearLayout, so the
     * findViewById calls find its children.
     */
    public void initViews(Context context) {
        inflate(context, R.layout.qy_layout_roll_ad_complete_overlay, this);
        iconView = (QYNiceImageView) findViewById(R.id.qy_roll_ad_player_complete_overlay_icon);
        nameView = (TextView) findViewById(R.id.qy_roll_ad_player_complete_overlay_name);
        buttonContainer = (LinearLayout) findViewById(R.id.qy_roll_ad_player_complete_overlay_btn);
    }

    /**
     * Rebinding empties buttonContainer first, so repeated calls do not stack buttons. isApp
     * chooses the download button; otherwise a text button shows buttonText. Both buttons are
     * 100x30 dp.
     */
    public void bind(boolean isApp, final String appName, String appPackageName, String downloadUrl, String iconUrl, String buttonText){

        nameView.setText(appName);

        // With an empty icon URL, the icon view keeps whatever it showed before.
        if(!AppUtils.isNullOrEmpty(iconUrl)){
            iconView.loadImage(iconUrl);
            iconView.setCircleMode(true);
        }
        Context context = getContext();
        int width  = ViewUtils.dpToPx(context, 100);
        int height = ViewUtils.dpToPx(context, 30);

        buttonContainer.removeAllViews();
        if(isApp){
            downloadButton = new DownloadButtonView(context);

            downloadButton.setWidth(width);
            downloadButton.setHeight(height);

            // The presenter follows the download for this URL and package, and it also receives
            // the button's events.
            DownloadButtonPresenter downloadButtonPresenter = new DownloadButtonPresenter(downloadButton, null);
            downloadButtonPresenter.bind(downloadUrl, appPackageName);
            downloadButton.setListener(downloadButtonPresenter);

            buttonContainer.addView(downloadButton, new LayoutParams(width, height));

        }else {
            TextView button = new TextView(context);
            // View.setBackground exists only from API 16, so older devices get a plain background
            // colour instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                button.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.qy_player_button_corners_bg));
            }else {
                button.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.qy_button_bg));
            }
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.qy_player_btn_text_color));
            button.setText(buttonText);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setGravity(Gravity.CENTER);
            buttonContainer.addView(button, new LayoutParams(width, height));

        }
        invalidate();
        // Listeners are attached once the content is in place. A repeat bind sets the same
        // listener again.
        buttonContainer.setOnTouchListener(this);
        iconView.setOnTouchListener(this);
        nameView.setOnTouchListener(this);
    }

    public void setClickListener(Callback<ClickBean> clickCallback){
        this.clickCallback = clickCallback;
    }

    /**
     * Returns true for every event, even with no callback set, so these views consume their
     * touches. The callback fires once per press, on ACTION_DOWN.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if(clickCallback == null){
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only the button container counts as the button area; the icon and the name count as
            // graphic areas.
            AdClickArea clickAt = v.equals(buttonContainer) ? AdClickArea.LAYER_BUTTON : AdClickArea.LAYER_GRAPHIC;
            // The position uses raw screen coordinates truncated to ints, and the tag describes
            // the touched view's rectangle.
            ClickBean clickBean = new ClickBean.ClickBeanBuilder()
                    .setAction(clickAt)
                    .setView(v)
                    .setTag(CommonUtils.describeViewRect(v))
                    .setPosition(event.getRawX(), event.getRawY())
                    .build();
            // setClickDirection also sets the bean's area type from the button state.
            if(downloadButton != null){
                clickBean.setClickDirection(downloadButton.getState());
                clickBean.setClickTag(downloadButton.getLabel());
            }
            this.clickCallback.onResult(clickBean);
        }
        return true;
    }
}
