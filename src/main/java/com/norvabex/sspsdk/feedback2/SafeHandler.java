/*
 * Handler that forwards each message to a MessageListener held only through a weak reference, so
 * pending messages do not keep the listener alive. Once the listener is collected, messages are
 * dropped.
 */
package com.norvabex.sspsdk.feedback2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import java.lang.ref.WeakReference;

public class SafeHandler extends Handler {

    private final WeakReference listenerRef;

    public SafeHandler(Looper looper, MessageListener listener) {
        super(looper);
        this.listenerRef = new WeakReference(listener);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        MessageListener listener = (MessageListener) listenerRef.get();
        if (listener != null && msg != null ) {
            listener.onMessage(msg);
        }
    }

    public interface MessageListener {
        void onMessage(Message msg);
    }

}
