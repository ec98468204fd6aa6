/*
 * Takes an exclusive lock on files/process.lock so that one process of the app can claim a role.
 */
package com.norvabex.sspsdk.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class ProcessLock {
    private FileChannel fileChannel;
    private FileLock fileLock;
    public synchronized boolean tryAcquire(Context context) {
        try {
            File pLockFile = new File(context.getFilesDir(), "process.lock");
            fileChannel = new FileOutputStream(pLockFile).getChannel();
            // tryLock returns null when another process holds the lock. Any exception, including a
            // repeated attempt in the same process, gives false.
            fileLock = fileChannel.tryLock();
            return fileLock != null;
        } catch (Exception e) {
            return false;
        }
    }
}
