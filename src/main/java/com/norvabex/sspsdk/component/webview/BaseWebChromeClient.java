/*
 * Turns page JavaScript alert, confirm and prompt calls into AlertDialogs built on the stored
 * context. Each handler returns true, so the WebView relies on the JsResult instead of showing its
 * own dialog. Prompt and confirm settle the result from their buttons or when the dialog is
 * cancelled. Alert confirms at once and only shows a notice. The context must be able to show
 * dialogs, or building them throws and the error is logged.
 */
package com.norvabex.sspsdk.component.webview;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import com.norvabex.sspsdk.util.Logger;

/**
 * Shows native dialogs for JavaScript alert, confirm and prompt calls.
 */
class BaseWebChromeClient extends WebChromeClient {
    /**
     * Used for every dialog and for the prompt's EditText.
     */
    private final Context context;

    BaseWebChromeClient(Context context) {
        this.context = context;
    }

    public boolean onJsPrompt(WebView webview, String origin, String message, String defaultvalue, final JsPromptResult result) {
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this.context);
            // The title keeps at most the first 20 characters of origin; a 35-character origin is
            // cut to 20, while a 12-character one stays whole.
            b.setTitle("来自" + (origin.length() > 20? origin.substring(0, 20) : origin) + "...的消息");
            b.setMessage(message);

            // The input starts with the page's default value, and whatever it holds when the
            // positive button is pressed goes back to the page through confirm.
            final EditText editText = new EditText(this.context);
            editText.setText(defaultvalue);
            b.setView(editText);
            b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String s3 = editText.getText().toString();
                    result.confirm(s3);
                }
            });
            b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });

            // Back or an outside tap also cancels, so the result is settled even when neither
            // button is pressed.
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            b.show();
        } catch (Exception e) {
            Logger.logError("ssp_web_view", "onJsAlert():", e);
        }
        // Returns true even when building the dialog threw and the error was only logged.
        return true;
    }

    public boolean onJsConfirm(WebView webview, String origin, String message, final JsResult result) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle("来自" + (origin.length() > 20? origin.substring(0, 20) : origin) + "...的消息");

            builder.setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.confirm();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    result.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    result.cancel();
                }
            });
            builder.create().show();
        } catch (Exception e) {
            Logger.logError("ssp_web_view", "onJsAlert():", e);
        }
        return true;
    }

    public boolean onJsAlert(WebView webview, String origin, String message, final JsResult result) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("来自" + (origin.length() > 20? origin.substring(0, 20) : origin) + "...的消息");

            builder.setMessage(message).setPositiveButton("确定", null);
            // The alert cannot be dismissed with back; only its button closes it, and that button
            // has no listener.
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception e) {
            Logger.logError("ssp_web_view", "onJsAlert():", e);
        }

        // Runs whether or not the dialog appeared, so page script continues at once without
        // waiting for the user.
        result.confirm();
        return true;
    }
}
