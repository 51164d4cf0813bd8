/*
 * Fetches one index document per call by sending an HTTP GET to the given URI, with a count
 * parameter set to the injected batch size, and turns the response into an IndexDocument through
 * IndexDocumentFactory. startService checks that the client and batch size are set, stopService
 * drops the client, and get refuses to run unless the service is running.
 */
package com.drasatia.indexer;

import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import neo.nursery.AbstractNurseryService;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * An implementation that queries the WebService using HTTP GET and a
 * {@link CloseableHttpClient}.
 */
public class HttpClientIndexDocumentFetcher extends AbstractNurseryService implements IndexDocumentFetcher {
    @Inject
    private CloseableHttpClient mHttpClient;

    @Inject
    private int mBatchSize;

    @Override
    protected void startService() throws Exception {
        validateIsTrue(mBatchSize > 0, "batchSize must be larger than 0");
        validateNotNull(mHttpClient, "HttpClient may not be null");
    }

    @Override
    protected void stopService() throws Exception {
        mHttpClient = null;
    }

    @Override
    public IndexDocument get(URI pURI) throws IOException {
        assertServiceRunning();
        HttpGet getMethod;
        try {
            getMethod = new HttpGet(new URIBuilder(pURI).addParameter("count", String.valueOf(mBatchSize)).build()
                .toString());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        return IndexDocumentFactory.createIndexDocumentFromHttpMethod(pURI, mHttpClient.execute(getMethod));
    }
}
