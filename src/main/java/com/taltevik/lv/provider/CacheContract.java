/*
 * Defines the content URI and MIME types for a cache of URL-keyed entries, with a helper that
 * builds an entry URI from a numeric ID and one that reads the ID back out of it.
 */
package com.taltevik.lv.provider;

import android.net.Uri;

public class CacheContract {

    public static final String CONTENT_AUTHORITY = "com.taltevik.lv.cache";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    interface EntriesColumns {
        String ENTRY_URL = "entry_url";
        String ENTRY_CREATE_DATE = "entry_create_date";
        String ENTRY_UPDATE_DATE = "entry_update_date";
        String ENTRY_LAST_USED_DATE = "entry_last_used_date";
        String ENTRY_LAST_MODIFIED_DATE = "entry_last_modified_date";
        String ENTRY_CONTENT = "entry_content";
    }

    public static class CacheEntries implements EntriesColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("entries").build();

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.taltevik.cache";

        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.taltevik.cache";

        public static Uri buildCacheUriWithID(long cacheID) {
            return CONTENT_URI.buildUpon().appendPath(Long.toString(cacheID)).build();
        }

        /**
         * Reads path segment 1, so it expects the entries/<id> shape: buildCacheUriWithID(42)
         * gives the segments entries and 42, and this returns "42". A bare entries URI has no
         * segment 1, and get throws.
         */
        public static String getID(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }
}
