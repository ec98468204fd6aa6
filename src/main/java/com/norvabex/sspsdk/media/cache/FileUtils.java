package com.norvabex.sspsdk.media.cache;

import android.support.annotation.RestrictTo;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * A helper class for common file operations.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class FileUtils {

    /**
     * Searches {@code folder} for an {@code index.html} file,
     * and returns it if found, otherwise return null.
     *
     */
    static File findHtmlFile(File folder) {
        // Depth-first search. The first match in listFiles() order wins, at any depth, and a
        // directory named index.html also matches.
        if (folder == null) {
            return null;
        }
        if (folder.getName().equals("index.html")) {
            return folder;
        }
        if (folder.isDirectory() && (folder.listFiles() != null)) {
            for (File file : folder.listFiles()) {
                file = findHtmlFile(file);
                if (file != null) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Deletes a file or folder. If it is a folder, delete all of it's children.
     *
     */
    public static boolean deleteRecursively(File file) {
        // Null counts as already deleted.
        if (file == null) {
            return true;
        }
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                // Stops at the first child that fails, so the rest of the tree and the folder
                // itself stay on disk and false is returned.
                if (!deleteRecursively(f)) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    /**
     * Closes a {@code Closeable}, ignoring any checked exceptions. Does nothing
     * if {@code closeable} is null.
     *
     * @param closeable the {@link Closeable} to be closed
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        // Only IOException is swallowed. Runtime exceptions from close() still propagate.
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Ignored on purpose.
        }
    }
}
