package com.norvabex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvabex.sspsdk.IQYNative;
import com.norvabex.sspsdk.IQyAppDownloadListener;
import com.norvabex.sspsdk.IQyNativeAd;
import com.norvabex.sspsdk.QyAdSlot;
import com.norvabex.sspsdk.TestHost;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The host app's part for a direct-download ad: the native_image ad, whose click downloads the
 * advertised app's APK from the stand-in server. The app shows the download state on its button;
 * a person taps it to start and to pause, and the SDK's notification to go on; then the host plays
 * the system's part of the install (the package appears and PACKAGE_ADDED is broadcast). Last, an
 * app whose APK URL answers 404 fails to download.
 */
class DownloadExample {
    private static final List<String> states = Collections.synchronizedList(new ArrayList<String>());
    private static volatile float progress;

    static void run(final ExampleActivity activity, IQYNative adNative) throws Exception {
        final List<IQyNativeAd> ads = new ArrayList<>();
        adNative.loadNativeAd(QyAdSlot.newQyNativeAdSlot().codeId("native_image")
                .adType(QyAdSlot.QY_AD_TYPE_BANNER).build(), new IQYNative.QYNativeAdListener() {
            @Override
            public void onNativeAdLoad(List<IQyNativeAd> list) {
                ExampleActivity.log("download: onNativeAdLoad " + list.size() + " ad(s)");
                ads.addAll(list);
            }

            @Override
            public void onError(int code, String message) {
                ExampleActivity.log("download: onError " + code + " " + message);
                states.add("error");
            }
        });
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                return !ads.isEmpty() || states.contains("error");
            }
        }, 10000);
        if (ads.isEmpty()) {
            return;
        }
        IQyNativeAd ad = ads.get(0);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(activity);
        title.setText(ad.getTitle());
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);
        final Button button = new Button(activity);
        button.setText(ad.getButtonText());
        container.addView(title, new LinearLayout.LayoutParams(-1, 200));
        container.addView(button, new LinearLayout.LayoutParams(-1, 120));
        activity.setContentView(container);

        ad.setDownloadListener(new IQyAppDownloadListener() {
            public void onIdle() {
                state("onIdle", "Install");
            }

            public void onDownloadActive(float p, String message) {
                progress = p;
                state("onDownloadActive " + p + " " + message, "Downloading " + (int) p + "%");
            }

            public void onDownloadPaused(float p, String message) {
                state("onDownloadPaused " + p + " " + message, "Paused " + (int) p + "% - tap to go on");
            }

            public void onDownloadFailed(String message) {
                state("onDownloadFailed " + message, "Retry");
            }

            public void onDownloadFinished(String message) {
                state("onDownloadFinished " + message, "Install now");
            }

            public void onInstalled(String name) {
                state("onInstalled " + name, "Open");
            }

            private void state(String line, String label) {
                ExampleActivity.log("download: " + line);
                states.add(line.split(" ")[0]);
                button.setText(label);
            }
        });
        ad.registerViewForInteraction(container, Arrays.<View>asList(title), null,
                Arrays.<View>asList(button), null, new IQyNativeAd.IQyNativeAdInteractionListener() {
                    public void onAdClicked(View view, IQyNativeAd ad) {
                        ExampleActivity.log("download: onAdClicked");
                    }

                    public void onAdButtonClick(View view, IQyNativeAd ad) {
                        ExampleActivity.log("download: onAdButtonClick");
                    }

                    public void onAdShow(IQyNativeAd ad) {
                        ExampleActivity.log("download: onAdShow");
                        states.add("show");
                    }

                    public void onAdClose(IQyNativeAd ad) {
                        ExampleActivity.log("download: onAdClose");
                    }
                });
        // The exposure check runs again a second later (on the looper's clock).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        waitFor("show", 5000);

        ExampleActivity.log("download: the person taps " + button.getText());
        TestHost.tap(button, 10, 10, 50);
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                return progress > 20;
            }
        }, 10000);
        printNotification(activity);
        ExampleActivity.log("download: the person taps " + button.getText() + " (pause)");
        TestHost.tap(button, 10, 10, 50);
        waitFor("onDownloadPaused", 5000);
        ExampleRun.runMainLooperFor(500);
        ExampleRun.screenshot(activity, "download_paused");
        Notification paused = printNotification(activity);
        // The person taps the notification: the system sends its PendingIntent's broadcast.
        ExampleActivity.log("download: the person taps the notification (go on)");
        paused.contentIntent.send();
        waitFor("onDownloadFinished", 20000);
        printNotification(activity);

        File apk = new File(activity.getExternalFilesDir(null), ".issp_apk");
        File[] files = apk.listFiles();
        for (File file : files == null ? new File[0] : files) {
            ExampleActivity.log("download: on disk " + file.getName() + " " + file.length() + " bytes");
        }
        // The SDK starts the installer on its download thread, right after it reports finished.
        final List<Intent> started = new ArrayList<>();
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
                return intent != null && started.add(intent);
            }
        }, 5000);
        Intent install = started.isEmpty() ? null : started.get(0);
        ExampleActivity.log("download: started " + (install == null ? "nothing"
                : install.getAction() + " " + install.getData() + " " + install.getType()));

        // The system's part: the person confirms the installer, the package appears, and
        // PACKAGE_ADDED is broadcast.
        String packageName = "com.example.standin.app";
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.firstInstallTime = System.currentTimeMillis();
        shadowOf(activity.getPackageManager()).installPackage(info);
        activity.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        waitFor("onInstalled", 5000);
        ExampleRun.runMainLooperFor(1000);
        ExampleRun.screenshot(activity, "download");

        // An app whose APK the server no longer has (404): the download ends in onDownloadFailed.
        IQyNativeAd gone = load(adNative, "native_apk_404");
        if (gone != null) {
            LinearLayout goneContainer = new LinearLayout(activity);
            Button goneButton = new Button(activity);
            goneButton.setText(gone.getButtonText());
            goneContainer.addView(goneButton, new LinearLayout.LayoutParams(-1, 120));
            activity.setContentView(goneContainer);
            gone.setDownloadListener(new IQyAppDownloadListener() {
                public void onIdle() {
                    ExampleActivity.log("download: 404 app onIdle");
                }

                public void onDownloadActive(float p, String message) {
                    ExampleActivity.log("download: 404 app onDownloadActive " + p + " " + message);
                }

                public void onDownloadPaused(float p, String message) {
                    ExampleActivity.log("download: 404 app onDownloadPaused " + p + " " + message);
                }

                public void onDownloadFailed(String message) {
                    ExampleActivity.log("download: 404 app onDownloadFailed " + message);
                    states.add("404 failed");
                }

                public void onDownloadFinished(String message) {
                    ExampleActivity.log("download: 404 app onDownloadFinished " + message);
                }

                public void onInstalled(String name) {
                    ExampleActivity.log("download: 404 app onInstalled " + name);
                }
            });
            gone.registerViewForInteraction(goneContainer, Collections.<View>emptyList(), null,
                    Arrays.<View>asList(goneButton), null, new IQyNativeAd.IQyNativeAdInteractionListener() {
                        public void onAdClicked(View view, IQyNativeAd ad) {
                            ExampleActivity.log("download: 404 app onAdClicked");
                        }

                        public void onAdButtonClick(View view, IQyNativeAd ad) {
                        }

                        public void onAdShow(IQyNativeAd ad) {
                            ExampleActivity.log("download: 404 app onAdShow");
                            states.add("404 show");
                        }

                        public void onAdClose(IQyNativeAd ad) {
                        }
                    });
            // The exposure check runs again a second later (on the looper's clock).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            waitFor("404 show", 5000);
            ExampleActivity.log("download: the person taps " + goneButton.getText() + " on the 404 app");
            TestHost.tap(goneButton, 10, 10, 50);
            waitFor("404 failed", 10000);
            printNotification(activity);
        }
        ExampleRun.printServerLog();
    }

    private static IQyNativeAd load(IQYNative adNative, final String codeId) throws InterruptedException {
        final List<IQyNativeAd> ads = new ArrayList<>();
        adNative.loadNativeAd(QyAdSlot.newQyNativeAdSlot().codeId(codeId).adType(QyAdSlot.QY_AD_TYPE_BANNER).build(),
                new IQYNative.QYNativeAdListener() {
                    public void onNativeAdLoad(List<IQyNativeAd> list) {
                        ExampleActivity.log("download: " + codeId + " onNativeAdLoad " + list.size() + " ad(s)");
                        ads.addAll(list);
                    }

                    public void onError(int code, String message) {
                        ExampleActivity.log("download: " + codeId + " onError " + code + " " + message);
                        ads.add(null);
                    }
                });
        ExampleRun.runMainLooperUntil(ExampleRun.notEmpty(ads), 10000);
        return ads.isEmpty() ? null : ads.get(0);
    }

    /** Prints the SDK's latest notification as the status bar shows it; returns it. */
    private static Notification printNotification(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        Notification n = all.isEmpty() ? null : all.get(all.size() - 1);
        ExampleActivity.log("download: notification " + (n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | progress "
                + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
        return n;
    }

    private static void waitFor(final String state, long ms) throws InterruptedException {
        ExampleRun.runMainLooperUntil(new ExampleRun.Condition() {
            public boolean met() {
                return states.contains(state);
            }
        }, ms);
    }
}
