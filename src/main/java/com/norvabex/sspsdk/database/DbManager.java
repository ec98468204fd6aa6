/*
 * Lazily creates one shared DbManager and reference-counts access to a single writable
 * SQLiteDatabase obtained from DbOpenHelper. Callers pair each getDatabase with one release: the
 * first acquisition opens the database, and the release that brings the count back to zero closes
 * it. getDatabase and release are synchronized, so counting and opening happen under one lock.
 */
package com.norvabex.sspsdk.database;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.util.AppContext;
import com.norvabex.sspsdk.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>【单例】内置优化SQLite数据库访问</p>
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DbManager {
    private static DbOpenHelper helper = null;
    private static volatile DbManager instance = null;
    private static AtomicInteger refCount = new AtomicInteger(0);
    private SQLiteDatabase database;

    private DbManager() {
        helper = new DbOpenHelper(AppContext.getAppContext());
    }

    public static synchronized DbManager getInstance() {
        if (instance == null) {
            try {
                // If the constructor throws, instance stays null and null is returned, so the next
                // call tries again.
                instance = new DbManager();
            } catch (Exception e) {
                instance = null;
                Logger.logError("ssp_sdk", "DBHelper", e);
            }
        }
        return instance;
    }

    /**
     * Returns a writable database instance in order not to open and close many
     * database instances asynchronously
     *
     * @return SqliteDatabase instance
     */
    @Nullable
    public synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            Logger.logError("DBHelper", DbManager.class.getSimpleName()
                    + " is not initialized, call initialize(..) method first.", null);
            return null;
        }
        // Only the move from 0 to 1 opens the database; holders at counts 2 and 3 share the same
        // handle. On an open failure the count is rolled back, so the next caller retries the
        // open.
        if (refCount.incrementAndGet() == 1) {
            // Opening new database
            try {
                database = helper.getWritableDatabase();
            } catch (Exception e) {
                Logger.logError("ssp_sdk", "DBHelper", e);
                database = null;
                refCount.decrementAndGet();
            }
        }
        return database;
    }

    /**
     * Releases database to ensure there's always only one reference to an open database
     */
    public synchronized void release() {
        if (helper == null) {
            Logger.logError("DBHelper", DbManager.class.getSimpleName()
                    + " is not initialized, call initialize(..) method first.", null);
            return;
        }
        // The field keeps the closed handle, so the next getDatabase call that reaches count 1
        // reopens it through the helper.
        if (refCount.decrementAndGet() == 0 && database != null && database.isOpen()) {
            try {
                database.close();
            } catch (Exception e) {
                Logger.logError("ssp_sdk", "DBHelper", e);
            }
        }
    }
}
