package com.norvabex.sspsdk.click.dispatch;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.MainThread;

/**
 * Countdown timer that allows start, pause and resume.
 */
public abstract class CountdownTimer {
  /**
   * Whether timer is paused.
   */
  private boolean paused = false;

  /**
   * The interval in millis that the user receives callbacks.
   */
  private final long interval;

  /**
   * Remaining milliseconds, updated when the timer is paused.
   */
  private long millisInFuture;

  /**
   * Expected timestamp to complete.
   */
  private long targetTime;

  /**
   * Handler running in main thread.
   */
  @SuppressLint("HandlerLeak")
  private final Handler handler = new Handler(Looper.getMainLooper()) {

    // Runs on the main looper and holds the timer lock, so pause and resume cannot interleave with
    // a tick. onTick and onFinish run while the lock is held.
    @Override
    public void handleMessage(Message msg) {

      synchronized (CountdownTimer.this) {
        // Do nothing in paused state.
        if (paused) {
          return;
        }

        // Time left is measured against targetTime rather than by counting ticks, so late messages
        // do not move the end time.
        final long millisLeft = targetTime - SystemClock.elapsedRealtime();
        if (millisLeft <= 0) {
          onFinish();
        } else {
          long lastTickStart = SystemClock.elapsedRealtime();
          onTick(millisLeft);

          // Take into account user's onTick taking time to execute
          long lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart;
          long delay;

          if (millisLeft < interval) {
            // Just delay until done.
            delay = millisLeft - lastTickDuration;
            if (delay < 0) {
              delay = 0;
            }
          } else {
            // Example: with interval 1000 and an onTick that took 2300 ms, the delay of -1300
            // becomes 700, so the next tick lands on an interval boundary.
            delay = interval - lastTickDuration;

            // special case: user's onTick took more than interval to
            // complete, skip to next interval
            while (delay < 0) delay += interval;
          }

          // Message code 1 is the only code used; pause removes it to stop the chain.
          sendMessageDelayed(obtainMessage(1), delay);
        }
      }

    }
  };


  /**
   * Ticks are delivered once per second.
   *
   * @param millisInFuture    The number of millis in the future from the call to {@link #start}
   *                          until the countdown is done and {@link #onFinish()} is called.
   */
  @MainThread
  public CountdownTimer(long millisInFuture) {

    this.millisInFuture = millisInFuture;
    this.interval = 1000;
  }

  /**
   * Pause the timer.
   */
  public final synchronized void pause() {
    // If this runs before start, targetTime is 0, so the remaining time goes negative and resume
    // calls onFinish at once.
    paused = true;
    handler.removeMessages(1);
    long millisLeft = targetTime - SystemClock.elapsedRealtime();
    millisInFuture = millisLeft;
  }

  /**
   * Resume the timer. Do nothing if it's not paused.
   */
  public final synchronized void resume() {
    if (!paused) return;
    paused = false;

    // Here onFinish runs on the caller's thread, not through the handler.
    if (millisInFuture <= 0) {
      onFinish();
      return;
    }

    targetTime = SystemClock.elapsedRealtime() + millisInFuture;
    handler.sendMessage(handler.obtainMessage(1));
  }

  /**
   * Start the timer.
   */
  public final synchronized CountdownTimer start() {
    // After a pause, start counts down from the remaining time saved by pause, not the original
    // duration.
    paused = false;
    if (millisInFuture <= 0) {
      onFinish();
      return this;
    }
    targetTime = SystemClock.elapsedRealtime() + millisInFuture;
    handler.sendMessage(handler.obtainMessage(1));
    return this;
  }


  /**
   * Callback fired on regular interval.
   *
   * @param millisUntilFinished The amount of time until finished.
   */
  public abstract void onTick(long millisUntilFinished);

  /**
   * Callback fired when the time is up.
   */
  public abstract void onFinish();

}
