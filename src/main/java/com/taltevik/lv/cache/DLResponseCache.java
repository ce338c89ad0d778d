package com.taltevik.lv.cache;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.taltevik.lv.provider.CacheContract;
import com.taltevik.lv.util.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Manages an implement for L1 Cache using {@link ResponseCache} for quick access to
 *  prior requests made. Pending entries are kept in memory and persisted to the
 *  cache content provider on the next {@link #get(java.net.URI, String, java.util.Map)}
 *  or {@link #put(java.net.URI, java.net.URLConnection)} call.
 * */
public class DLResponseCache extends ResponseCache {
    private static final String TAG = "DLResponseCache";

    /**
     * Static, so pending entries are shared by every instance in the process, and concurrent, as
     * connections on several threads use it and entries are removed while its keys are iterated.
     */
    private static final Map<URI, DLCacheResponse> mCache = new ConcurrentHashMap<URI, DLCacheResponse>();
    private Context mContext;

    public DLResponseCache(Context context) {
        mContext = context;
    }

    /**
     * Looks in memory first, then in the cache provider by the URI's ASCII form, using only the
     * first matching row.
     */
    @Override
    public CacheResponse get(URI uri, String requestMethod,
                             Map<String, List<String>> requestHeaders) throws IOException {
        DLCacheResponse resp = mCache.get(uri);
        if (resp == null) {
            Cursor cursor = mContext.getContentResolver().query(CacheContract.CacheEntries.CONTENT_URI,
                    new String[]{"entry_content"}, "entry_url=?",
                    new String[]{uri.toASCIIString()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                try {
                    cursor.moveToFirst();
                    byte[] content = cursor.getBlob(0);
                    ByteArrayInputStream bis = new ByteArrayInputStream(content);
                    ObjectInput oInput = new ObjectInputStream(bis);
                    // The stored blob is a Java-serialized DLCacheEntry, written by
                    // persistExistingCacheEntries. A class mismatch only prints a trace and leaves
                    // the result null.
                    DLCacheEntry cEntry = (DLCacheEntry) oInput.readObject();
                    resp = new DLCacheResponse(cEntry);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
            // Closed only on this path. An IOException thrown above propagates before reaching
            // this line.
            if (cursor != null) cursor.close();
        }
        if (resp != null) Log.d(TAG, "header: "+resp.getHeaders().toString());

        // When reusing existing cache, persist to DB the other cached entries if any, until new caching is called
        persistExistingCacheEntries();
        return resp;
    }

    /** Persists pending entries, then keeps a new {@link DLCacheResponse} in memory,
     *  keyed by the connection's URL, whose body is filled through the returned request.
     *
     * @param uri replaced by the URI of {@link java.net.URLConnection#getURL()} when that converts
     * @param connection the given {@link java.net.URLConnection}
     * @return the prepared {@link DLCacheRequest} object to hold onto this put request
     * @throws IOException
     */
    @Override
    public CacheRequest put(URI uri, URLConnection connection) throws IOException {
        // Flushes earlier entries first, so memory holds at most the entry created by this call.
        persistExistingCacheEntries();
        CacheRequest req = new DLCacheRequest();
        // The response is built from the request's body, so it is persisted as a DLCacheEntry on a
        // later get or put.
        DLCacheResponse resp = new DLCacheResponse(connection.getHeaderFields(), req.getBody());

        try {
            // Keys by the connection's URL. If that URL does not convert, the passed uri is kept.
            uri = connection.getURL().toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        mCache.put(uri, resp);
        return req;
    }

    private void persistExistingCacheEntries() {
        if (!mCache.isEmpty()) {
            for (URI uri : mCache.keySet()) {
                // Each entry is removed from memory before it is written, so a failed write is not
                // tried again.
                DLCacheResponse resp = mCache.remove(uri);
                // Another thread persisting at the same time may have taken it already.
                if (resp == null) continue;
                DLCacheEntry entry = resp.getDLCacheEntry();
                try {
                    ByteArrayOutputStream bStream = new ByteArrayOutputStream();
                    ObjectOutputStream oStream = new ObjectOutputStream(bStream);
                    oStream.writeObject(entry);
                    byte[] objBlob = bStream.toByteArray();

                    ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            CacheContract.CacheEntries.CONTENT_URI);

                    // A new row is inserted with the create, update, last-used and last-modified
                    // dates all equal. Each entry goes in its own one-operation batch.
                    long timeStamp = System.currentTimeMillis();

                    builder.withValue("entry_url", uri.toASCIIString());
                    builder.withValue("entry_create_date", timeStamp);
                    builder.withValue("entry_update_date", timeStamp);
                    builder.withValue("entry_last_used_date", timeStamp);
                    builder.withValue("entry_last_modified_date", timeStamp);
                    builder.withValue("entry_content", objBlob);

                    batch.add(builder.build());
                    mContext.getContentResolver().applyBatch("com.taltevik.lv.cache", batch);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
