/*
 * Tests IndexProducer with a fake fetcher that records each URI it is asked for and returns canned
 * answers. The tests check which answers are queued, which status codes become error documents,
 * and that the producer's position stays on the failing or unfinished URI, so the next run fetches
 * it again.
 */
package com.drasatia.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import neo.util.stats.HitCollector;
import nu.xom.Document;
import nu.xom.Element;

import org.junit.Test;

/**
 * How a producer handles each kind of answer, and where its position stays.
 */
public class IndexProducerTest {

    private static final URI FIRST = URI.create("http://content/index/1");

    private static final URI SECOND = URI.create("http://content/index/2");

    private final Map<URI, IndexDocument> mAnswers = new HashMap<URI, IndexDocument>();

    private final List<URI> mFetched = new ArrayList<URI>();

    private final LinkedBlockingQueue<IndexDocument> mQueue = new LinkedBlockingQueue<IndexDocument>();

    private final StatisticsService mStatistics = new StatisticsService();

    /**
     * Builds the producer through its copy constructor, starting at FIRST; the fetcher lambda
     * returns null for any URI without a canned answer.
     */
    private IndexProducer producer(Direction pDirection) {
        IndexProducer template = new IndexProducer();
        template.setQueue(mQueue);
        template.setStatisticsService(mStatistics);
        template.setWebserviceCollector(new HitCollector("webservice"));
        template.setFilterCollector(new HitCollector("filter"));
        template.setIndexDocumentFetcher(pURI -> {
            mFetched.add(pURI);
            return mAnswers.get(pURI);
        });
        return new IndexProducer(template, FIRST, pDirection);
    }

    private static IndexDocument answer(URI pId, URI pNext, URI pPrevious, int pCode) {
        // Only a 200 answer carries XML; other codes have none, and their error text is "why" plus
        // the code.
        Document xml = pCode == 200 ? new Document(new Element("add")) : null;
        return new IndexDocument(pId, pNext, pPrevious, xml, new Status(pCode, "status", "why " + pCode));
    }

    @Test
    public void queuesContentAndKeepsItsPlaceOnServerErrorsAndEnds() throws Exception {
        IndexProducer producer = producer(Direction.next);
        mAnswers.put(FIRST, answer(FIRST, SECOND, null, 200));
        mAnswers.put(SECOND, answer(SECOND, null, FIRST, 500));
        // The first run queues FIRST as a head document, follows next to SECOND, records its 500
        // as an error document and stops there.
        producer.run();
        assertEquals(1, mQueue.size());
        assertTrue(mQueue.peek().isHead());
        assertEquals("why 500", mStatistics.getErrorDocuments().get(0).getStatus().getErrorText());

        mAnswers.put(SECOND, answer(SECOND, null, null, 204));
        // SECOND now answers 204 with no links; both runs fetch SECOND again and queue nothing,
        // giving fetches FIRST, SECOND, SECOND, SECOND.
        producer.run();
        producer.run();
        assertEquals(List.of(FIRST, SECOND, SECOND, SECOND), mFetched);
        assertEquals(1, mQueue.size());
    }

    @Test
    public void walksPreviousLinksAndStopsOnClientErrorsWithoutErrorDocuments() throws Exception {
        IndexProducer producer = producer(Direction.previous);
        mAnswers.put(FIRST, answer(FIRST, URI.create("http://content/index/9"), SECOND, 200));
        mAnswers.put(SECOND, answer(SECOND, FIRST, null, 404));
        // Walking previous links, the 404 on SECOND adds no error document, and the next run
        // retries SECOND.
        producer.run();
        producer.run();
        assertEquals(List.of(FIRST, SECOND, SECOND), mFetched);
        assertTrue(mQueue.peek().isTail());
        assertTrue(mStatistics.getErrorDocuments().isEmpty());
    }

    @Test
    public void stopsWalkingAndKeepsItsPlaceWhenInterruptedWhileQueueing() throws Exception {
        IndexProducer producer = producer(Direction.next);
        mAnswers.put(FIRST, answer(FIRST, SECOND, null, 200));
        mAnswers.put(SECOND, answer(SECOND, null, FIRST, 200));
        producer.setIndexDocumentFetcher(pURI -> {
            // add always returns true, so the interrupt is set only on the first fetch, that of
            // FIRST.
            if (mFetched.add(pURI) && mFetched.size() == 1) {
                Thread.currentThread().interrupt();
            }
            return mAnswers.get(pURI);
        });
        // The interrupted put of FIRST fails, so the run ends with the queue empty and the
        // interrupt flag still set.
        producer.run();
        // Thread.interrupted also clears the flag, so the second run is not interrupted; it starts
        // again from FIRST, and both documents are queued.
        assertTrue(Thread.interrupted());
        producer.run();
        assertEquals(List.of(FIRST, FIRST, SECOND), mFetched);
        assertEquals(2, mQueue.size());
    }
}
