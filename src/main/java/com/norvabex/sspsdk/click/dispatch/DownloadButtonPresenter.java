/*
 * Keeps a download button view in step with the shared DownloadManager's status for one download
 * URL and apk name. bind stores them and resets the button. attach subscribes with an
 * ApkDownloadConfig built from them, and detach unsubscribes with that same config object. attach
 * does nothing before a non-empty bind and detaches any earlier subscription itself. Status
 * callbacks arrive through a weakly held listener and are posted to the button view before
 * updateState changes its state, progress, colors or label.
 */
package com.norvabex.sspsdk.click.dispatch;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.view.View;

import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.download.ApkDownloadConfig;
import com.norvabex.sspsdk.download2.DownloadManager;
import com.norvabex.sspsdk.download2.DownloadStatus;

import java.lang.ref.WeakReference;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DownloadButtonPresenter implements DownloadButtonView.AttachCallback {
  private DownloadManager downloader = null;
  private DownloadButtonView downloadButton;
  private DownloadManager.StatusListener downloadListener;
  private ApkDownloadConfig downloadRequest = null;
  private String pageType;
  private String downloadUrl;
  private String apkName;
  /**
   * Zero means no custom color, and updateState then leaves that color unchanged.
   */
  private int textColor = 0;
  private int backgroundColor = 0;

  public DownloadButtonPresenter(DownloadButtonView view) {
    this(view, null);
  }

  /**
   * A null view throws at construction, so the other methods use downloadButton without checking
   * it for null.
   */
  public DownloadButtonPresenter(DownloadButtonView view, String pageType) {
    this.pageType = pageType;
    if (null != view) {
      downloadButton = view;
      downloadButton.setListener(this);
      downloader = DownloadManager.getInstance();
      downloadListener = new WeakDownloadListener(this);
    } else {
      throw new NullPointerException("DownloadButtonView can not be NULL!");
    }
  }

  /**
   * Update download tool status.
   */
  private void updateState(@NonNull DownloadStatus status) {
    int statusCode = status.getCode();
    downloadButton.setState(statusCode);

    // Status 1 shows progress. On "video" pages it applies fixed text and background colors in
    // place of the custom colors.
    if (1 == statusCode) {
      downloadButton.setProgress((int) status.getProgress());
      if ("video".equals(pageType)) {
        downloadButton.setTextColor(0xFF666666);
        downloadButton.setBackgroundColor(0xFFF5F5F5);
      } else if (0 != textColor) {
        downloadButton.setTextColor(textColor);
      }
    } else if (0 == statusCode) {
      // Status 0 restores whichever custom colors were set.
      if (0 != textColor) {
        downloadButton.setTextColor(textColor);
      }
      if (0 != backgroundColor) {
        downloadButton.setBackgroundColor(backgroundColor);
      }
    } else if (5 == statusCode) {
      // Status 5 relabels the button with the apk name reported by the status.
      downloadButton.setLabel(status.getApkName());
    }
  }

  private static void runOnUiThread(DownloadButtonPresenter presenter, Runnable runnable) {
    DownloadButtonView downloadButtonView = presenter.downloadButton;
    if (null != downloadButtonView) {
      // View.post runs the update on the UI thread, whatever thread the status callback came from.
      downloadButtonView.post(runnable);
    }
  }

  /**
   * An empty download URL hides the button and keeps any earlier URL and apk name. Only "video" and
   * "detail_page" pages subscribe here; other page types subscribe only when attach is called.
   */
  public void bind(String downloadUrl, String apkName) {
    if (TextUtils.isEmpty(downloadUrl)) {
      downloadButton.setVisibility(View.GONE);
      return;
    }

    this.downloadUrl = downloadUrl;
    this.apkName = apkName;

    downloadButton.setVisibility(View.VISIBLE);
    if (!TextUtils.isEmpty(this.apkName)) {
      downloadButton.setLabel(this.apkName);
    }

    downloadButton.setState(0);

    if ("video".equals(pageType)
        || "detail_page".equals(pageType)) {
      attach(downloadButton);
    }
  }

  /**
   * Subscribes to download progress.
   * */
  public void attach(DownloadButtonView v) {

    // Detach first if there already exist an subscription relation.
    if (downloadRequest != null) {
      // This prevents a second listener registration when attach is called again, for example by
      // bind on a video page.
      detach(v);
    }

    // There is nothing to subscribe to until bind has stored a non-empty URL.
    if (this.downloadUrl == null) {
      return;
    }

    if (downloader == null) {
      downloader = DownloadManager.getInstance();
    }

    if (downloader != null) {
      downloadRequest = new ApkDownloadConfig.Builder()
          .setApkName(apkName)
          .setDownloadUrl(downloadUrl)
          .build();

      // Any current status returned is applied at once, so the button doesn't wait for the next
      // change.
      DownloadStatus status = downloader.subscribeStatus(downloadRequest, downloadListener);
      if (null != status) {
        updateState(status);
      }
    }

  }

  /**
   * Unsubscribe download progress.
   **/
  public void detach(DownloadButtonView v) {
    if (downloadRequest == null) {
      return;
    }

    if (downloader == null) {
      downloader = DownloadManager.getInstance();
    }

    if (downloader != null) {
      downloader.unsubscribeStatus(downloadRequest, downloadListener);
    }

    // Cleared so a later attach does not unsubscribe twice and a repeated detach does nothing.
    downloadRequest = null;
  }

  /**
   * Holds the presenter weakly, so the manager keeping this listener does not keep the presenter
   * and its view alive. Once the presenter is collected, callbacks are dropped.
   */
  private static class WeakDownloadListener implements DownloadManager.StatusListener {
    WeakReference<DownloadButtonPresenter> presenterRef;

    WeakDownloadListener(DownloadButtonPresenter p) {
      presenterRef = new WeakReference<>(p);
    }

    @Override
    public void onStatusChanged(final DownloadStatus status) {
      final DownloadButtonPresenter presenter = presenterRef.get();
      if (presenter != null && status != null) {
        DownloadButtonPresenter.runOnUiThread(presenter, new Runnable() {
          @Override
          public void run() {
            presenter.updateState(status);
          }
        });
      }
    }
  }

}
