/*
 * Shows short toasts by posting the work to the scheduler and reusing one static Toast.
 */
package com.norvabex.sspsdk.toast;

import android.content.Context;
import android.support.annotation.RestrictTo;
import android.widget.Toast;

import com.norvabex.sspsdk.thread.ThreadPools;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ToastUtil {
    private static Toast toast;

    public static void showToast(final Context context, final String message) {
        ThreadPools.scheduler().execute(new Runnable() {
            @Override
            public void run() {
                showToastWithDuration(context, message, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * A non-null context replaces the cached toast with a new one built on the application
     * context, while a null context reuses the previous toast or does nothing if there is none. A
     * null text shows as "null", and exceptions are swallowed, so failures are silent.
     */
    public static void showToastWithDuration(Context context, String text, int duration) {
        try {
            if (context == null) {
                if (toast == null) {
                    return;
                }
            } else {
                toast = Toast.makeText(context.getApplicationContext(), "", Toast.LENGTH_LONG);
            }
            if (toast == null) {
                return;
            }
            toast.setDuration(duration);
            toast.setText(String.valueOf(text));
            toast.show();
        } catch (Exception e) {
        }
    }

}
