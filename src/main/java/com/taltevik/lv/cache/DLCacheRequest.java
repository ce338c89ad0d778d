package com.taltevik.lv.cache;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.CacheRequest;

/** Collects the bytes of a response body as the connection reads them. */
public class DLCacheRequest extends CacheRequest {
    private final ByteArrayOutputStream mBody = new ByteArrayOutputStream();

    @Override
    public OutputStream getBody() {
        return mBody;
    }

    /** The connection gave up on the response; what was collected is dropped. */
    @Override
    public void abort() {
        mBody.reset();
    }
}
