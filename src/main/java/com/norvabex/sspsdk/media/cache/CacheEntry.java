/*
 * Describes one cached file by parsing its name, which preload writes as <md5>_e<end>_s<start>,
 * into a lookup key, an end time and a start time, together with its absolute path.
 */
package com.norvabex.sspsdk.media.cache;

import com.norvabex.sspsdk.component.webview.AppUtils;

import java.io.File;

class CacheEntry {
    String key = "";
    String path = "";
    /**
     * Long.MAX_VALUE by default, so an entry whose end time cannot be read never counts as
     * expired.
     */
    long endTime = 0x7fffffffffffffffL;
    long startTime;

    CacheEntry(File file) {
        String fileName = file.getName();
        try {
            int indexOfS = fileName.lastIndexOf("_s");
            // For "abc_e200_s100", start is "100", end is the text between "_e" and "_s", "200",
            // and the key is "abc"; names without these markers can make the substring calls
            // throw, which leaves the remaining defaults.
            startTime = AppUtils.parseLongOrDefault(fileName.substring(indexOfS + 1 + 1), 0);
            int indexOfE = fileName.lastIndexOf("_e");
            endTime = AppUtils
                    .parseLongOrDefault(fileName.substring(indexOfE + 1 + 1, indexOfS),
                            9223372036854775807L);
            key = fileName.substring(0, indexOfE);
        } catch (IndexOutOfBoundsException e) {
            // ignored
        } finally {
            // Runs even when parsing fails, so every entry has a path for matching and deletion.
            path = file.getAbsolutePath();
        }
    }
}
