/*
 * Downloads a file for a DownloadRequest on the network pool, resuming into a cache file named by
 * CommonUtils.md5Hex of the URL plus ".cdf" and renaming it to the final name once a fetch returns
 * 200 or 206. Listeners for the same key are grouped in a static map under the class lock, held
 * through weak references, and those still reachable are notified once when a call's attempt loop
 * ends, after which the key's entry is removed. An existing final file short-circuits straight to
 * onSuccess on the pool thread.
 */
package com.norvabex.sspsdk.download;

import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.net.HttpUtils;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FileDownloader {

    /**
     * Maps each URL key to the listeners waiting on it and is only touched under
     * FileDownloader.class; listeners whose objects have been collected leave cleared references
     * that are skipped at notification.
     */
    private static Map<String, List<WeakReference<DownloadListener>>> listenersByKey = new HashMap<>();

    public static void download(@NonNull final DownloadRequest request,
                                final DownloadListener listener) {
        // A request with no URL or no directory is dropped here, and its listener is never called.
        if (AppUtils.isNullOrEmpty(request.getUrl()) || request.getDirectory() == null) {
            return;
        }

        // All work runs on a pool thread, so every listener callback also arrives off the calling
        // thread.
        ThreadPools.networkPool()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(request, listener);
                    }
                });
    }

    static void downloadFile(DownloadRequest request, DownloadListener listener) {
        int responseCode = -1;
        String url = request.getUrl();
        String hex = CommonUtils.md5Hex(url);
        if (request.getFileName() == null) {
            // suffix is taken from the url path without its query
            String suffix = "";
            if (!AppUtils.isNullOrEmpty(url)) {
                int queryStart = url.indexOf('?');
                String path = queryStart > 0 ? url.substring(0, queryStart) : url;
                int dotIndex = path.lastIndexOf('.');
                suffix = dotIndex > 0 ? path.substring(dotIndex) : url;
                suffix = suffix.replace('/', '_').replace('\\', '_');
            }
            request.setFileName(hex + suffix);
        }
        File finalFile = new File(request.getDirectory(), request.getFileName());
        // An existing final file counts as finished: its length is recorded so getFilePath yields
        // a path, and only this call's listener is told, without joining the shared list.
        if (finalFile.exists()) {
            request.setTotalLength(finalFile.length());
            listener.onSuccess(request);
            return;
        }

        // A second call for the same key joins the existing list, but it still runs its own fetch
        // loop; whichever call finishes first notifies the whole list and removes it.
        synchronized (FileDownloader.class) { // add listener
            List<WeakReference<DownloadListener>> list;
            if (listenersByKey.containsKey(hex) && (list = listenersByKey.get(hex)) != null) {
                list.add(new WeakReference<>(listener));
            } else {
                list = new ArrayList<>();
                list.add(new WeakReference<>(listener));
                listenersByKey.put(hex, list);
            }
        }

        // retry++ < maxRetries allows at most maxRetries fetches: with 3 the check passes for 0, 1
        // and 2; with 0 no fetch runs and responseCode stays -1, so listeners get onFailure.
        int retry = 0;
        while (retry++ < request.getMaxRetries()) {
            try {
                responseCode = fetchRange(request, url, hex);
                // On 200 or 206 the cache file is renamed to the final name and the loop stops;
                // any other code leads to another attempt that resumes from whatever the cache
                // file holds.
                if (responseCode == 200 || responseCode == 206) {
                    File cachedFile = new File(request.getDirectory(), hex + ".cdf");
                    if (cachedFile.exists()) {
                        cachedFile.renameTo(finalFile);
                    }
                    break;
                }
            } catch (Exception e) {
                Logger.logError("ssp_file_download", "downloadFile: ", e);
                // An exception makes this attempt count as failed, so the final status check does
                // not treat it as success.
                responseCode = -1;
            }
        }
        // success or failure, both callback
        synchronized (FileDownloader.class) {
            List<WeakReference<DownloadListener>> list = listenersByKey.get(hex);

            // The list is gone when another call for the same key has already notified the group
            // and removed it, so this call notifies no one.
            if (list == null) return;

            if (responseCode == 200 || responseCode == 206) {
                for (WeakReference<DownloadListener> l : list) {
                    if (l.get() == null) continue;
                    l.get().onSuccess(request);
                }

            } else {
                for (WeakReference<DownloadListener> l : list) {
                    if (l.get() == null) continue;
                    l.get().onFailure(request);
                }
            }
            // Removing the entry means the next request for this URL starts a fresh listener list.
            listenersByKey.remove(hex);
        }
    }

    /**
     * Makes one GET for the part of the resource past the cached bytes, writes it into the cache
     * file and returns the HTTP status, or -1 on failure; before returning it stores in the
     * request the cache length reached, or -1 when there is none.
     */
    private static int fetchRange(DownloadRequest request, String url, String hex) {
        HttpURLConnection conn;
        RandomAccessFile out = null;
        InputStream in = null;
        long totalLength = -1,
                startPos = 0;
        int responseCode;
        boolean positioned = false;

        try {
            {
                String cachedFileName = hex + ".cdf";
                File cachedFile = new File(request.getDirectory(), cachedFileName);
                if (cachedFile.exists()) {
                    // Resumes from the bytes already cached: a 2048-byte cache file gives the
                    // header "bytes=2048-".
                    startPos = cachedFile.length() < 0 ? 0 : cachedFile.length();
                }
                Map<String, String> headers = new HashMap<>(1);
                headers.put("Range", "bytes=" + startPos + "-");
                conn = HttpUtils.openConnection(url, "GET", 5000, headers);
            }
            // With no connection the request keeps the cached length, and -1 is returned so the
            // caller retries or fails.
            if (conn == null) {
                responseCode = -1;
                request.setTotalLength(startPos);
                return responseCode;
            }
            responseCode = conn.getResponseCode();

            if (responseCode == 200 || responseCode == 206) {
                out = new RandomAccessFile(new File(request.getDirectory(), hex + ".cdf"), "rwd");

                // 206 means the server honoured the range, so new bytes go after the cached ones;
                // 200 means the full body is coming, so writing restarts at offset 0 and the count
                // starts from zero.
                if (responseCode == 206) {
                    out.seek(startPos);
                } else {
                    out.seek(0);
                    startPos = 0;
                }
                // From here startPos tracks the bytes actually in the file, so the catch block
                // keeps it rather than resetting it.
                positioned = true;

                int len;
                byte[] buffer = new byte[1048576];
                in = conn.getInputStream();

                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    // After the loop startPos is the total byte count in the cache file, for
                    // example 2048 cached plus 3000 received gives 5048.
                    startPos += len;
                }

            } else {
                // Any other status leaves the length at -1, so getFilePath returns null.
                startPos = totalLength;
            }
        } catch (Exception e) {
            // Any exception makes the attempt a failure in downloadFile, which may retry and
            // resume from the partial cache file.
            responseCode = -1;
            // failures before the file was positioned report no length
            if (!positioned) {
                startPos = totalLength;
            }
            Logger.logError("ssp_sdk", "ssp_file_download", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.logError("ssp_sdk", "ssp_file_download", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger.logError("ssp_sdk", "ssp_file_download", e);
                }
            }

        }

        // This stored length is what getFilePath checks, so a stored -1 keeps the request without
        // a path.
        request.setTotalLength(startPos);
        return responseCode;
    }

}
