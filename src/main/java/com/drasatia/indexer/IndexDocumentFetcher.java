/*
 * Contract for fetching the index document found at a URI.
 */
package com.drasatia.indexer;

import java.io.IOException;
import java.net.URI;

public interface IndexDocumentFetcher {
    IndexDocument get(URI pURI) throws IOException;
}
