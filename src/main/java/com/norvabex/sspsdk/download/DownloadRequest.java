/*
 * Describes one file download, built through Builder, which the downloader later updates through
 * package-private setters with a derived file name and the fetched length. getFilePath exposes a
 * path only once a non-negative length has been recorded.
 */
package com.norvabex.sspsdk.download;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

public class DownloadRequest {

    private String url = "";
    private File directory = null;
    private String fileName = "";
    private String filePath = null;
    /**
     * -1 means no length has been recorded yet; getFilePath returns null until setTotalLength
     * stores a value of zero or more.
     */
    private long totalLength = -1;
    /**
     * The constructor replaces this default with the builder's value, which is 0 when
     * setMaxRetries was never called.
     */
    private int maxRetries = 3;

    private DownloadRequest(Builder b) {
        url = b.url;
        maxRetries = b.maxRetries;
        int capacity = b.capacity;
        boolean resumable = b.resumable;
        fileName = b.fileName;
        directory = b.directory;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getUrl() {
        return url;
    }

    File getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void setTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    int getMaxRetries() {
        return maxRetries;
    }

    @Nullable
    public String getFilePath() {
        // A negative length means no download result is known, so no path is handed out.
        if(totalLength < 0){
            return null;
        }
        if(filePath != null){
            return filePath;
        }
        // The path is joined once and cached, so a later setFileName does not change it; directory
        // "/data/dl" and name "abc.apk" give "/data/dl/abc.apk".
        return filePath = new StringBuilder().append(directory).append(File.separator).append(fileName).toString();
    }

    /**
     * Each setter returns the same builder for chaining, and any field left unset keeps its Java
     * default of null, 0 or false.
     */
    public static final class Builder {

        private String url;
        private int maxRetries;
        private int capacity;
        private boolean resumable;
        private String fileName;
        private File directory;

        private Builder() {
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }

        public Builder setUrl(@NonNull String val) {
            url = val;
            return this;
        }

        public Builder setMaxRetries(int val) {
            maxRetries = val;
            return this;
        }

        public Builder setCapacity(int val) {
            capacity = val;
            return this;
        }

        public Builder setResumable(boolean val) {
            resumable = val;
            return this;
        }

        public Builder setFileName(String val) {
            fileName = val;
            return this;
        }

        public Builder setDirectory(File directory) {
            this.directory = directory;
            return this;
        }

    }
}
