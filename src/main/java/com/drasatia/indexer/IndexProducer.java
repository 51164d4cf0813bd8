package com.drasatia.indexer;

import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.common.util.thread.StopException;
import com.drasatia.indexer.filter.RemovalFilter;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import neo.util.stats.HitCollector;

import org.apache.http.HttpStatus;

/**
 * Produces IndexDocuments including the content metadata by fetching from an
 * Drasatia Content Engine WebService. The implementation does so by performing
 * the following operations on a {@link URI} retrieved from some other source:
 *
 * <ol>
 * <li>Invokes the {@link URI} using HTTP
 * <li>Handles the HTTP response
 * <li>Populates the mapped fields from the ID, next and previous Link relations
 * from the HTTP headers
 * <li>Populates the content metadata from the HTTP response body
 * <li>Filters the metadata against some {@link RemovalFilter}s
 * </ol>
 */
public class IndexProducer extends SafeRunnable {

    private BlockingQueue<IndexDocument> mQueue;

    private final List<RemovalFilter> mRemovalFilters;

    private URI mUri;

    @Inject
    private IndexerConfig mConfig;

    @Inject
    private HitCollector mWebserviceCollector;

    @Inject
    private HitCollector mFilterCollector;

    @Inject
    private StatisticsService mStatisticsService;

    @Inject
    private IndexDocumentFetcher mIndexDocumentFetcher;
    
    @Inject
    private Direction mDirection;

    public IndexProducer() {
        mRemovalFilters = new ArrayList<RemovalFilter>();
    }

    // copies the shared collaborators of another producer, with its own start URI and direction
    IndexProducer(IndexProducer pIndexProducer, URI pUri, Direction pDirection) {
        this.mQueue = pIndexProducer.mQueue;
        // The filter list itself is shared, so filters added later reach both producers.
        this.mRemovalFilters = pIndexProducer.mRemovalFilters;
        this.mConfig = pIndexProducer.mConfig;
        this.mWebserviceCollector = pIndexProducer.mWebserviceCollector;
        this.mFilterCollector = pIndexProducer.mFilterCollector;
        this.mStatisticsService = pIndexProducer.mStatisticsService;
        this.mIndexDocumentFetcher = pIndexProducer.mIndexDocumentFetcher;
        this.mDirection = pDirection;
        this.mUri = pUri;
    }

    /**
     * Follows links in mDirection until paused or no link remains, returning how many non-204
     * documents were fetched.
     */
    private long processURI(URI pURI) throws IOException {
        long numberOfIndexedDocuments = 0;

        // Pause and interruption are checked only between fetches, so a fetched document is handled
        // before stopping.
        while (!Indexer.isPaused() && pURI != null && !Thread.currentThread().isInterrupted()) {
            IndexDocument document = fetchDocument(pURI);
            if (mLogger.isDebugEnabled()) {
                mLogger.debug(String.format("%s Warmup--> Doc ID: %s, Next: %s, Prev: %s",
                        (Direction.next.equals(mDirection) ? "NEXT" : "PREV"), document.getId(), document.next(),
                        document.previous()));
            }

            // Status 400 and above throws here, ending the walk before the position advances.
            putDocumentInQueue(document);

            pURI = getNextOrPrevious(document);

            // A 204 carries no content and is not counted; other statuses below 400 are.
            if (document.getStatus().getCode() != HttpStatus.SC_NO_CONTENT) {
                numberOfIndexedDocuments++;
            }
        }

        return numberOfIndexedDocuments;
    }

    private URI getNextOrPrevious(IndexDocument pDocument) {
        return Direction.next.equals(mDirection) ? pDocument.next() : pDocument.previous();
    }

    /**
     * Called when the web service reports that there is no more content.
     * Does nothing by default; subclasses may override it.
     *
     * @param pDocument the document returned without content.
     * @param pQueue the queue to put the document on.
     * @throws InterruptedException if the thread is interrupted.
     */
    protected void noMoreContentToIndex(IndexDocument pDocument, BlockingQueue<IndexDocument> pQueue)
            throws InterruptedException {
        // To be overridden by subclasses.
    }

    /**
     * 200 documents are filtered and queued, 204 goes to noMoreContentToIndex, 400 and above
     * throws; other statuses are only skipped.
     */
    void putDocumentInQueue(IndexDocument pDocument) throws IOException {
        if (pDocument.getStatus().getCode() == HttpStatus.SC_OK) {
            try {
                filterDocument(pDocument);
                addToQueue(mQueue, pDocument);
            } catch (InterruptedException e) {
                // Keep the interrupt status so the running thread can stop.
                Thread.currentThread().interrupt();

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Unable to put document on the queue", e);
                }
                // The document was not queued, so the position stays on it.
                return;
            }
        } else if (pDocument.getStatus().getCode() == HttpStatus.SC_NO_CONTENT) {
            try {
                noMoreContentToIndex(pDocument, mQueue);
            } catch (InterruptedException e) {
                // Keep the interrupt status so the running thread can stop.
                Thread.currentThread().interrupt();

                if (mLogger.isDebugEnabled()) {
                    mLogger.debug("Unable to put document on the queue", e);
                }
                // The document was not queued, so the position stays on it.
                return;
            }
        } else if (pDocument.getStatus().getCode() >= HttpStatus.SC_BAD_REQUEST) {
            throw new IOException("Fetching document failed with " + pDocument.getStatus().getCode() + " "
                    + pDocument.getStatus().getText());
        }

        // Stores the position so the next run resumes here; with no further link mUri keeps its
        // value, so the next run fetches the same document again.
        URI nextOrPrevious = getNextOrPrevious(pDocument);
        if (nextOrPrevious != null) {
            mUri = nextOrPrevious;
        }
    }

    /**
     * To be overridden in case the document must be put on some other queue.
     * @throws InterruptedException is thrown if the document is unable to be put on the queue.
     */
    protected void addToQueue(BlockingQueue<IndexDocument> pQueue, IndexDocument pDocument) throws InterruptedException {
        // Flags are set before put, which blocks while the queue is full.
        pDocument.setHead(Direction.next.equals(mDirection));
        pDocument.setIsTail(Direction.previous.equals(mDirection));
        pQueue.put(pDocument);
    }

    /**
     * Filter the document using all available RemovalFilters.
     */
    private void filterDocument(IndexDocument pIndexDocument) {
        long start = System.currentTimeMillis();
        if (pIndexDocument != null) {
            int filtered = 0;
            // Filters run in the order added; any removal counts as a miss, otherwise a hit, timed
            // in milliseconds.
            for (RemovalFilter filter : mRemovalFilters) {
                filtered += filter.filter(pIndexDocument.getXML());
            }

            if (filtered > 0) {
                mFilterCollector.miss(System.currentTimeMillis() - start);
            } else {
                mFilterCollector.hit(System.currentTimeMillis() - start);
            }
        }
    }

    /**
     * Wraps fetch failures with the URI; HTTP error statuses return normally and are judged by the
     * caller.
     */
    IndexDocument fetchDocument(URI pURI) throws IOException {
        final long start = System.currentTimeMillis();
        IndexDocument indexDocument;
        try {
            indexDocument = mIndexDocumentFetcher.get(pURI);
        } catch (IOException e) {
            throw new IOException("Unable to get content from the URI '" + pURI + "' to index", e);
        }
        Status status = indexDocument.getStatus();
        final int statusCode = status.getCode();
        // Both 200 and 204 count as hits; other statuses are misses and are logged.
        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT) {
            mWebserviceCollector.hit(System.currentTimeMillis() - start);
        } else {
            mWebserviceCollector.miss(System.currentTimeMillis() - start);
            mLogger.info("Unable to retrieve index document from " + pURI + ": " + status);
        }

        // Only server errors are kept as error documents for the statistics service.
        if (statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            mStatisticsService.addErrorDocument(new ErrorDocument(pURI, status));
        }
        return indexDocument;
    }

    @Override
    protected void safeRun() throws StopException {
        try {
            Indexer.waitForUnpause();
            mLogger.info("Indexing using uri: " + mUri + " and direction:" + mDirection);
            // A null mUri starts from the end chosen by getIndexOrLast.
            long numberOfIndexedDocuments = processURI(getIndexOrLast(mUri));

            if (mLogger.isDebugEnabled()) {
                mLogger.debug(String.format(
                        "Finished indexing documents. Indexed %s documents",
                        numberOfIndexedDocuments));
            }
            mLogger.info("No more objects to index. Backing off for a while");
        } catch (IOException e) {
            mLogger.error("Failed to produce index document", e);
        }
    }
    
    private URI getIndexOrLast(URI pIdentifier) {
        return pIdentifier == null ? URI.create(mConfig.getBaseQueryURI()
                + (Direction.next.equals(mDirection) ? "LAST" : "FIRST")) : pIdentifier;
    }

    public void addRemovalFilter(String pName, RemovalFilter pRemovalFilter) {
        mRemovalFilters.add(pRemovalFilter);
    }

    void setUri(URI pUri) {
        this.mUri = pUri;
    }

    void setWebserviceCollector(HitCollector pWebserviceCollector) {
        this.mWebserviceCollector = pWebserviceCollector;
    }

    void setFilterCollector(HitCollector pFilterCollector) {
        this.mFilterCollector = pFilterCollector;
    }

    void setQueue(BlockingQueue<IndexDocument> pQueue) {
        this.mQueue = pQueue;
    }

    void setConfig(IndexerConfig pConfig) {
        this.mConfig = pConfig;
    }

    void setStatisticsService(StatisticsService pStatisticsService) {
        this.mStatisticsService = pStatisticsService;
    }

    void setIndexDocumentFetcher(IndexDocumentFetcher pIndexDocumentFetcher) {
        this.mIndexDocumentFetcher = pIndexDocumentFetcher;
    }
}
