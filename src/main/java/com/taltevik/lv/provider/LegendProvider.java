/*
 * Stores legends, marks, geo points and time entries in SQLite and exposes them through content
 * URIs under one authority. Each request URI is turned into an integer code by a static
 * UriMatcher. For query, update and delete, buildSimpleSelection turns that code into a
 * SelectionBuilder that names a table and a key filter, and the caller's selection is then added
 * to it. Insert and bulkInsert write straight to the table chosen by the code. Deleting a mark or
 * a legend also removes the rows in other tables that carry its key. All CRUD methods get their
 * database from the helper that onCreate builds, so onCreate must run first.
 */
package com.taltevik.lv.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.taltevik.lv.util.SelectionBuilder;

import java.util.Arrays;
import java.util.List;

public class LegendProvider extends ContentProvider {
    /**
     * Created in onCreate. Every CRUD method opens its database from this helper.
     */
    private LegendDatabase mLegendDb;

    private static final String TAG = "LegendProvider";
    /**
     * Log.isLoggable is read once, when the class loads, so verbose call logging follows the level
     * set at that moment.
     */
    private static final boolean LOGV = Log.isLoggable(TAG, Log.VERBOSE);

    /**
     * Built once during static initialisation and shared by every call on every provider instance.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    public static final String[] ID_PROJECTION = {"_id"};

    private static final int UNKNOWN = 0;

    /**
     * Match codes are grouped by table in hundreds: 1xx legends, 2xx marks, 3xx geo and 4xx time.
     * The low digits select which key the URI carries.
     */
    private static final int LEGENDS = 100;
    private static final int LEGENDS_READKEY = 101;
    private static final int LEGENDS_EDITKEY = 102;

    private static final int MARKS = 200;
    private static final int MARKS_KEY = 201;
    private static final int MARKS_READKEY = 202;
    private static final int MARKS_TRASH = 203;
    private static final int MARKS_READKEY_GEO = 204;

    private static final int GEO = 300;
    private static final int GEO_READKEY = 301;
    private static final int GEO_READKEY_CONTEXT = 302;
    private static final int GEO_MARKKEY = 303;
    private static final int GEO_ID = 304;

    private static final int TIME = 400;
    private static final int TIME_READKEY = 401;
    private static final int TIME_MARKKEY = 402;
    private static final int TIME_ID = 403;


    /**
     * A '*' matches any single path segment and '#' matches only digits. So marks/trash/5 maps to
     * MARKS_TRASH, marks/trash/x maps to nothing, and marks/abc maps to MARKS_KEY.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.taltevik.lv.legend";

        matcher.addURI(authority, "legends", LEGENDS);
        matcher.addURI(authority, "legends/readkey/*", LEGENDS_READKEY);
        matcher.addURI(authority, "legends/editkey/*", LEGENDS_EDITKEY);

        matcher.addURI(authority, "marks", MARKS);
        matcher.addURI(authority, "marks/trash/#", MARKS_TRASH);
        matcher.addURI(authority, "marks/readkey/*", MARKS_READKEY);
        matcher.addURI(authority, "marks/readkey/*/geo", MARKS_READKEY_GEO);
        matcher.addURI(authority, "marks/*", MARKS_KEY);

        matcher.addURI(authority, "geo", GEO);
        matcher.addURI(authority, "geo/id/#", GEO_ID);
        matcher.addURI(authority, "geo/readkey/*", GEO_READKEY);
        // Matches geo/readkey/{key}/{latTop}/{latBottom}/{lngLeft}/{lngRight}: seven segments that
        // buildSimpleSelection reads by position.
        matcher.addURI(authority, "geo/readkey/*/*/*/*/*", GEO_READKEY_CONTEXT);
        matcher.addURI(authority, "geo/markkey/*", GEO_MARKKEY);

        matcher.addURI(authority, "time", TIME);
        matcher.addURI(authority, "time/id/#", TIME_ID);
        matcher.addURI(authority, "time/readkey/*", TIME_READKEY);
        matcher.addURI(authority, "time/markkey/*", TIME_MARKKEY);

        return matcher;
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // Only the helper object is built here. Each CRUD method fetches its database from the
        // helper when it is called.
        mLegendDb = new LegendDatabase(context);
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        // Only mark and legend codes have MIME types; geo and time URIs and MARKS_READKEY_GEO
        // throw. The dir types go to codes that can return many rows, and the item types to codes
        // keyed to a single mark or legend.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case MARKS_READKEY:
            case MARKS_TRASH:
            case MARKS:
                return "vnd.android.cursor.dir/vnd.taltevik.mark";
            case MARKS_KEY:
                return "vnd.android.cursor.item/vnd.taltevik.mark";
            case LEGENDS:
                return "vnd.android.cursor.dir/vnd.taltevik.legend";
            case LEGENDS_READKEY:
            case LEGENDS_EDITKEY:
                return "vnd.android.cursor.item/vnd.taltevik.legend";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = mLegendDb.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int ret = 0;
        // Codes other than MARKS, GEO and TIME fall through with nothing written, so the method
        // returns 0 and sends no notification.
        switch (match) {
            case MARKS:
                for(int i=0; i<values.length; i++) {
                    // A row that fails makes insert return -1 instead of throwing, so that row is
                    // skipped and the loop goes on. For example, five values with one failing row
                    // return 4.
                    long id = db.insert("marks", null, values[i]);
                    if(id != -1)
                        ret++;
                }
                break;
            case GEO:
                for(int i=0; i<values.length; i++) {
                    long id = db.insert("geo", null, values[i]);
                    if(id != -1)
                        ret++;
                }
                break;
            case TIME:
                for(int i=0; i<values.length; i++) {
                    long id = db.insert("time", null, values[i]);
                    if(id != -1)
                        ret++;
                }
                break;
        }

        // Observers are told only when at least one row was written.
        if (ret > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (LOGV) Log.v(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mLegendDb.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri retUri;
        long id;
        switch (match) {
            case LEGENDS_READKEY:
            case LEGENDS_EDITKEY:
            case LEGENDS:
                // Look up an existing Legend with the same keys
                Cursor cursor = db.query(true, "legends", new String[] {
                        "updated",
                        "viewed",
                        "edited",
                        "view_count"
                },
                        "legend_readkey=? OR legend_editkey=?", new String[] {
                                values.getAsString("legend_readkey"),
                                values.getAsString("legend_editkey")
                        }, null, null, null, null);
                // The updated column is fetched but not copied. Only viewed, edited and view_count
                // are carried over, and they replace any values the caller gave for them.
                if (cursor.moveToFirst()) {
                    // If we're in here, we're UPDATING a Legend, so we should
                    // supply the previous milestones in the values.
                    values.put("viewed", cursor.getLong(cursor.getColumnIndex("viewed")));
                    values.put("edited", cursor.getLong(cursor.getColumnIndex("edited")));
                    values.put("view_count", cursor.getLong(cursor.getColumnIndex("view_count")));
                }
                cursor.close();

                // Perform regular insert
                id = db.insertOrThrow("legends", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned URI is keyed by the legend's read key from values, not by the new
                // row id.
                retUri = LegendContract.Legends.buildUriWithReadKey(values.getAsString("legend_readkey"));
                break;
            case MARKS:
                id = db.insertOrThrow("marks", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The mark URI is built from the mark_key in values.
                retUri = LegendContract.Marks.buildUriWithKey(values.getAsString("mark_key"));
                break;
            case GEO:
                id = db.insertOrThrow("geo", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // Geo and time URIs are built from the row id that insertOrThrow returns, because
                // these rows are not given a key of their own here.
                retUri = LegendContract.Geo.buildUriWithId(id);
                break;
            case TIME:
                id = db.insertOrThrow("time", null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                retUri = LegendContract.Time.buildUriWithId(id);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return retUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (LOGV) Log.v(TAG, "query(uri=" + uri + ", proj=" + Arrays.toString(projection) + ")");
        final SQLiteDatabase db = mLegendDb.getReadableDatabase();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            default: {
                final SelectionBuilder builder = buildExpandedSelection(uri, match);
                Cursor ret = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
                // Register a content observer for this query.
                ret.setNotificationUri(getContext().getContentResolver(), uri);
                return ret;
            }
            // Each code listed here is resolved by buildSimpleSelection into a table plus a key
            // filter taken from the URI.
            case LEGENDS:
            case LEGENDS_READKEY:
            case MARKS:
            case MARKS_KEY:
            case MARKS_READKEY:
            case MARKS_READKEY_GEO:
            case GEO_ID:
            case GEO_READKEY:
            case GEO_READKEY_CONTEXT:
            case GEO_MARKKEY:
            case TIME_ID:
            case TIME_READKEY:
            case TIME_MARKKEY: {
                // Most cases are handled with simple SelectionBuilder
                final SelectionBuilder builder = buildSimpleSelection(uri);
                // The caller's selection and arguments are added after the URI's key filter. The
                // cursor is then tied to the request URI so it can be told about changes.
                Cursor ret = builder.where(selection, selectionArgs).query(db, projection, sortOrder);
                // Register a content observer for this query.
                ret.setNotificationUri(getContext().getContentResolver(), uri);
                return ret;
            }
        }

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (LOGV) Log.v(TAG, "delete(uri=" + uri + ")");
        final SQLiteDatabase db = mLegendDb.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        final int result;

        switch (match) {
            case MARKS_KEY:
                // Delete the Mark specified by uri.segments[1]
                final SelectionBuilder markDeletionBuilder = buildSimpleSelection(uri);
                result = markDeletionBuilder.where(selection, selectionArgs).delete(db);
                // If we successfully deleted a Mark, destroy its geo and time associations
                if(result > 0) {
                    // The key is read from the URI, so it is still available after the mark row is
                    // gone.
                    final String key = LegendContract.Marks.getKey(uri);
                    db.delete("geo", "geo_markkey=?", new String[] {
                            key
                    });
                    db.delete("time", "time_markkey=?", new String[] {
                            key
                    });
                }
                break;
            case LEGENDS_READKEY:
                // Delete the Legend specified by uri.lastPathSegment
                String readKey = LegendContract.Legends.getReadKey(uri);
                final SelectionBuilder legendDeletionBuilder = buildSimpleSelection(uri);
                result = legendDeletionBuilder.where(selection, selectionArgs).delete(db);
                // If we successfully deleted a Legend, destroy its marks, geo and time associations
                if(result > 0) {
                    // Marks are deleted by read key in one statement. Their geo and time rows are
                    // reached below through geo_readkey and time_readkey, not through the per-mark
                    // cleanup used for MARKS_KEY.
                    db.delete("marks", "mark_readkey=?", new String[]{
                            readKey
                    });
                    db.delete("geo", "geo_readkey=?", new String[] {
                            readKey
                    });
                    db.delete("time", "time_readkey=?", new String[] {
                            readKey
                    });
                }
                break;
            // These codes delete matching rows in their own table only; no rows in other tables
            // are touched.
            case GEO_READKEY:
            case GEO_MARKKEY:
            case MARKS_TRASH:
            case TIME_READKEY:
            case TIME_MARKKEY:
                final SelectionBuilder simpleBuilder = buildSimpleSelection(uri);
                result = simpleBuilder.where(selection, selectionArgs).delete(db);
                break;
            // Codes without a case here, such as the bare legends, marks, geo and time URIs,
            // cannot be deleted through this provider.
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers are notified whenever the switch completes, even when result is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (LOGV) Log.v(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mLegendDb.getWritableDatabase();
        // update has no switch of its own. Any URI that buildSimpleSelection accepts can be
        // updated, and any other URI throws before anything is written.
        final SelectionBuilder builder = buildSimpleSelection(uri);
        final int retVal = builder.where(selection, selectionArgs).update(db, values);
        // Observers are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return retVal;
    }

    /**
     * To be utilised for the GEO_READKEY_CONTEXT
     */
    private SelectionBuilder buildGeoContextSelection(String sLatTop, String sLatBottom, String sLngLeft, String sLngRight) {
        SelectionBuilder retVal = new SelectionBuilder();
        // Pre-parse the longitude values, as we'll need them a bunch.
        float lngLeft = Float.parseFloat(sLngLeft);
        // A segment that is not a number makes parseFloat throw NumberFormatException out of
        // query. The latitude strings are not parsed and go to SQL as given.
        float lngRight = Float.parseFloat(sLngRight);
        // The table is set before any filter is added. Latitude is then kept strictly between
        // bottom and top, so points exactly on either edge are excluded.
        retVal = retVal.table("geo");


        // // // HANDLE LATITUDE
        retVal = retVal.where("geo_lat<? AND geo_lat>?", sLatTop, sLatBottom);

        // // // HANDLE LONGITUDE
        // If our window is wrapping the date-line, we check using or.
        if(lngLeft < -180f) {
            // A left edge below -180 means the window crosses the antimeridian westward. For
            // example, left -190 and right -170 keeps -180 up to -170, plus points above
            // -190+360=170 up to 180.
            retVal = retVal.where("(geo_lng>=-180.0 AND geo_lng <?) OR (geo_lng>? AND geo_lng<=180.0 )",
                    sLngRight,
                    Float.toString(lngLeft + 360f));
        } else if(lngRight > 180f) {
            // A right edge above 180 wraps eastward. For example, left 170 and right 190 keeps
            // points above 170 up to 180, plus -180 up to 190-360=-170.
            retVal = retVal.where("(geo_lng<=180.0 AND geo_lng >?) OR (geo_lng<? AND geo_lng>=-180.0 )",
                    sLngLeft,
                    Float.toString(lngRight - 360));
        } else {
            // Inside -180..180 the window is an open range between left and right. If left is
            // below -180 and right above 180 at once, only the first branch applies.
            retVal = retVal.where("geo_lng<? AND geo_lng>?", sLngRight, sLngLeft);
        }

        return retVal;
    }

    private SelectionBuilder buildSimpleSelection(Uri uri) {
        SelectionBuilder retVal = new SelectionBuilder();
        // The URI is matched again here instead of taking a code from the caller, so update, which
        // does no matching itself, still gets a table.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            // Unmatched URIs and the bare geo and time codes have no case here, so they throw.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
            // The bare legends and marks codes select the whole table; only the caller's selection
            // can narrow them.
            case LEGENDS: {
                retVal = retVal.table("legends");
                break;
            }
            case LEGENDS_READKEY: {
                String value = LegendContract.Legends.getReadKey(uri);
                retVal = retVal.table("legends").where("legend_readkey=?", value);
                break;
            }
            case LEGENDS_EDITKEY: {
                String value = LegendContract.Legends.getEditKey(uri);
                retVal = retVal.table("legends").where("legend_editkey=?", value);
                break;
            }
            case MARKS: {
                retVal = retVal.table("marks");
                break;
            }
            case MARKS_KEY: {
                String value = LegendContract.Marks.getKey(uri);
                retVal = retVal.table("marks").where("mark_key=?", value);
                break;
            }
            case MARKS_TRASH: {
                // The '#' in marks/trash/# ensures this segment is digits. It is compared with the
                // trash column.
                String value = LegendContract.Marks.getTrashValue(uri);
                retVal = retVal.table("marks").where("trash=?", value);
                break;
            }
            case MARKS_READKEY: {
                String value = LegendContract.Marks.getReadKey(uri);
                retVal = retVal.table("marks").where("mark_readkey=?", value);
                break;
            }
            case MARKS_READKEY_GEO: {
                String value = LegendContract.Marks.getReadKey(uri);
                // The inner join pairs each mark with its geo rows, so a mark with no geo row is
                // left out. Only rows whose visible value equals 1 are returned.
                retVal = retVal.table("marks INNER JOIN geo ON marks.mark_key=geo.geo_markkey")
                        .where("mark_readkey=? AND visible=?", value, "1");
                break;
            }
            case GEO_ID: {
                String value = LegendContract.Geo.getId(uri);
                // The '#' in geo/id/# ensures the id segment is digits.
                retVal = retVal.table("geo").where("_id=?", value);
                break;
            }
            case GEO_MARKKEY: {
                String value = LegendContract.Geo.getMarkKey(uri);
                retVal = retVal.table("geo").where("geo_markkey=?", value);
                break;
            }
            case GEO_READKEY: {
                String value = LegendContract.Geo.getReadKey(uri);
                retVal = retVal.table("geo").where("geo_readkey=?", value);
                break;
            }
            case GEO_READKEY_CONTEXT: {
                // The segments by position are: 0 geo, 1 readkey, 2 read key, 3 top latitude, 4
                // bottom latitude, 5 left longitude and 6 right longitude. The seven-segment
                // pattern ensures each index exists.
                List<String> pathSeg = uri.getPathSegments();
                String readKey = pathSeg.get(2);
                String sLatTop = pathSeg.get(3);
                String sLatBottom = pathSeg.get(4);
                String sLngLeft = pathSeg.get(5);
                String sLngRight = pathSeg.get(6);

                // retVal is replaced by a new builder that already names the geo table and holds
                // the bounds, and the read-key filter is then added to it.
                retVal = buildGeoContextSelection(sLatTop, sLatBottom, sLngLeft, sLngRight);

                retVal = retVal.where("geo_readkey=?", readKey);
                break;
            }
            case TIME_ID: {
                String value = LegendContract.Time.getId(uri);
                // The '#' in time/id/# ensures the id segment is digits.
                retVal = retVal.table("time").where("_id=?", value);
                break;
            }
            case TIME_MARKKEY: {
                String value = LegendContract.Time.getMarkKey(uri);
                retVal = retVal.table("time").where("time_markkey=?", value);
                break;
            }
            case TIME_READKEY: {
                String value = LegendContract.Time.getReadKey(uri);
                retVal = retVal.table("time").where("time_readkey=?", value);
                break;
            }
        }

        return retVal;
    }

    private SelectionBuilder buildExpandedSelection(Uri uri, int match) {
        final SelectionBuilder retVal = new SelectionBuilder();
        switch (match) {
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }
}
