/*
 * Describes the legend provider's contract: content URIs, MIME types, column names, projections
 * and sort orders for legends, their marks, and the geo and time rows attached to marks. Each
 * public nested class pairs one CONTENT_URI with URI builders, and with getters that read a key or
 * ID back by a fixed path-segment position. A getter is therefore meaningful only on a URI of the
 * shape its matching builder produces. Column names live in package-private interfaces that the
 * public classes implement, which exposes them as constants such as Marks.MARK_KEY. LegendDatabase
 * builds its schema from these same constants.
 */
package com.taltevik.lv.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class LegendContract {

    private static final Uri BASE_WEB_CONTENT_URI = Uri.parse("http://" + "www.mapnotes.example");

    public static final String CONTENT_AUTHORITY = "com.taltevik.lv.legend";

    public static final String CONTENT_WEB_AUTHORITY = "www.mapnotes.example";

    /**
     * Projection holding only the BaseColumns _ID column, for queries that need row identity and
     * no data.
     */
    public static final String[] BASIC_PROJECTION = new String[] {
            BaseColumns._ID
    };

    /**
     * Every CONTENT_URI below appends a single path to this base: legends, marks, geo or time.
     */
    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private static final String PATH_LEGENDS = "legends";

    private static final String PATH_MARKS = "marks";

    private static final String PATH_GEO = "geo";

    private static final String PATH_TIME = "time";

    private static final String PATH_READKEY = "readkey";

    private static final String PATH_EDITKEY = "editkey";

    private static final String PATH_MARKKEY = "markkey";

    private static final String PATH_TRASH = "trash";

    private static final String PATH_ID = "id";

    private static final String PATH_MAX = "max";

    private static final String PATH_MIN = "min";

    private static final String PATH_LAT = "lat";

    private static final String PATH_LNG = "lng";

    private static final String PATH_STAR = "star";

    /**
     * Bookkeeping columns shared by several tables. LegendDatabase adds only the ones each table
     * needs: FEATURED only on legends, TRASH only on marks, and VISIBLE only on geo and time.
     */
    interface SyncColumns {

        /**
         * representing the number of times displayed *
         */
        String VIEW_COUNT = "view_count";

        /**
         * feature for the Featured *
         */
        String FEATURED = "featured";

        /**
         * last updated *
         */
        String UPDATED = "updated";

        /**
         * last viewed *
         */
        String VIEWED = "viewed";

        /**
         * last edited *
         */
        String EDITED = "edited";

        /**
         * mark as highlight for the User
         */
        String STAR = "star";

        /**
         * visible on the map
         */
        String VISIBLE = "visible";

        /**
         * delete *
         */
        String TRASH = "trash";

    }


    /**
     * Legend columns. In LegendDatabase the title and read key are NOT NULL and the read key is
     * unique, and the marks, geo and time tables reference legends through the read key rather
     * than _ID.
     */
    interface LegendsColumns {

        /**
         * read key for the legend *
         */
        String LEGEND_READKEY = "legend_readkey";

        /**
         * title of the legend *
         */
        String LEGEND_TITLE = "legend_title";

        /**
         * option key to update the legend *
         */
        String LEGEND_EDITKEY = "legend_editkey";

        // optional columns

        /**
         * path of the icon of the legend *
         */
        String LEGEND_ICON_PATH = "legend_icon_path";

        /**
         * image of the icon of the legend *
         */
        String LEGEND_ICON = "legend_icon";

        /**
         * tag line of the legend *
         */
        String LEGEND_TAGLINE = "legend_tagline";

        /**
         * description of the legend *
         */
        String LEGEND_DESC = "legend_desc";

    }

    /**
     * Contract for legend rows: the legends path plus builders that place one key under a readkey
     * or editkey segment.
     */
    public static class Legends implements LegendsColumns, SyncColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_LEGENDS).build();

        /**
         * Under the Android MIME convention, the dir type labels a result of many rows and the
         * item type a single row. The same pairing repeats in each class below.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.taltevik.legend";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.taltevik.legend";

        /**
         * ORDER BY text that sorts legends by title in ascending order.
         */
        public static final String DEFAULT_SORT = LegendsColumns.LEGEND_TITLE + " ASC";

        public static final String[] VIEWCOUNT_PROJECTION = new String[] {
                SyncColumns.VIEW_COUNT
        };

        /**
         * Produces legends/readkey/<readkey>. appendPath encodes the key as one segment, so a key
         * containing a slash still stays a single segment.
         */
        public static Uri buildUriWithReadKey(String readkey) {
            return CONTENT_URI.buildUpon().appendPath(PATH_READKEY).appendPath(readkey).build();
        }

        public static Uri buildUriWithEditKey(String editkey) {
            return CONTENT_URI.buildUpon().appendPath(PATH_EDITKEY).appendPath(editkey).build();
        }

        /**
         * Index 0 is legends, 1 the readkey marker and 2 the key. The marker is not checked, so
         * passing an editkey URI here returns the edit key.
         */
        public static String getReadKey(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        /**
         * Uses the same index as getReadKey, because both URI shapes put the key third.
         */
        public static String getEditKey(Uri uri) {
            return uri.getPathSegments().get(2);
        }

    }

    /**
     * Mark columns. MARK_READKEY names the legend a mark belongs to, while MARK_KEY is the mark's
     * own unique key, which geo and time rows reference.
     */
    interface MarksColumns {

        /**
         * read key of legend *
         */
        String MARK_READKEY = "mark_readkey";

        /**
         * Key of the mark *
         */
        String MARK_KEY = "mark_key";

        /**
         * name of the mark *
         */
        String MARK_NAME = "mark_name";


        // optional columns

        /**
         * path of the icon of the mark *
         */
        String MARK_ICON_PATH = "mark_icon_path";

        /**
         * text wrote in the mark *
         */
        String MARK_TEXT = "mark_text";

        /**
         * image of the icon of the mark *
         */
        String MARK_ICON = "mark_icon";

        /**
         * toggle display of the mark *
         */
        String MARK_VISIBLE = "mark_visible";

    }

    public static class Marks implements MarksColumns, SyncColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_MARKS).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.taltevik.mark";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.taltevik.mark";

        /**
         * Sorts marks by the MARK_KEY text, not by MARK_NAME.
         */
        public static final String DEFAULT_SORT = MarksColumns.MARK_KEY + " ASC";

        /**
         * Yields marks._id. In the MARKS_JOIN_GEO join both tables have an _id column, so an
         * unqualified _id would be ambiguous to SQLite.
         */
        public static final String QUALIFIED_ID = LegendDatabase.Tables.MARKS + "." + BaseColumns._ID;

        public static final String[] READKEY_PROJECTION = new String[]{
                LegendContract.Marks.MARK_READKEY,
        };

        /**
         * The columns that identify a mark and its legend, leaving out the text, icon and sync
         * data.
         */
        public static final String[] ESSENTIAL_PROJECTION = new String[] {
                LegendContract.Marks._ID,
                LegendContract.Marks.MARK_NAME,
                LegendContract.Marks.MARK_KEY,
                LegendContract.Marks.MARK_READKEY,
        };

        public static final String[] STAR_PROJECTION = new String[]{
                LegendContract.SyncColumns.STAR,
        };

        /**
         * Appends the key directly under marks, giving marks/<key>, which getKey reads back at
         * index 1.
         */
        public static Uri buildUriWithKey(String key) {
            return CONTENT_URI.buildUpon().appendPath(key).build();
        }

        public static Uri buildUriWithReadKey(String readkey) {
            return CONTENT_URI.buildUpon().appendPath(PATH_READKEY).appendPath(readkey).build();
        }

        /**
         * Gives marks/readkey/<readkey>/geo. getReadKey still finds the key at index 2, and the
         * trailing geo segment is what separates this shape from buildUriWithReadKey.
         */
        public static Uri buildUriWithReadKeyAndGeo(String readkey) {
            return CONTENT_URI.buildUpon().appendPath(PATH_READKEY).appendPath(readkey).appendPath(PATH_GEO).build();
        }

        /**
         * Encodes the flag as "1" or "0" to match the integer TRASH column. getTrashValue returns
         * that string, for example "1" for marks/trash/1.
         */
        public static Uri buildUriWithTrash(boolean trash) {
            return CONTENT_URI.buildUpon().appendPath(PATH_TRASH).appendPath(trash ? "1" : "0").build();
        }

        public static String getKey(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getReadKey(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getTrashValue(Uri uri) {
            return uri.getPathSegments().get(2);
        }

    }

    interface GeoColumns {

        /**
         * read key of legend *
         */
        String GEO_READKEY = "geo_readkey";

        /**
         * Mark key of legend *
         */
        String GEO_MARKKEY = "geo_markkey";

        /**
         * coordinate on latitude of the geo *
         */
        String GEO_LAT = "geo_lat";

        /**
         * coordinate on longitude of the geo *
         */
        String GEO_LNG = "geo_lng";


        // aliases used in aggregate queries

        String GEO_MAX_LAT = "geo_max_lat";

        String GEO_MAX_LNG = "geo_max_lng";

        String GEO_MIN_LAT = "geo_min_lat";

        String GEO_MIN_LNG = "geo_min_lng";

    }

    /**
     * Contract for geo rows, each holding one latitude and longitude tied to a mark key and a
     * legend read key.
     */
    public static class Geo implements GeoColumns, SyncColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_GEO).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.taltevik.geo";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.taltevik.geo";

        public static final String[] LAT_LNG_PROJECTION = new String[] {
                LegendContract.Geo.GEO_LAT,
                LegendContract.Geo.GEO_LNG,
        };

        /**
         * Aggregate projection that yields one row with the bounding box of the selected points
         * under the four aliases. For the points (10, 20) and (12, 18) it gives max lat 12, max
         * lng 20, min lat 10 and min lng 18. Over zero rows, each value is NULL.
         */
        public static final String[] LAT_LNG_MAX_MIN_PROJECTION = new String[]{
                "MAX(" + LegendContract.Geo.GEO_LAT + ") AS " + LegendContract.Geo.GEO_MAX_LAT,
                "MAX(" + LegendContract.Geo.GEO_LNG + ") AS " + LegendContract.Geo.GEO_MAX_LNG,
                "MIN(" + LegendContract.Geo.GEO_LAT + ") AS " + LegendContract.Geo.GEO_MIN_LAT,
                "MIN(" + LegendContract.Geo.GEO_LNG + ") AS " + LegendContract.Geo.GEO_MIN_LNG,
        };

        /**
         * Gives geo/readkey/<readkey>/<latTop>/<latBottom>/<lngLeft>/<lngRight>, so the four
         * bounds sit at segments 3 to 6 in that order. Float.toString turns 47.5f into "47.5".
         */
        public static Uri buildUriWithReadKeyAndGeo(String readkey, float latTop, float latBottom, float lngLeft, float lngRight) {
            return CONTENT_URI.buildUpon().appendPath(PATH_READKEY).appendPath(readkey)
                    .appendPath(Float.toString(latTop)).appendPath(Float.toString(latBottom))
                    .appendPath(Float.toString(lngLeft)).appendPath(Float.toString(lngRight)).build();
        }

        public static Uri buildUriWithMarkKey(String markKey) {
            return CONTENT_URI.buildUpon().appendPath(PATH_MARKKEY).appendPath(markKey).build();
        }

        public static Uri buildUriWithReadKey(String readKey) {
            return CONTENT_URI.buildUpon().appendPath(PATH_READKEY).appendPath(readKey).build();
        }

        /**
         * Gives geo/id/<id>. getId, getReadKey and getMarkKey all read index 2, so each one is
         * correct only on the shape built by its own builder.
         */
        public static Uri buildUriWithId(long id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(Long.toString(id)).build();
        }

        public static String getId(Uri uri) {return uri.getPathSegments().get(2); }

        public static String getReadKey(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getMarkKey(Uri uri) {return uri.getPathSegments().get(2); }

    }

    interface TimeColumns {

        /**
         * read key of legend *
         */
        String TIME_READKEY = "time_readkey";

        /**
         * Mark key of legend *
         */
        String TIME_MARKKEY = "time_markkey";

        /**
         * start date of the time *
         */
        String TIME_START = "time_start";

        /**
         * end date of the time *
         */
        String TIME_END = "time_end";

    }

    /**
     * Contract for time rows, each holding an integer start and end tied to a mark and a legend by
     * key, with the same builder and getter layout as Geo.
     */
    public static class Time implements TimeColumns, SyncColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TIME).build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.taltevik.time";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.taltevik.time";

        public static final String[] START_END_PROJECTION = new String[] {
                LegendContract.Time.TIME_START,
                LegendContract.Time.TIME_END,
        };

        public static Uri buildUriWithMarkKey(String markKey) {
            return CONTENT_URI.buildUpon().appendPath(PATH_MARKKEY).appendPath(markKey).build();
        }

        public static Uri buildUriWithReadKey(String readKey) {
            return CONTENT_URI.buildUpon().appendPath(PATH_READKEY).appendPath(readKey).build();
        }

        public static Uri buildUriWithId(long id) {
            return CONTENT_URI.buildUpon().appendPath(PATH_ID).appendPath(Long.toString(id)).build();
        }

        /**
         * As in Geo, all three getters read index 2 and do not check the marker segment before it.
         */
        public static String getId(Uri uri) {return uri.getPathSegments().get(2); }

        public static String getReadKey(Uri uri) {
            return uri.getPathSegments().get(2);
        }

        public static String getMarkKey(Uri uri) {return uri.getPathSegments().get(2); }

    }

}
