/*
 * Downloads the bytes of a URL from startPos onward into a local file on its own thread, on behalf
 * of a DownloadTask that keeps the running byte total. Each chunk read is written at the matching
 * file offset, then startPos and the task's byte count advance by the chunk size. A cancel flag is
 * checked under the thread's own lock before every write, and the completed, cancelled and failed
 * flags let other threads poll the outcome; endPos is only logged.
 */
package com.norvabex.sspsdk.download;

import android.os.SystemClock;

import com.norvabex.sspsdk.net.HttpUtils;
import com.norvabex.sspsdk.util.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

class DownloadThread extends Thread {

    private final DownloadTask listener;
    private final String url;
    private final File file;
    private final long endPos;
    /**
     * Advances by each chunk written, so it always marks the next byte to fetch.
     */
    private long startPos;

    private boolean completed = false;
    private boolean cancelled = false;
    private boolean failed = false;


    DownloadThread(DownloadTask listener, String url, File file, long endPos, long startPos) {
        this.url = url;
        this.file = file;
        this.listener = listener;
        this.endPos = endPos;
        this.startPos = startPos;
    }

    @Override
    public void run() {
        HttpURLConnection conn = null;
        RandomAccessFile out = null;
        InputStream in = null;

        failed = false;
        try {
            Map<String, String> headers = new HashMap<>(1);
            // The range is open-ended: startPos 4096 gives "bytes=4096-", asking for everything
            // from there to the end of the resource rather than stopping at endPos.
            headers.put("Range", "bytes=" + startPos + "-");
            long start = SystemClock.elapsedRealtime();
            conn = HttpUtils.openConnection(url, "GET", 5000, headers);
            // A null connection, or a cancel before reading begins, skips the read and falls
            // through to mark the thread failed.
            if (conn != null && !cancelled) {
                in = conn.getInputStream();
                int len;
                byte[] buffer = new byte[1048576];
                // "rwd" mode makes each write of file content go to storage synchronously before
                // write returns.
                out = new RandomAccessFile(file, "rwd");

                Logger.logValues("ssp_downloader", listener.downloadKey, " cost:",
                        SystemClock.elapsedRealtime() - start, ", responseCode = ", conn.getResponseCode(),
                        ", startPos = ",startPos, ", endPos = ", endPos,
                        ", Content-Range = ", conn.getHeaderField("Content-Range"),
                        ", Content-Length = ", conn.getContentLength(), ", local file size = ", out.length());

                // Seeking to startPos puts the received bytes at the same offset in the file as in
                // the resource.
                out.seek(startPos);
                while ((len = in.read(buffer)) != -1) {
                    // The cancel check, the write and the position and counter updates happen
                    // together under this thread's lock, which isCancelled and isFailed also take.
                    synchronized (this) {
                        if (cancelled) {
                            // A cancel seen mid-stream counts as a failure, and completed stays
                            // false.
                            failed = true;
                            return;
                        }
                        out.write(buffer, 0, len);
                        startPos += len;
                        listener.addDownloadedBytes(len);
                    }
                }
                // Reached only when the stream ends with no cancel seen between chunks.
                completed = true;
                return;
            }
            // Reached when the connection is null or the thread was cancelled before reading.
            failed = true;
            Logger.logValues("ssp_downloader", listener.downloadKey, "network fail or isInterrupt.");

        } catch (Exception e) {
            failed = true;
            Logger.logError("ssp_downloader", listener.downloadKey, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Logger.logError("ssp_sdk", "ssp_downloader", e);
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Logger.logError("ssp_sdk", "ssp_downloader", e);
                }
            }
        }
    }

    /**
     * Sets the flag without taking the lock; the read loop notices it before its next write.
     */
    void cancel() {
        cancelled = true;
    }

    synchronized boolean isCancelled() {
        return cancelled;
    }

    synchronized boolean isFailed() {
        return failed;
    }

    boolean isCompleted() {
        return completed;
    }
}
