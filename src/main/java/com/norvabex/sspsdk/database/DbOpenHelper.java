/*
 * Defines the SQLite file and schema version 4 for the SDK's single table A, creating the table on
 * first open and migrating older versions by adding columns. onUpgrade applies every ALTER from
 * the old version onward through switch fall-through, and onDowngrade drops and recreates the
 * table, discarding its rows. SQL failures are caught and logged rather than thrown back to
 * SQLiteOpenHelper.
 */
package com.norvabex.sspsdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.norvabex.sspsdk.util.Logger;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class DbOpenHelper extends SQLiteOpenHelper {
    DbOpenHelper(Context context) {
        // Raising the version triggers onUpgrade on existing installs; a new column needs both an
        // entry in createTable and a new case in onUpgrade.
        super(context, "ssp_sdk_x6t1f.db", null, 4);
    }

    private void createTable(@NonNull SQLiteDatabase db) {
        try {
            // Fresh installs get every column, including k, i and l, which onUpgrade adds, so both
            // paths end with the same schema.
            db.execSQL("create table if not exists " + "A" + "( "
                    + "_id integer not null primary key autoincrement,"
                    + "c TEXT,"
                    + "h TEXT,"
                    + "g TEXT,"
                    + "a TEXT,"
                    + "b TEXT,"
                    + "d TEXT,"
                    + "e TEXT,"
                    + "f INTEGER,"
                    + "j INTEGER,"
                    + "c_time INTEGER,"
                    + "k INTEGER,"
                    + "i INTEGER, l TEXT "
                    + ");");
        } catch (SQLiteFullException e) {
            Logger.logError("ssp_db", "createDownloadApkFileTable: ", e);
        } catch (Exception e) {
            Logger.logError("ssp_db", "createDownloadApkFileTable: ", e);
        }
    }

    @Override
    public void onCreate(@NonNull SQLiteDatabase db) {
        if (!db.isOpen()) {
            return;
        }
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion >= newVersion) {
            return;
        }
        // Each step falls through so that all later columns are added too
        switch (oldVersion) {
            // Example: from version 2, execution enters case 2 and adds i, then falls into case 3
            // and adds l; from version 1, all three columns are added.
            case 1:
                try {
                    db.execSQL("alter table " + "A" + " add column k integer ");
                } catch (Exception ignored) {
                    // Logged and skipped so that the remaining ALTERs still run before the
                    // helper records the new version.
                    Logger.logError("ssp_db", "onUpgrade: ", ignored);
                }
            case 2:
                try {
                    db.execSQL("alter table " + "A" + " add column i integer ");
                } catch (Exception ignored) {
                    Logger.logError("ssp_db", "onUpgrade: ", ignored);
                }
            case 3:
                try {
                    db.execSQL("alter table " + "A" + " add column l TEXT ");
                } catch (Exception ignored) {
                    Logger.logError("ssp_db", "onUpgrade: ", ignored);
                }
        }

    }


    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            Logger.logError("DBHelper", "onDowngrade: " + oldVersion, null);
            try {
                // If the drop fails, the if-not-exists in createTable leaves the existing table
                // unchanged.
                db.execSQL("DROP TABLE IF EXISTS " + "A");
            } catch (SQLiteFullException e) {
                Logger.logError("ssp_db", "dropDownloadApkFileTable: ", e);
            } catch (Exception e) {
                Logger.logError("ssp_db", "dropDownloadApkFileTable: ", e);
            }

            createTable(db);
        } catch (Exception e) {
            Logger.logError("DBHelper", "onDowngrade: ", e);
        }
    }
}
