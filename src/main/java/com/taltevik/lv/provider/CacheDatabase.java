/*
 * Creates the SQLite file behind the URL cache, with one table built from the CacheContract column
 * names. SQLiteOpenHelper calls onCreate when the file is new and onUpgrade when DATABASE_VERSION
 * is higher than the stored version.
 */
package com.taltevik.lv.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class CacheDatabase extends SQLiteOpenHelper {

    private static final String TAG = "CacheDatabase";

    private static final String DATABASE_NAME = "cache.db";

    private static final int DATABASE_VERSION = 1;


    interface Tables {
        String ENTRIES = "entries";
    }

    public CacheDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // All four dates are INTEGER NOT NULL, so every insert must supply them, while the content
        // BLOB may be null. The table declares REPLACE as the conflict action for a duplicate URL,
        // so a second insert for the same URL replaces the earlier row.
        db.execSQL("CREATE TABLE " + Tables.ENTRIES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + CacheContract.EntriesColumns.ENTRY_URL + " TEXT NOT NULL,"
                + CacheContract.EntriesColumns.ENTRY_CREATE_DATE + " INTEGER NOT NULL,"
                + CacheContract.EntriesColumns.ENTRY_UPDATE_DATE + " INTEGER NOT NULL,"
                + CacheContract.EntriesColumns.ENTRY_LAST_USED_DATE + " INTEGER NOT NULL,"
                + CacheContract.EntriesColumns.ENTRY_LAST_MODIFIED_DATE + " INTEGER NOT NULL,"
                + CacheContract.EntriesColumns.ENTRY_CONTENT + " BLOB,"
                + "UNIQUE (" + CacheContract.EntriesColumns.ENTRY_URL + ") ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);

        // Dropping before recreating discards every cached row on a version change, so an upgrade
        // leaves the cache empty.
        db.execSQL("DROP TABLE IF EXISTS " + Tables.ENTRIES);
        onCreate(db);
    }

}
