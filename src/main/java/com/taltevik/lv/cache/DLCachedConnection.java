/*
 * An HttpURLConnection whose connect only flags the connection as connected without any network
 * access, which reports no proxy, and whose disconnect clears the process-wide default
 * ResponseCache.
 */
package com.taltevik.lv.cache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URL;

/** wrapper for connection */
public class DLCachedConnection extends HttpURLConnection {

    protected DLCachedConnection(URL url) {
        super(url);
    }

    @Override
    public void disconnect() {
        ResponseCache.setDefault(null);
    }

    @Override
    public boolean usingProxy() {
        return false;
    }

    @Override
    public void connect() throws IOException {
        connected = true;
    }
}
