package com.norvabex.example;

import android.app.Activity;
import android.os.Bundle;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.QyClient;
import com.norvabex.sspsdk.QyCustomMade;
import com.norvabex.sspsdk.QySdk;
import com.norvabex.sspsdk.QySdkConfig;

/**
 * The host app's part: it inits the SDK and prints each callback as it arrives.
 */
public class ExampleActivity extends Activity {
    static final String APP_ID = "example_app";

    static void log(String line) {
        System.out.println("[example] " + line);
    }

    static QySdkConfig config(String appId) {
        return QySdkConfig.newAdConfig().appId(appId).appName("Example").debug(true).qyCustomMade(new QyCustomMade() {
            public String getOaid() {
                return null;
            }
        }).build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            QySdk.init(this, config(""));
        } catch (RuntimeException e) {
            log("init with empty appId refused: " + e.getMessage());
        }
        QySdk.init(this, config(APP_ID), new QySdk.InitCallBack() {
            @Override
            public void success() {
                log("InitCallBack.success, getAdClient() = " + QySdk.getAdClient());
                IQYNative adNative = QySdk.getAdClient().createAdNative(ExampleActivity.this);
                log("createAdNative -> " + adNative);
                QyClient again = QySdk.init(ExampleActivity.this, config(APP_ID));
                log("QySdk.init(context, config) -> " + again + " (the client the first init made)");
            }

            @Override
            public void fail(int code, String message) {
                log("InitCallBack.fail " + code + " " + message);
            }
        });
    }
}
