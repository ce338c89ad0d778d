package com.taltevik.lv;

import android.content.ContentResolver;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Helper class for executing remote HTTP requests using an {@link HttpClient}
 * and passing the results to a {@link CSPHandler}.
 */
public class RemoteExecutor {
    private final HttpClient mHttpClient;
    private final ContentResolver mResolver;

    public RemoteExecutor(HttpClient httpClient, ContentResolver resolver) {
        mHttpClient = httpClient;
        mResolver = resolver;
    }

    public void executeGet(String url, CSPHandler handler) throws CSPHandler.HandlerException, IOException {
        HttpUriRequest request = new HttpGet(url);
        execute(request, handler);
    }

    /**
     * Execute the given {@link HttpUriRequest}, passing the response body as an
     * {@link InputStream} to the given {@link CSPHandler}.
     */
    public void execute(HttpUriRequest request, CSPHandler handler)
            throws CSPHandler.HandlerException, IOException {
        HttpResponse resp = mHttpClient.execute(request);
        final int status = resp.getStatusLine().getStatusCode();
        // Only 200 counts as success. Any other code, other 2xx included, throws before the body
        // is read, with the numeric status set on the exception.
        if (status != HttpStatus.SC_OK) {
            throw new CSPHandler.HandlerException("Unexpected server response " +
                    resp.getStatusLine() + " for " + request.getRequestLine()).setStatusCode(status);
        }

        // The handler gets the open body stream plus the resolver to apply its results through;
        // this method does not close the stream.
        InputStream input = resp.getEntity().getContent();
        handler.decodeAndApply(input, mResolver);
    }
}
