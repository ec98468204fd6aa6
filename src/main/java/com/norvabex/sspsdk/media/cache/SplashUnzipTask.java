/*
 * Extracts a zip archive into a directory named after the zip path with its last ".zip" removed,
 * then deletes the archive and registers the directory with MediaCacheManager under "html". A
 * directory left by an earlier run is kept if an index.html exists anywhere inside it; otherwise
 * it is wiped and unregistered before extraction starts again. Any failure during extraction
 * deletes the partly written directory and logs the error, but leaves the zip file in place.
 */
package com.norvabex.sspsdk.media.cache;

import com.norvabex.sspsdk.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class SplashUnzipTask implements Runnable {
    final String zipPath;

    SplashUnzipTask(final String path) {
        this.zipPath = path;
    }

    @Override
    public void run() {
        // For "/cache/ad1.zip" the index is 10 and rootDir becomes "/cache/ad1"; a path without
        // ".zip" makes the task do nothing.
        int idx = zipPath.lastIndexOf(".zip");
        if (idx < 0) {
            return;
        }

        final String rootDir = zipPath.substring(0, idx);
        File zipRootDir = new File(rootDir);

        // An existing directory with an index.html counts as a finished extraction, so only the
        // leftover zip is removed.
        if (zipRootDir.exists()) {
            // Already unzipped, delete the zip file
            if (FileUtils.findHtmlFile(zipRootDir) != null) {
                FileUtils.deleteRecursively(new File(zipPath));
                return;
            }
            // The folder of the zip file exists but has no index.html in it, delete it
            FileUtils.deleteRecursively(zipRootDir);
            // The incomplete directory is unregistered before being recreated, so the cache does
            // not keep a stale entry while extraction runs again.
            MediaCacheManager.getInstance().removeFile(zipRootDir, "html");
        }
        // The root is created before any entry is written, and the canonical path check below
        // needs it as its reference.
        zipRootDir.mkdirs();

        FileOutputStream fos = null;
        ZipInputStream zipInput = null;
        try {
            zipInput = new ZipInputStream(new FileInputStream(zipPath));
            ZipEntry entry = null;
            while ((entry = zipInput.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    // Directory entry names end with '/', so "assets/" becomes "assets" before the
                    // folder is created.
                    String dirName = name.substring(0, name.length() - 1);
                    File tmpFile = new File(rootDir + File.separator + dirName);
                    tmpFile.mkdirs();
                    continue;
                }

                // Parent folders are created for nested entries such as "img/a.png"; a name with
                // no slash gives -1 and one starting with '/' gives 0, and neither creates a
                // folder here.
                int index = name.lastIndexOf('/');
                if (index > 0) {
                    // there is sub directory.
                    File dir = new File(rootDir + File.separator
                            + name.substring(0, index));
                    dir.mkdirs();
                }

                File file = new File(rootDir + File.separator + name);
                // reject entries that would be written outside the target directory
                if (!file.getCanonicalPath().startsWith(zipRootDir.getCanonicalPath() + File.separator)) {
                    // Throwing here jumps to the catch block, so one entry such as "../x" that
                    // resolves outside the root discards the whole extraction.
                    throw new IOException("invalid zip entry: " + name);
                }
                file.createNewFile();
                fos = new FileOutputStream(file);

                // Copies the current entry in 1024-byte chunks; read returns -1 at the end of this
                // entry, not the end of the archive.
                int len = 0, size = 1024;
                byte[] buffer = new byte[size];
                while ((len = zipInput.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    fos.flush();
                }
                FileUtils.closeQuietly(fos);
                // Clearing the reference leaves the finally block only a stream that an exception
                // left open.
                fos = null;
            }

            // The zip is removed only after every entry was written, so a failed run can be
            // retried from the archive.
            FileUtils.deleteRecursively(new File(zipPath));
            MediaCacheManager.getInstance().addFile(zipRootDir, "html");
        } catch (Exception e) {
            FileUtils.deleteRecursively(zipRootDir);
            Logger.logError("ssp_splash_manager", "unzip file failed: ", e);
        } finally {
            FileUtils.closeQuietly(fos);
            FileUtils.closeQuietly(zipInput);
        }
    }
}
