/*
 * Keeps an in-memory index of the media files in a set of cache directories and deletes files to
 * keep their count near a configured limit. The constructor scans the directories once, handing
 * .zip archives to an unzip task and indexing every other file except .cdf ones as a CacheEntry,
 * latest start time first. addFile evicts expired and then unprotected entries before indexing a
 * new file. containsUrl and getFilePath look files up by the MD5 of a URL. URLs still pending in
 * MediaCacheManager protect their files from eviction, and the lookup and update methods are
 * synchronized on this instance.
 */
package com.norvabex.sspsdk.media.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norvabex.sspsdk.component.webview.AppUtils;
import com.norvabex.sspsdk.network.DeviceInfo;
import com.norvabex.sspsdk.thread.ThreadPools;
import com.norvabex.sspsdk.util.CommonUtils;
import com.norvabex.sspsdk.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({"AvoidCatchingThrowable", "PMD.ExceptionAsFlowControl"})
class FileCache {

    // Sorted by startTime descending; entries are added only through insertSorted.
    private final List<CacheEntry> entries = new ArrayList<>();

    private final CacheConfig config;

    static class CacheConfig {
        File[] dirs;
        /**
         * Upper bound that evictExcess enforces; MediaCacheManager sets it to 7.
         */
        int maxCount;
    }

    FileCache(CacheConfig config) {
        this.config = config;

        try {
            if (config.dirs != null) {
                this.loadFiles();
                // Expired files are pruned at startup only on devices reported as low-memory;
                // otherwise removeExpired runs when eviction is needed.
                if (DeviceInfo.getInstance().isLowMemoryDevice()) {
                    removeExpired();
                }
            }
        } catch (Exception e) {
            //ignored
        }
    }

    private void loadFiles() {
        // Rebuilds the index from disk, discarding entries from any earlier scan.
        entries.clear();

        for (File dir : config.dirs) {
            // Check cache directory.
            if (!dir.exists() && !dir.mkdirs()) {
                Logger.logStackTrace("CupidAdsFileCache init creates the directory error!");
                continue;
            }

            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }

            for (File file : files) {
                // Zip archives are handed to the thread pool for unpacking.
                if (file.getName().endsWith(".zip")) {
                    String zipPath = file.getAbsolutePath();
                    ThreadPools.networkPool().execute(new SplashUnzipTask(zipPath));
                    // .cdf files are not added to the entry list.
                } else if (!file.getName().endsWith(".cdf")) {
                    final CacheEntry entry = new CacheEntry(file);
                    this.insertSorted(entry);
                }
            }
        }
    }

    private void insertSorted(CacheEntry entry) {
        try {
            for (int i = 0; i < entries.size(); ++i) {
                // Inserts before the first entry with an earlier start, so ties go after existing
                // ones; e.g. starts [300, 100] plus a new 200 give [300, 200, 100].
                if (entry.startTime > entries.get(i).startTime) {
                    entries.add(i, entry);
                    return;
                }
            }
            entries.add(entry);
        } catch (Exception e) {
            // ignored
        }
    }

    private void evictExcess(int incomingCount) {
        // A batch larger than the whole cache, or an empty one, triggers no eviction.
        if (incomingCount > config.maxCount || incomingCount <= 0) {
            return;
        }

        // With maxCount 7, seven entries and one incoming file, reducingCount is 7 + 1 - 7 = 1, so
        // one slot must be freed.
        final int reducingCount = incomingCount + this.entries.size() - config.maxCount;

        int deletingCount = this.entries.size();
        int burst = this.config.maxCount;
        if (reducingCount > 0) {
            // Expired files go first, and the count is recomputed because this may already have
            // made room; it is capped at the number of entries left.
            this.removeExpired();

            int maxDeletions = incomingCount + this.entries.size() - this.config.maxCount;
            if (maxDeletions > this.entries.size()) {
                maxDeletions = this.entries.size();
            }

            final Iterator<CacheEntry> iterator = this.entries.iterator();
            // Walks from the head, the latest start time first; an entry counts only once its file
            // is deleted, so a protected entry or a failed delete moves on without using up the
            // quota.
            while (maxDeletions > 0 && iterator.hasNext()) {
                final CacheEntry currentEntry = iterator.next();
                final boolean willProtect = this.isProtectedFile(currentEntry);
                if (!willProtect && FileUtils.deleteRecursively(new File(currentEntry.path))) {
                    iterator.remove();
                    maxDeletions--;
                }
            }
        }
    }

    private boolean isProtectedFile(CacheEntry entry) {
        // Files of URLs queued by preload are kept, matched by MD5 against the key or the path in
        // the same way as containsUrl.
        List<String> pendingUrls = MediaCacheManager.getInstance().getPendingUrls();
        if (pendingUrls == null) {
            return false;
        }

        for (String url : pendingUrls) {
            String md5 = CommonUtils.md5Hex(url);
            final boolean equal = md5.equals(entry.key);
            final boolean contained = entry.path.contains(md5);

            if (equal || contained) {
                return true;
            }
        }

        return false;
    }

    private synchronized void removeExpired() {
        try {
            final Iterator<CacheEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                final CacheEntry entry = iterator.next();
                // endTime is compared with the current time in seconds; an end of 0 or the
                // Long.MAX_VALUE default never expires.
                final boolean expired = entry.endTime > 0
                        && entry.endTime < System.currentTimeMillis() / 1000
                        && !AppUtils.isNullOrEmpty(entry.path);

                // An entry whose file cannot be deleted stays in the index and is tried again on
                // the next pass.
                if (expired && FileUtils.deleteRecursively(new File(entry.path))) {
                    iterator.remove();
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    synchronized void addFile(@NonNull File file) {
        boolean found = false;
        try {
            if (file != null) {
                for (final CacheEntry entry : entries) {
                    final String absolutePath = file.getAbsolutePath();
                    final boolean equal = entry.path.equals(absolutePath);
                    if (equal) {
                        found = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // ignored
        }

        // Only a path not yet indexed is added; one slot is freed first, so the count stays within
        // maxCount when enough unprotected files can be deleted.
        if (!found) {
            try {
                evictExcess(1);
                this.insertSorted(new CacheEntry(file));
            } catch (Exception e) {
                // ignored
            }
        }
    }

    // Drops matching entries from the index only; the file on disk is left in place.
    synchronized void removeFile(File file) {
        try {
            if (file != null) {
                final Iterator<CacheEntry> iterator = this.entries.iterator();
                while (iterator.hasNext()) {
                    final CacheEntry entry = iterator.next();
                    if (entry.path.equals(file.getAbsolutePath())) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    synchronized boolean containsUrl(String url) {
        try {
            if (AppUtils.isNullOrEmpty(url)) {
                return false;
            }

            final String md5 = CommonUtils.md5Hex(url);
            for (final CacheEntry entry : entries) {
                final boolean equal = md5.equals(entry.key);
                // A match on the parsed key or anywhere in the path counts, so a file whose name
                // failed to parse still matches through its path.
                final boolean contained = entry.path.contains(md5);

                if (equal || contained) {
                    return true;
                }
            }
        } catch (Exception e) {
            // ignored
        }
        return false;
    }

    @Nullable
    synchronized String getFilePath(String url) {
        String md5 = null;
        int index = -1;
        try {
            md5 = CommonUtils.md5Hex(url);
            for (int i = 0; i < this.entries.size(); ++i) {
                final boolean equal = entries.get(i).key.equals(md5);
                final boolean contained = entries.get(i).path.contains(md5);
                // Takes the first match in list order, which is the matching entry with the latest
                // start time.
                if (equal || contained) {
                    index = i;
                    break;
                }
            }
        } catch (Exception e) {
            // ignored
        }

        // Null when the URL is not indexed or when the lookup threw.
        if (index > -1) {
            return this.entries.get(index).path;
        }

        return null;
    }
}
