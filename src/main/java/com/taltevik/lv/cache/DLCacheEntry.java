package com.taltevik.lv.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The headers and body of a cached response, in the form kept in cache.db. */
public class DLCacheEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    // The status line is kept under the null key, as HttpURLConnection gives it.
    final HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
    final byte[] body;

    DLCacheEntry(Map<String, List<String>> headers, byte[] body) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            this.headers.put(header.getKey(), new ArrayList<String>(header.getValue()));
        }
        this.body = body;
    }
}
