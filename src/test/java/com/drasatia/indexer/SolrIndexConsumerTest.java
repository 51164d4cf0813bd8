/*
 * Tests the Solr consumer against a recording server: a failed post is retried, the head, tail and
 * reindex slots move only once Solr has accepted the batch, and an interrupt ends the retry loop.
 */
package com.drasatia.indexer;

import static com.drasatia.indexer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.drasatia.indexer.TestSupport.RecordingServer;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import neo.util.stats.HitCollector;
import nu.xom.Document;
import nu.xom.Element;

import org.junit.Test;

/**
 * Posting batches and moving head, tail and reindex slots only after Solr took them.
 */
public class SolrIndexConsumerTest {

    /**
     * Every document shares the id index/5; without XML it carries no content and, in the first
     * test, marks the end of a reindex slot.
     */
    private static IndexDocument document(URI pNext, URI pPrevious, boolean pWithXML) {
        Element add = new Element("add");
        add.appendChild(new Element("doc"));
        return new IndexDocument(URI.create("http://content/index/5"), pNext, pPrevious,
                pWithXML ? new Document(add) : null, new Status(200, "OK"));
    }

    private final HeadTail mHeadTail = new HeadTail();

    private final LinkedBlockingQueue<IndexDocument> mQueue = new LinkedBlockingQueue<IndexDocument>();

    private SolrIndexConsumer consumer(String pIndexURI) throws Exception {
        IndexerConfig config = new IndexerConfig();
        config.setIndexURI(pIndexURI);
        SolrIndexConsumer consumer = new SolrIndexConsumer();
        consumer.setConfig(config);
        consumer.setSolrCollector(new HitCollector("solr"));
        consumer.setConnectionTimeOut(2000);
        consumer.setSocketTimeOut(2000);
        consumer.setQueue(mQueue);
        consumer.setHeadTail(mHeadTail);
        consumer.doStartService();
        return consumer;
    }

    @Test
    public void retriesAFailedPostAndMovesEachSlotAfterSolrTookTheBatch() throws Exception {
        RecordingServer solr = new RecordingServer();
        // The first post is answered with 500, so the head must still be unset after it.
        solr.mFailures = 1;
        SolrIndexConsumer consumer = consumer(solr.uri("/update"));

        URI one = URI.create("http://content/index/1");
        URI two = URI.create("http://content/index/2");
        IndexDocument head = document(two, one, true);
        head.setHead(true);
        IndexDocument tail = document(two, one, true);
        tail.setIsTail(true);
        IndexDocument reindex = document(two, one, true);
        reindex.setReindexId(3);
        // A document with no links and no XML in slot 2, which is preset to two; once it is
        // processed, only slot 3 should be left.
        IndexDocument reindexEnd = document(null, null, false);
        reindexEnd.setReindexId(2);
        mHeadTail.setReindex(2, two);
        mQueue.put(head);
        mQueue.put(tail);
        mQueue.put(reindex);
        mQueue.put(reindexEnd);

        Thread thread = new Thread(consumer);
        thread.start();
        try {
            waitFor("the failed post", () -> solr.mBodies.size() == 1);
            assertNull(mHeadTail.getHead());
            waitFor("the queue to be done", () -> mQueue.isEmpty() && mHeadTail.getReindexMap().size() == 1);
            // The head takes the head document's next link, while the tail and reindex slot 3 take
            // the previous link, one.
            assertEquals(two, mHeadTail.getHead());
            assertEquals(one, mHeadTail.getTail());
            assertEquals(Map.of(3, one), mHeadTail.getReindexMap());
            // Four posts in all, the first of them the failed one.
            assertEquals(4, solr.mBodies.size());
        } finally {
            // Interrupting ends the consumer thread, even when an assertion failed.
            thread.interrupt();
            solr.mServer.stop(0);
        }
    }

    @Test
    public void stopsRetryingOnceInterrupted() throws Exception {
        mQueue.put(document(null, null, true));
        // Nothing listens on a freshly freed port, so every post fails and the consumer keeps
        // retrying until interrupted; it must end within the three-second join.
        Thread thread = new Thread(consumer("http://127.0.0.1:" + TestSupport.freePort() + "/update"));
        thread.start();
        Thread.sleep(300);
        thread.interrupt();
        thread.join(3000);
        assertFalse(thread.isAlive());
    }
}
