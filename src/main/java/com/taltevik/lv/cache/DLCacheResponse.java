package com.taltevik.lv.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheResponse;
import java.util.List;
import java.util.Map;

/**
 * A cached response: the headers of the connection and the bytes that its DLCacheRequest
 * collected, or those of a DLCacheEntry read back from cache.db.
 */
public class DLCacheResponse extends CacheResponse {
    private final Map<String, List<String>> mHeaders;
    private final ByteArrayOutputStream mBodyStream;
    private final byte[] mBody;

    /** The body is read from the stream when it is asked for, once the connection has filled it. */
    public DLCacheResponse(Map<String, List<String>> headers, OutputStream body) {
        mHeaders = headers;
        mBodyStream = (ByteArrayOutputStream) body;
        mBody = null;
    }

    public DLCacheResponse(DLCacheEntry entry) {
        mHeaders = entry.headers;
        mBodyStream = null;
        mBody = entry.body;
    }

    private byte[] bodyBytes() {
        return mBodyStream != null ? mBodyStream.toByteArray() : mBody;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    @Override
    public InputStream getBody() {
        return new ByteArrayInputStream(bodyBytes());
    }

    public DLCacheEntry getDLCacheEntry() {
        return new DLCacheEntry(mHeaders, bodyBytes());
    }
}
