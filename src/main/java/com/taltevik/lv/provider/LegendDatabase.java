/*
 * Creates the SQLite schema behind the legend contract. It has a legends table with a unique read
 * key, a marks table whose rows point to a legend by that read key, and geo and time tables whose
 * rows point to both a legend and a mark. Column names come from the LegendContract interfaces,
 * and Tables also supplies the join that pairs marks with their geo rows. SQLiteOpenHelper runs
 * onCreate for a new file; onUpgrade only logs the versions.
 */
package com.taltevik.lv.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.taltevik.lv.provider.LegendContract.GeoColumns;
import com.taltevik.lv.provider.LegendContract.LegendsColumns;
import com.taltevik.lv.provider.LegendContract.MarksColumns;
import com.taltevik.lv.provider.LegendContract.SyncColumns;
import com.taltevik.lv.provider.LegendContract.TimeColumns;

public class LegendDatabase extends SQLiteOpenHelper {

    private static final String TAG = "LegendDatabase";

    private static final String DATABASE_NAME = "legend.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * SQL fragments naming the parent column of a foreign key. Each one is followed directly by ON
     * UPDATE and ON DELETE CASCADE, so changing or deleting a legend read key or a mark key
     * carries through to the child rows. SQLite applies these actions only on a connection with
     * foreign key enforcement turned on.
     */
    private interface References {

        String LEGEND_READKEY = "REFERENCES " + Tables.LEGENDS + "(" + LegendContract.LegendsColumns.LEGEND_READKEY + ")";

        String MARKKEY = "REFERENCES " + Tables.MARKS + "(" + LegendContract.MarksColumns.MARK_KEY + ")";
    }

    interface Tables {

        String LEGENDS = "legends";

        String MARKS = "marks";

        String GEO = "geo";

        String TIME = "time";

        /**
         * Inner join on the mark key: a mark appears once for each geo row, so a mark with three
         * points yields three rows, and a mark with no geo row does not appear at all.
         */
        String MARKS_JOIN_GEO = "marks INNER JOIN geo ON marks.mark_key=geo.geo_markkey";

    }

    public LegendDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Apart from the edit key, icon path, tagline, description and icon, every column is NOT
        // NULL, so inserts must supply all the counters and flags. The table-level clause declares
        // REPLACE as the conflict action for a duplicate read key.
        db.execSQL("CREATE TABLE " + Tables.LEGENDS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + LegendsColumns.LEGEND_TITLE + " TEXT NOT NULL,"
                + LegendsColumns.LEGEND_READKEY + " TEXT UNIQUE NOT NULL,"
                + LegendsColumns.LEGEND_EDITKEY + " TEXT,"
                + LegendsColumns.LEGEND_ICON_PATH + " TEXT,"
                + LegendsColumns.LEGEND_TAGLINE + " TEXT,"
                + LegendsColumns.LEGEND_DESC + " TEXT,"
                + SyncColumns.UPDATED + " INTEGER NOT NULL,"
                + SyncColumns.VIEWED + " INTEGER NOT NULL,"
                + SyncColumns.EDITED + " INTEGER NOT NULL,"
                + SyncColumns.VIEW_COUNT + " INTEGER NOT NULL,"
                + SyncColumns.FEATURED + " INTEGER NOT NULL,"
                + SyncColumns.STAR + " INTEGER NOT NULL,"
                + LegendsColumns.LEGEND_ICON + " BLOB,"
                + "UNIQUE (" + LegendsColumns.LEGEND_READKEY + ") ON CONFLICT REPLACE)"
        );

        // MARK_READKEY may be null, so a mark can exist without a legend, but the name, the
        // visibility flag and every sync column must be given. The mark key carries the same
        // REPLACE conflict clause as the legend read key.
        db.execSQL("CREATE TABLE " + Tables.MARKS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + MarksColumns.MARK_READKEY + " TEXT " + References.LEGEND_READKEY + "ON UPDATE CASCADE ON DELETE CASCADE,"
                + MarksColumns.MARK_KEY + " TEXT UNIQUE NOT NULL,"
                + MarksColumns.MARK_NAME + " TEXT NOT NULL,"
                + MarksColumns.MARK_TEXT + " TEXT,"
                + MarksColumns.MARK_ICON_PATH + " TEXT,"
                + MarksColumns.MARK_VISIBLE + " INTEGER NOT NULL,"
                + SyncColumns.UPDATED + " INTEGER NOT NULL,"
                + SyncColumns.VIEWED + " INTEGER NOT NULL,"
                + SyncColumns.EDITED + " INTEGER NOT NULL,"
                + SyncColumns.VIEW_COUNT + " INTEGER NOT NULL,"
                + SyncColumns.TRASH + " INTEGER NOT NULL,"
                + SyncColumns.STAR + " INTEGER NOT NULL,"
                + MarksColumns.MARK_ICON + " BLOB,"
                + "UNIQUE (" + MarksColumns.MARK_KEY + ") ON CONFLICT REPLACE)"
        );

        // Coordinates are nullable REAL values and both keys may be null; only VISIBLE is
        // required. REPLACE on _id means an insert with an existing _id overwrites that point.
        db.execSQL("CREATE TABLE " + Tables.GEO + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + GeoColumns.GEO_READKEY + " TEXT " + References.LEGEND_READKEY + "ON UPDATE CASCADE ON DELETE CASCADE,"
                + GeoColumns.GEO_MARKKEY + " TEXT " + References.MARKKEY + "ON UPDATE CASCADE ON DELETE CASCADE,"
                + GeoColumns.GEO_LAT + " REAL,"
                + GeoColumns.GEO_LNG + " REAL,"
                + SyncColumns.VISIBLE + " INTEGER NOT NULL,"
                + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)"
        );

        // Start and end are nullable INTEGER values, and as in geo only VISIBLE is NOT NULL.
        db.execSQL("CREATE TABLE " + Tables.TIME + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + TimeColumns.TIME_READKEY + " TEXT " + References.LEGEND_READKEY + "ON UPDATE CASCADE ON DELETE CASCADE,"
                + TimeColumns.TIME_MARKKEY + " TEXT " + References.MARKKEY + "ON UPDATE CASCADE ON DELETE CASCADE,"
                + TimeColumns.TIME_START + " INTEGER,"
                + TimeColumns.TIME_END + " INTEGER,"
                + SyncColumns.VISIBLE + " INTEGER NOT NULL,"
                + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
    }

}
