/*
 * Reads documents backwards from a start URI, tags each with this task's reindex id, and when
 * content runs out queues the last document, reports completion to the Indexer and throws to end
 * its scheduled repetitions.
 */
package com.drasatia.indexer;

import com.drasatia.common.util.thread.StopException;

import java.net.URI;
import java.util.concurrent.BlockingQueue;

public class ReindexProducer extends IndexProducer {
	
	private final int mId;
	private final Indexer mIndexer;


	public ReindexProducer(int pId, IndexProducer pIndexProducer, URI pUri, Indexer pIndexer) {
		super(pIndexProducer, pUri, Direction.previous);
		this.mId = pId;
		this.mIndexer = pIndexer;
	}
	

	@Override
	protected void addToQueue(BlockingQueue<IndexDocument> pQueue, IndexDocument pDocument) throws InterruptedException {
		// SolrIndexConsumer records progress via setReindex only for ids above zero.
		pDocument.setReindexId(mId);
		pQueue.put(pDocument);
	}

	@Override
	protected void noMoreContentToIndex(IndexDocument pDocument, BlockingQueue<IndexDocument> pQueue) throws InterruptedException {
		addToQueue(pQueue, pDocument);
		// When the last task reports, the Indexer shuts down the reindex executor.
		mIndexer.noMoreContentToReindex();
		throw new StopException("No more content to index. The thread can be stopped.");
	}

}
