/*
 * Shows a prompt after an app install that offers to open the app. onCreate reads the apkName,
 * deeplink and appName extras. The positive button passes deeplink and apkName to
 * AppUtils.openDeepLink and then closes the prompt, and the negative button only closes it.
 */
package com.norvabex.sspsdk.ssp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.webview.AppUtils;

/**
 * 下载完成activity提示框
 */
public class DialogActivity extends AppCompatActivity implements View.OnClickListener {
    private String apkName;
    private String deeplink;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qy_activity_dialog);

        Window window = getWindow();
        // Lets the window draw past the screen bounds. On Android Q and later, force dark is
        // turned off for the decor view, so the system does not recolour the dialog in dark mode.
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            View decorView = window.getDecorView();
            decorView.setForceDarkAllowed(false);
        }

        Intent intent = getIntent();
        apkName = intent.getStringExtra("apkName");
        deeplink = intent.getStringExtra("deeplink");
        String appName = intent.getStringExtra("appName");
        // When appName is missing or empty, the message falls back to a generic wording that names
        // no app.
        if (!TextUtils.isEmpty(appName)) {
            TextView msg = findViewById(R.id.qy_dialog_msg);
            msg.setText("您刚刚安装了精选应用【" + appName + "】，快来体验一下吧？");
        } else {
            TextView msg = findViewById(R.id.qy_dialog_msg);
            msg.setText("您刚刚安装了一款精选应用，快来体验一下吧？");
        }
        findViewById(R.id.qy_dialog_negative_btn).setOnClickListener(this);
        findViewById(R.id.qy_dialog_positive_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.qy_dialog_negative_btn) {
            finish();
        } else if(id == R.id.qy_dialog_positive_btn) {
            AppUtils.openDeepLink(true, this, deeplink, apkName);
            finish();
        }
    }

    /**
     * Left empty so the back key cannot dismiss the prompt; only the two buttons close it.
     */
    @Override
    public void onBackPressed() {}
}
