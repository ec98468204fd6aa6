/*
 * Shows a centered modal exit prompt whose layout depends on the ad item. With no ad item or a
 * zero reward pop style it is a plain prompt with two buttons. Otherwise it uses a richer layout
 * with an app icon, a shortened title, a conversion button and an optional load-more button. The
 * message, ad item, load-more flag and listener must be set before the dialog is first shown,
 * because onCreate reads them. dispatchTouchEvent records each ACTION_DOWN, and onClick packs
 * those coordinates and the clicked view into a ClickBean for the listener.
 */
package com.norvabex.sspsdk.component.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.feedback2.ClickBean;
import com.norvabex.sspsdk.ad.item.AdItem;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.type.AdClickArea;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.ViewUtils;

public class QYExitDialog extends Dialog implements View.OnClickListener {
	private String title;
	private String appIconUrl;
	private TextView positiveButton, negativeButton;
	private ImageView imageView;
	private QYNiceImageView iconView;
	private TextView messageView;
	private String message; // 提示消息
	private String conversionText;
	private OnButtonClickListener clickListener; // 点击事件回调函数
	/**
	 * Passed straight into the window layout params, where -1 is
	 * WindowManager.LayoutParams.MATCH_PARENT, so by default the window matches its parent in both
	 * directions.
	 */
	private int dialogWidth = -1; // 弹出框的宽
	private int dialogHeight = -1; // 弹出框的高
	private AdItem adInfo;
	private Context context;
	private boolean showLoadMore = false;
	private int layoutId = R.layout.qy_layout_exit_dialog_no_icon;
	private TextView conversionButton;
	private TextView detailView;
	private ImageView conversionImage;
	private TextView loadMoreButton;
	private TextView bottomSplitLine;
	/**
	 * Window-relative position of the last ACTION_DOWN; a click that arrives before any touch is
	 * reported with the initial -999 values.
	 */
	private float touchX = -999;
	private float touchY = -999;
	private float touchX2 = -999;
	private float touchY2 = -999;
	/**
	 * Screen-absolute position of the last ACTION_DOWN, truncated to int.
	 */
	private int rawTouchX;
	private int rawTouchY;


	@Keep
	public enum ClickEvent {
		BUTTON_POSITIVE,
		BUTTON_NEGATIVE,
		BUTTON_LOADMORE,
		BUTTON_CONVERT
	}

	public interface OnButtonClickListener {
		void onButtonClick(QYExitDialog dialog, ClickEvent event, ClickBean clickBean);
	}

	public QYExitDialog(@NonNull Context context) {
		super(context, R.style.qy_custom_dialog_style);
		this.context = context;
	}

	/**
	 * 刷新LoadMore按钮的布局
	 */
	private void adjustLoadMoreLayout(){
		// Acts only when load-more is off and the layout has that button. It hides the button and
		// its split line. It then replaces the positive button's params: 56x20 dp, centered under
		// the negative button with a 15 dp gap.
		if (loadMoreButton != null && !showLoadMore){
			loadMoreButton.setVisibility(View.GONE);
			if (bottomSplitLine != null){
				bottomSplitLine.setVisibility(View.GONE);
			}
			if (positiveButton != null){
				final ConstraintLayout.LayoutParams layoutParams =
						new ConstraintLayout.LayoutParams(ViewUtils.dpToPx(context, 56), ViewUtils.dpToPx(context, 20));
				layoutParams.startToStart = R.id.qy_dialog_negative_btn;
				layoutParams.endToEnd = R.id.qy_dialog_negative_btn;
				layoutParams.topToBottom = R.id.qy_dialog_negative_btn;
				layoutParams.topMargin = ViewUtils.dpToPx(context, 15);
				positiveButton.setLayoutParams(layoutParams);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layoutId = R.layout.qy_layout_exit_dialog_no_icon;
        // A non-zero reward pop style switches to the icon layout and reads the button text, title
        // and app icon URL from the ad item.
        if (adInfo != null && adInfo.getRewardPopStyle() != 0){
			layoutId = R.layout.qy_layout_exit_dialog_with_icon;
			conversionText = adInfo.getButtonText();
			title = adInfo.getCreativeObject().optString("title");
			appIconUrl = adInfo.getCreativeObject().optString("appIcon");
		}
		// Content must be set before the findViewById calls below; views missing from the chosen
		// layout come back null, which is why the icon-layout views are null-checked later.
		setContentView(layoutId);
		final Window dialogWindow = getWindow();
		if (dialogWindow != null) {
			final WindowManager.LayoutParams lp = dialogWindow.getAttributes();
			lp.gravity = Gravity.CENTER;
			lp.width = dialogWidth;
			lp.height = dialogHeight;
			dialogWindow.setAttributes(lp);
		}
		// Taps outside the window never dismiss the dialog.
		setCanceledOnTouchOutside(false);
		positiveButton = findViewById(R.id.qy_dialog_positive_btn);
		negativeButton = findViewById(R.id.qy_dialog_negative_btn);
		imageView = findViewById(R.id.qy_dialog_img);
		iconView = findViewById(R.id.qy_dialog_icon);
		messageView = findViewById(R.id.qy_dialog_msg);
		conversionButton = findViewById(R.id.qy_dialog_conversion_btn);
		detailView = findViewById(R.id.qy_dialog_detail);
		conversionImage = findViewById(R.id.qy_dialog_conversion_img);
		loadMoreButton = findViewById(R.id.qy_dialog_load_more_btn);
		bottomSplitLine = findViewById(R.id.qy_dialog_bottom_split_line);
		// 提示信息
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		}

		if (!TextUtils.isEmpty(null)) {
			positiveButton.setText(null);
		}

		if (!TextUtils.isEmpty(null) && negativeButton != null) {
			negativeButton.setText(null);
		}

		// Both buttons are used without null checks, so both layouts must contain these two ids.
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);

		// The plain layout stops here, so its load-more adjustment happens only in onStart.
		if (adInfo == null || adInfo.getRewardPopStyle() == 0){
			return;
		}

		if (iconView != null && !TextUtils.isEmpty(appIconUrl)) {
			iconView.loadImage(appIconUrl);
			iconView.setOnClickListener(this);
		}

		if (conversionButton != null) {
			conversionButton.setText(conversionText);
			conversionButton.setOnClickListener(this);
		}

		if (detailView != null) {
			detailView.setSingleLine(true);
			// Titles longer than 10 chars are cut to their first 10, so a 14-char title shows 10;
			// shorter ones show whole.
			if (!TextUtils.isEmpty(title) && title.length() > 10){
				detailView.setText(title.substring(0,10));
			} else {
				detailView.setText(title);
			}
			detailView.setOnClickListener(this);
		}

		if (conversionImage != null) {
			conversionImage.setOnClickListener(this);
		}

		// The load-more button gets a listener only if showLoadMore was set before creation.
		if (loadMoreButton != null && showLoadMore) {
			loadMoreButton.setOnClickListener(this);
		}
		adjustLoadMoreLayout();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every show, so the load-more button stays hidden each time the dialog reappears.
		adjustLoadMoreLayout();
	}

	public void setClickListener(OnButtonClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setAdInfo(AdItem adItem){
		this.adInfo = adItem;
	}

	/**
	 * 是否显示加载更多按钮
	 */
	public void setShowLoadMore(boolean showLoadMore){
		this.showLoadMore = showLoadMore;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Both point pairs get the same down position; the event is always passed on so normal
		// click handling still runs.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			touchX = event.getX();
			touchY = event.getY();
			touchX2 = event.getX();
			touchY2 = event.getY();
			rawTouchX = (int) event.getRawX();
			rawTouchY = (int) event.getRawY();
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onClick(View v) {
        // Without a listener clicks are ignored and no ClickBean is built.
        if (clickListener == null) return;
        // Only the conversion button counts as LAYER_BUTTON; every other listened view, the
        // positive and negative buttons included, counts as LAYER_GRAPHIC.
        final ClickBean clickBean = new ClickBean.ClickBeanBuilder()
                .setAction(v == conversionButton ? AdClickArea.LAYER_BUTTON : AdClickArea.LAYER_GRAPHIC)
                .setView(v)
                .setTag(CommonUtils.describeViewRect(v))
                .setPosition(rawTouchX,rawTouchY)
                .setPoints(touchX,touchY,touchX2,touchY2)
                .build();
		if (v.getId() == R.id.qy_dialog_positive_btn) {
			clickListener.onButtonClick(this, ClickEvent.BUTTON_POSITIVE, clickBean);
		} else if (v.getId() == R.id.qy_dialog_negative_btn) {
			clickListener.onButtonClick(this, ClickEvent.BUTTON_NEGATIVE, clickBean);
		} else if (v.getId() == R.id.qy_dialog_load_more_btn) {
			clickListener.onButtonClick(this, ClickEvent.BUTTON_LOADMORE, clickBean);
		} else {
			// The icon, conversion button, detail text and conversion image all end up here as a
			// conversion.
			clickListener.onButtonClick(this, ClickEvent.BUTTON_CONVERT, clickBean);
		}
	}

}
