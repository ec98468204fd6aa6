/*
 * Coordinates preloading of ad media into a splash cache directory and lookups of cached copies. A
 * lazily created singleton keeps one FileCache per label, "image" for images and "dynamic" for
 * everything else, each limited to seven files. preload filters a batch of tracked entries down to
 * new, uncached URLs and names each download after the URL's MD5 and its end and start times. It
 * then hands the download to FileDownloader with a DownloadCallback that later registers or
 * unpacks the file. knownUrls stops a URL from being queued twice, and pendingUrls marks URLs
 * whose files FileCache must not evict.
 */
package com.norvabex.sspsdk.media.cache;

import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.ad.item.TrackedEntry;
import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.download.DownloadRequest;
import com.norvabex.sspsdk.download.FileDownloader;
import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Material downloading caching manager
 */
@SuppressWarnings("checkstyle:TypeNameCheck")
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MediaCacheManager {

    // Singleton object.
    private static volatile MediaCacheManager instance;

    /**
     * Created on first use; the only keys are "image" and "dynamic".
     */
    private Map<String, FileCache> fileCaches;
    private File cacheRoot;
    /**
     * Every URL that preload has accepted, so repeat batches skip it.
     */
    private List<String> knownUrls = new ArrayList<>();
    private List<String> pendingUrls = new ArrayList<>();

    /**
     * Get singleton instance.
     */
    public static MediaCacheManager getInstance() {
        // Double-checked locking; the volatile field makes the fully constructed instance visible
        // to threads that pass the unsynchronized first check.
        if (instance == null) {
            synchronized (MediaCacheManager.class) {
                if (instance == null) {
                    instance = new MediaCacheManager();
                }
            }
        }
        return instance;
    }

    private MediaCacheManager() {
        cacheRoot = AppUtils.getSplashDir(AppContext.getAppContext());
    }

    private FileCache getFileCache(String label) {
        if (fileCaches == null) {
            fileCaches = new HashMap<>();
        }

        // Any label other than image, including null, video or html, shares the dynamic cache.
        if (!"image".equals(label)) {
            label = "dynamic";
        }

        FileCache fileCache = fileCaches.get(label);
        if (fileCache == null) {
            final File root = cacheRoot;
            FileCache.CacheConfig config = new FileCache.CacheConfig();
            if ("image".equals(label)) {
                config.dirs = new File[]{new File(root, "image")};
            } else {
                // The dynamic cache scans the video directory.
                config.dirs = new File[]{new File(root, "video")};
            }
            config.maxCount = 7;
            fileCache = new FileCache(config);
            fileCaches.put(label, fileCache);
        }
        return fileCache;
    }

    /**
     * Fetching the material cache disk path for the url passed in; if it does not exist, return
     * null.
     */
    @Nullable
    public String getFilePath(String url, String type) {
        // type selects the cache as in getFileCache, so an unknown type is looked up in the video
        // directory.
        return getFileCache(type).getFilePath(url);
    }

    /**
     * Pre-downloads the listed resources that are not cached yet.
     */
    public void preload(AdxTrackingEvent adxTrackingEvent) {
        // Builds the image cache even when the call has nothing to preload, so its startup scan
        // and unzipping happen here.
        getFileCache("image");

        if (adxTrackingEvent == null) {
            return;
        }

        List<TrackedEntry> events = adxTrackingEvent.entries;
        if (events == null) {
            return;
        }

        List<TrackedEntry> filteredEntries = new ArrayList<>();
        if (events != null) {
            for (TrackedEntry entry : events) {
                if (AppUtils.isNullOrEmpty(entry.id)) {
                    continue;
                }

                // A URL is skipped if an earlier preload accepted it or it already appears earlier
                // in this batch.
                boolean isPushedTrackedUrl = knownUrls.contains(entry.id);
                for (int idx = 0; idx < filteredEntries.size(); ++idx) {
                    TrackedEntry fileEntry = filteredEntries.get(idx);
                    if (entry.id.equals(fileEntry.id)) {
                        isPushedTrackedUrl = true;
                        break;
                    }
                }
                if (!isPushedTrackedUrl) {
                    filteredEntries.add(entry);
                    knownUrls.add(entry.id);
                    // Recording the URL as pending before the download starts protects its file
                    // from eviction once it is cached.
                    pendingUrls.add(entry.id);
                }
            }
        }

        Iterator<TrackedEntry> iterator = filteredEntries.iterator();
        while (iterator.hasNext()) {
            TrackedEntry entry = iterator.next();
            FileCache cache = this.getFileCache(
                    AppUtils.isNullOrEmpty(entry.label) ? "image" : entry.label);
            // Already on disk, so no download is needed; the URL still stays in knownUrls and
            // pendingUrls.
            boolean exist = cache.containsUrl(entry.id);
            if (exist) {
                iterator.remove();
            }
        }
        if (filteredEntries != null && !filteredEntries.isEmpty()) {
            int entryCount = filteredEntries.size();
            for (TrackedEntry entry : filteredEntries) {
                if (AppUtils.isNullOrEmpty(entry.id)) {
                    continue;
                }
                String url = entry.id;
                long endMillis = entry.endMillis;
                long startMillis = entry.startMillis;
                StringBuilder sb = new StringBuilder(CommonUtils.md5Hex(url));
                // E.g. end 200 and start 100 give <md5>_e200_s100, the form that CacheEntry parses
                // back.
                sb.append("_").append("e").append(endMillis).append("_").append("s")
                        .append(startMillis);
                String fileName = sb.toString();
                if ("html".equals(entry.label)) {
                    // Html packages are saved as .zip archives, which DownloadCallback and the
                    // FileCache scan hand to SplashUnzipTask.
                    fileName = fileName + ".zip";
                }
                DownloadRequest.Builder builder = DownloadRequest.builder().setUrl(entry.id);

                //maybe entry.label will be null, when label is null set dir image
                String labelString = entry.label;
                String dir;
                if (AppUtils.isNullOrEmpty(labelString)) {
                    dir = "image";
                } else {
                    dir = labelString;
                }
                File dir1 = new File(cacheRoot, dir);
                // The label becomes a directory name, so a label that resolves outside cacheRoot,
                // e.g. "../x", skips the entry.
                if (!isWithinDir(cacheRoot, dir1)) {
                    continue;
                }
                if (!dir1.exists() && !dir1.mkdirs()) {
                    // If the directory cannot be created, the request is built with a null
                    // directory.
                    dir1 = null;
                }
                int capacity = 0;
                // A null or unknown label leaves capacity at 0, even though a null label stores
                // the file in the image directory.
                if ("image".equals(labelString)) {
                    capacity = 1;
                } else if ("html".equals(labelString)) {
                    capacity = 3;
                } else if ("video".equals(labelString)) {
                    capacity = 2;
                }
                DownloadRequest request = builder.setDirectory(dir1).setFileName(fileName)
                        .setMaxRetries(3)
                        .setCapacity(capacity).setResumable(true).build();
                // The label is passed as the callback's type, which picks between unzipping and
                // registering with a cache.
                FileDownloader.download(request, new DownloadCallback(
                        entry.startMillis, entry.id, entry.label));
            }
        }
    }

    private static boolean isWithinDir(File base, File file) {
        try {
            // Both paths are canonicalised, so ".." segments and symbolic links are resolved
            // before comparing; a null base is resolved as the empty path.
            String basePath = (base == null ? new File("") : base).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator stops a sibling such as "splash2" from matching the base
            // "splash".
            return path.equals(basePath) || path.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Adds a file to the cache of the given type.
     */
    void addFile(File file, String type) {
        getFileCache(type).addFile(file);
    }

    /**
     * Remove a file from the specified caching manager.
     */
    public void removeFile(File file, String type) {
        getFileCache(type).removeFile(file);
    }

    /**
     * Get the urls queued for download; cached files matching them are not evicted.
     */
    List<String> getPendingUrls() {
        // Returns the live list rather than a copy, so URLs that preload adds later are seen by
        // FileCache.
        return pendingUrls;
    }
}
