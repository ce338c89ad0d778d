/*
 * Matches content URIs against two patterns and serves one SQLite table of CacheDatabase, which
 * onCreate opens and which query and insert share. A query may narrow to one row by the URI's
 * numeric id, on top of the caller's selection. Inserts go only to the collection URI. Update and
 * delete throw for every URI, so rows can be added and read here but not changed or removed.
 */
package com.taltevik.lv.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.taltevik.lv.util.SelectionBuilder;

/**
 * Serves the cached responses of cache.db: the entries, and one entry by id.
 */
public class CacheProvider extends ContentProvider {
    private CacheDatabase mCacheDb;

    private static final int ENTRIES = 100;
    private static final int ENTRIES_ID = 101;

    private static final UriMatcher sUriMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(CacheContract.CONTENT_AUTHORITY, "entries", ENTRIES);
        // The # wildcard matches only a numeric segment: entries/42 gives ENTRIES_ID, while
        // entries/abc gives NO_MATCH and the caller gets the exception.
        matcher.addURI(CacheContract.CONTENT_AUTHORITY, "entries/#", ENTRIES_ID);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        mCacheDb = new CacheDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ENTRIES:
                return CacheContract.CacheEntries.CONTENT_TYPE;
            case ENTRIES_ID:
                return CacheContract.CacheEntries.CONTENT_ITEM_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final SelectionBuilder builder = new SelectionBuilder().table(CacheDatabase.Tables.ENTRIES);
        switch (sUriMatcher.match(uri)) {
            case ENTRIES:
                break;
            case ENTRIES_ID:
                // The id clause goes in before the caller's, so its argument comes first in the
                // bound list: entries/7 with selection x=? and args {a} becomes (_id=?) AND (x=?)
                // with {7, a}.
                builder.where("_id=?", CacheContract.CacheEntries.getID(uri));
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        Cursor ret = builder.where(selection, selectionArgs).query(mCacheDb.getReadableDatabase(), projection, sortOrder);
        // The cursor is registered on the requested URI, so notifyChange calls on it, such as the
        // one insert makes, reach its observers.
        ret.setNotificationUri(getContext().getContentResolver(), uri);
        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) != ENTRIES) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // insertOrThrow raises an SQLException instead of returning -1, so a failed insert neither
        // notifies nor builds a URI.
        long id = mCacheDb.getWritableDatabase().insertOrThrow(CacheDatabase.Tables.ENTRIES, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return CacheContract.CacheEntries.buildCacheUriWithID(id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }
}
