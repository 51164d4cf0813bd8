package com.drasatia.indexer;

import java.util.concurrent.BlockingQueue;

/**
 * Abstraction in order to not be bound to a specific IndexConsumer
 * implementation
 *
 */
public interface IndexConsumer extends Runnable {
    /**
     * Index the documents taken from the queue
     */
    void doIndex();

    /**
     * Clear the current index
     */
    void clearIndex();

    /**
     * Optimize the index
     */
    void optimize();

    /**
     * Set the queue to use for consuming the work to be indexed.
     *
     * @param pQueue the queue to use
     */
    void setQueue(BlockingQueue<IndexDocument> pQueue);

    /**
     * Set the indexer configuration to use
     *
     * @param pIndexerConfig the configuration to use
     */
    void setConfig(IndexerConfig pIndexerConfig);

    /**
     * Set the headTail to use.
     */
    void setHeadTail(HeadTail pHeadTail);
}
