package com.norvabex.sspsdk.feedback;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norvabex.sspsdk.util.ViewUtils;

/**
 * Hidden feedback screen, opened by twelve taps on the landing page's top bar or on the download
 * confirm dialog's icon. It shows the lines FeedbackLogger holds, oldest first.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FeedBackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView logView = new TextView(this);
        int padding = ViewUtils.dpToPx(this, 12.0F);
        logView.setPadding(padding, padding, padding, padding);
        logView.setText(TextUtils.join("\n", FeedbackLogger.getInstance().getEntries()));
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(logView);
        setContentView(scrollView);
    }
}
