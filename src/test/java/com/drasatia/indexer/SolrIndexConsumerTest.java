package com.drasatia.indexer;

import static com.drasatia.indexer.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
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

    private static IndexDocument document(URI pNext, URI pPrevious, boolean pWithXML) {
        Element add = new Element("add");
        add.appendChild(new Element("doc"));
        return new IndexDocument(URI.create("http://content/index/5"), pNext, pPrevious,
                pWithXML ? new Document(add) : null, new Status(200, "OK"));
    }

    @Test
    public void retriesAFailedPostAndMovesEachSlotAfterSolrTookTheBatch() throws Exception {
        RecordingServer solr = new RecordingServer();
        solr.mFailures = 1;
        IndexerConfig config = new IndexerConfig();
        config.setIndexURI(solr.uri("/update"));
        HeadTail headTail = new HeadTail();
        LinkedBlockingQueue<IndexDocument> queue = new LinkedBlockingQueue<IndexDocument>();
        SolrIndexConsumer consumer = new SolrIndexConsumer();
        consumer.setConfig(config);
        consumer.setSolrCollector(new HitCollector("solr"));
        consumer.setConnectionTimeOut(2000);
        consumer.setSocketTimeOut(2000);
        consumer.setQueue(queue);
        consumer.setHeadTail(headTail);
        consumer.doStartService();

        URI one = URI.create("http://content/index/1");
        URI two = URI.create("http://content/index/2");
        IndexDocument head = document(two, one, true);
        head.setHead(true);
        IndexDocument tail = document(two, one, true);
        tail.setIsTail(true);
        IndexDocument reindex = document(two, one, true);
        reindex.setReindexId(3);
        IndexDocument reindexEnd = document(null, null, false);
        reindexEnd.setReindexId(2);
        headTail.setReindex(2, two);
        queue.put(head);
        queue.put(tail);
        queue.put(reindex);
        queue.put(reindexEnd);

        Thread thread = new Thread(consumer);
        thread.start();
        try {
            waitFor("the failed post", () -> solr.mBodies.size() == 1);
            assertNull(headTail.getHead());
            waitFor("the queue to be done", () -> queue.isEmpty() && headTail.getReindexMap().size() == 1);
            assertEquals(two, headTail.getHead());
            assertEquals(one, headTail.getTail());
            assertEquals(Map.of(3, one), headTail.getReindexMap());
            assertEquals(4, solr.mBodies.size());
        } finally {
            thread.interrupt();
            solr.mServer.stop(0);
        }
    }
}
