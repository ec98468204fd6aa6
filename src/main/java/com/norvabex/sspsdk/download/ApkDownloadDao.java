/*
 * Persists ApkDownloadConfig records in SQLite table A through the shared DbManager. insert and
 * update write one record, query and queryAll rebuild configs through the Builder, and delete
 * removes rows by download key. Once a database is obtained, each method runs one statement and
 * releases the manager in a finally block. Exceptions are logged and not rethrown, so a failure
 * shows up to callers only as no change, a null result or a shorter list.
 */
package com.norvabex.sspsdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.norvabex.sspsdk.database.DbManager;
import com.norvabex.sspsdk.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ApkDownloadDao {
    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built object.
     */
    @SuppressLint("StaticFieldLeak")
    private volatile static ApkDownloadDao instance;

    private ApkDownloadDao() {
    }

    /**
     * The context argument is neither stored nor used.
     */
    public static ApkDownloadDao getInstance(Context context) {
        if (instance == null) {
            synchronized (ApkDownloadDao.class) {
                if (instance == null) {
                    instance = new ApkDownloadDao();
                }
            }
        }
        return instance;
    }

    /**
     * Binds twelve values by position: the column list c,a,b,d,f,e,j,h,g,k,l,i lines up with
     * download key, URL, app name, icon, status, extra JSON, file size, apk name, file name,
     * realDt, source URL and dbEventType. Reading the download key first may derive and cache the
     * file name on the model.
     */
    public void insert(ApkDownloadConfig model) {
        DbManager dbManager = DbManager.getInstance();
        // With no manager or no database the call returns without writing anything.
        if (dbManager == null) {
            return;
        }
        SQLiteDatabase db = dbManager.getDatabase();
        if (db == null) {
            return;
        }
        try {
            model.toDebugString();
            db.execSQL("insert into A (c,a, b,d,f,e,j,h,g,k,l,i) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    new Object[]{model.getDownloadKey(), model.getDownloadUrl(), model.getAppName(), model.getAppIcon(),
                            model.getStatus(), model.getExtraJson(), model.getFileSize(), model.getApkName(),
                            model.getFileName(), model.getRealDt(), model.getSourceUrl(), model.getDbEventType()});
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbManager.release();
        }
    }

    /**
     * Finds the row by download key in column c and rewrites nine columns; the URL in column a and
     * the file name in column g keep their stored values. If no row has that key nothing changes
     * and no error is raised.
     */
    public void update(ApkDownloadConfig model) {
        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            return;
        }
        SQLiteDatabase db = dbManager.getDatabase();
        if (db == null) {
            return;
        }
        try {
            model.toDebugString();
            db.execSQL("update A set b=?, d=?, f=?, j=?,e=?,h=?,k=?,i=?,l=? where c=?",
                    new Object[]{model.getAppName(), model.getAppIcon(), model.getStatus(),
                            model.getFileSize(), model.getExtraJson(), model.getApkName(), model.getRealDt(),
                            model.getDbEventType(), model.getSourceUrl(), model.getDownloadKey()});
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbManager.release();
        }
    }

    /**
     * Binds the same argument to column c and column h, so either a download key or an apk name
     * matches; only the first returned row is used. Returns null when nothing matches, the
     * database is unavailable or the lookup throws.
     */
    @Nullable
    public ApkDownloadConfig query(String apkNameOrDownloadKey) {
        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            return null;
        }
        SQLiteDatabase db = dbManager.getDatabase();
        if (db == null) {
            return null;
        }
        ApkDownloadConfig model = null;
        Cursor cursor;
        try {
            cursor = db.rawQuery("select * from A where c=? or h=?", new String[]{apkNameOrDownloadKey, apkNameOrDownloadKey});
            if (cursor.moveToFirst()) {
                // Passing the stored JSON through setExtraJson re-derives tool type, first
                // download type, package name and deep link, since none of these has its own
                // column.
                model = new ApkDownloadConfig.Builder()
                        .setDownloadKey(cursor.getString(cursor.getColumnIndex("c")))
                        .setAppName(cursor.getString(cursor.getColumnIndex("b")))
                        .setAppIcon(cursor.getString(cursor.getColumnIndex("d")))
                        .setDownloadUrl(cursor.getString(cursor.getColumnIndex("a")))
                        .setFileName(cursor.getString(cursor.getColumnIndex("g")))
                        .setStatus(cursor.getInt(cursor.getColumnIndex("f")))
                        .setExtraJson(cursor.getString(cursor.getColumnIndex("e")))
                        .setFileSize(cursor.getInt(cursor.getColumnIndex("j")))
                        .setApkName(cursor.getString(cursor.getColumnIndex("h")))
                        .setRealDt(cursor.getInt(cursor.getColumnIndex("k")))
                        .setDbEventType(cursor.getInt(cursor.getColumnIndex("i")))
                        .setSourceUrl(cursor.getString(cursor.getColumnIndex("l")))
                        .build();
                model.toDebugString();
            }
            cursor.close();
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbManager.release();
        }
        return model;
    }

    /**
     * Removes rows whose column c equals the key; an unknown key deletes nothing.
     */
    public void delete(String downloadKey) {
        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            return;
        }
        SQLiteDatabase db = dbManager.getDatabase();
        if (db == null) {
            return;
        }
        try {
            db.execSQL("delete from A where c=?", new String[]{downloadKey});
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbManager.release();
        }
    }

    /**
     * Never returns null: the list is empty when the database is unavailable, and holds the rows
     * already read when a later row throws.
     */
    @NonNull
    public List<ApkDownloadConfig> queryAll() {
        List<ApkDownloadConfig> list = new ArrayList<>();
        DbManager dbManager = DbManager.getInstance();
        if (dbManager == null) {
            return list;
        }
        SQLiteDatabase db = dbManager.getDatabase();
        if (db == null) {
            return list;
        }
        Cursor cursor;
        try {
            cursor = db.rawQuery("select * from A", null);
            while (cursor.moveToNext()) {
                ApkDownloadConfig model = new ApkDownloadConfig.Builder()
                        .setDownloadKey(cursor.getString(cursor.getColumnIndex("c")))
                        .setAppName(cursor.getString(cursor.getColumnIndex("b")))
                        .setAppIcon(cursor.getString(cursor.getColumnIndex("d")))
                        .setDownloadUrl(cursor.getString(cursor.getColumnIndex("a")))
                        .setFileName(cursor.getString(cursor.getColumnIndex("g")))
                        .setStatus(cursor.getInt(cursor.getColumnIndex("f")))
                        .setExtraJson(cursor.getString(cursor.getColumnIndex("e")))
                        .setFileSize(cursor.getInt(cursor.getColumnIndex("j")))
                        .setApkName(cursor.getString(cursor.getColumnIndex("h")))
                        .setRealDt(cursor.getInt(cursor.getColumnIndex("k")))
                        .setDbEventType(cursor.getInt(cursor.getColumnIndex("i")))
                        .setSourceUrl(cursor.getString(cursor.getColumnIndex("l")))
                        .build();
                list.add(model);
                model.toDebugString();
            }
            cursor.close();
        } catch (Exception e) {
            Logger.logError("ssp_sdk", "ssp_downloader", e);
        } finally {
            dbManager.release();
        }
        return list;
    }

}
