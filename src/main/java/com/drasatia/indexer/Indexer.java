package com.drasatia.indexer;

import com.drasatia.common.util.ExecutorUtil;
import com.drasatia.common.util.thread.SafeRunnable;
import com.drasatia.common.util.thread.StopException;
import com.drasatia.nursery.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import neo.nursery.AbstractNurseryService;
import neo.util.NameThreadFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Service that feeds index documents from a bounded queue to an IndexConsumer. Head and tail
 * producers walk the server's document list forwards and backwards, and optional reindex producers
 * walk it backwards from stored start points.
 */
public class Indexer extends AbstractNurseryService {
    /**
     * Whether the indexer is paused. Consumers wait in
     * {@link #waitForUnpause()} while it is set.
     */
    static final AtomicBoolean PAUSED = new AtomicBoolean();
    
    /**
     * Pause this service gracefully
     */
    public static void pause() {
        // No notify is needed here; consumers see the flag the next time they call
        // waitForUnpause().
        PAUSED.set(true);
    }
    
    /**
     * Resume this service
     */
    public static void resume() {
        // Clearing the flag and calling notifyAll() under the same monitor waiters use means a
        // consumer cannot check the flag and then miss the wakeup.
        synchronized (PAUSED) {
            PAUSED.set(false);
            PAUSED.notifyAll();
        }
    }
    
    /**
     * If the service is paused
     */
    public static boolean isPaused() {
        return PAUSED.get();
    }
    
    /**
     * Wait for the indexer to unpause
     */
    public static void waitForUnpause() {
        synchronized (PAUSED) {
            try {
                // The loop re-checks the flag after every wakeup, including spurious ones.
                while (PAUSED.get()) {
                    PAUSED.wait();
                }
            } catch (InterruptedException ie) {
                // The interrupt status is restored and the method returns even if still paused, so
                // callers must check for interruption themselves.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Bounded to 100 entries, so producers block on put() when the consumer falls behind instead
     * of growing memory.
     */
    private final BlockingQueue<IndexDocument> mQueue = new LinkedBlockingQueue<IndexDocument>(100);
    private final HeadTail mHeadTail = new HeadTail();
    
	private ScheduledExecutorService mProducerExecutorService;
	private ScheduledExecutorService mConsumerExecutorService;
	private ScheduledExecutorService mReindexExecutorService;
	

    @Inject
	private String mHeadTailStoragePath;
	@Inject
	private IndexConsumer mIndexConsumer;
	@Inject
	private IndexProducer mHeadIndexProducer;
	@Inject
	private IndexProducer mTailIndexProducer;	
	
    @Inject
	private IndexerConfig mConfig;
    @Inject
    private int mHeadPollInterval;
    @Inject
    private int mTailPollInterval;
    @Inject
    private int mInitialDelay;
    @Inject
    private int mMaxNumberOfThreads;
    
    @Inject
    private CloseableHttpClient mHttpClient;
    
    @Inject
    private IndexDocumentFetcher mIndexDocumentFetcher;
    @Inject
    private int mShutdownTimeout;
    
	private AtomicInteger mNumberOfRemainingReIndexTasks;
	
	private void configure(IndexProducer pIndexProducer, URI pURI) {
		pIndexProducer.setUri(pURI);
		pIndexProducer.setQueue(mQueue);
	}
    
	/**
	 * @see neo.nursery.AbstractNurseryService#startService()
	 */
	@Override
	protected void startService() throws IllegalStateException, IllegalArgumentException, Exception {
		/**
		 * Make sure all configurations are set
		 */
        Validate.notNull(mConfig.getBaseQueryURI(), "Base query URI may not be null");
		Validate.notNull(mConfig.getIndexURI(), "Index URI may not be null");
        Validate.notNull(mHeadTailStoragePath, "head/tail storage path may not be null");
		Validate.notNull(mHttpClient, "HttpClient may not be null");
		Validate.notNull(mIndexDocumentFetcher, "IndexDocumentFetcher may not be null");
		
		Validate.isTrue(mHeadPollInterval > 0, "Head poll interval must be larger than zero");
		Validate.isTrue(mTailPollInterval > 0, "Tail poll interval must be larger than zero");
		Validate.isTrue(mInitialDelay > 0, "Initial delay must be larger than zero");
		Validate.isTrue(mShutdownTimeout >= 0, "ShutdownTimeout cannot be a negative value");
        // At least three threads are required because mMaxNumberOfThreads - 2 sizes the reindex
        // pool and the reindex request, e.g. 5 gives 3 reindex threads.
        Validate.isTrue(mMaxNumberOfThreads > 2, "Max number of threads must be larger than zero");
		mLogger.info("storage path:" + mHeadTailStoragePath);
		
        /**
         * If the embedded HeadTail configuration has no storage path, it hasn't been
         * initialized. If so, initialize it
         */
        if (mHeadTail.getStoragePath() == null) {
            mHeadTail.setStoragePath(mHeadTailStoragePath);
            mHeadTail.setBaseUrl(mConfig.getBaseQueryURI());
        }
		mHeadTail.read();
		
		mIndexConsumer.setHeadTail(mHeadTail);
		mIndexConsumer.setQueue(mQueue);
        
        mProducerExecutorService = Executors.newScheduledThreadPool(2, new NameThreadFactory(this.getClass(), "IndexProducer", true));
		mConsumerExecutorService = Executors.newScheduledThreadPool(2, new NameThreadFactory(this.getClass(), "IndexConsumer", true));
        
		/**
         * Whatever happens, don't allow start() to kill the service. All it can
         * do is to keep trying to start until it eventually succeeds.
         */
        mProducerExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                // start() catches everything and returns false on failure, so this task only ends
                // here. An exception thrown from a scheduleWithFixedDelay task suppresses all
                // later runs, so the retries stop.
                if (start()) {
                    /** We started successfully. We'll no longer be invoked */
                    throw new StopException("The indexer has started. No need to invoke start() anymore");    
                }
            }
        }, mInitialDelay, mInitialDelay, TimeUnit.SECONDS);
	}
	
	private URI fetchFirstOrLast(Direction pDirection) throws IOException {
        // Plain string concatenation: the base query URI must already end where "LAST" or "FIRST"
        // can be appended. The head starts from LAST's next link and the tail from FIRST's
        // previous link.
        IndexDocument indexDocument = mIndexDocumentFetcher.get(URI.create(mConfig.getBaseQueryURI() + (Direction.next.equals(pDirection) ? "LAST" : "FIRST")));
        URI uri = Direction.next.equals(pDirection) ? indexDocument.next() : indexDocument.previous();
        if (uri == null) {
            throw new IllegalStateException(String.format("Could not prefetch %s. The indexer cannot be started", 
            		Direction.next.equals(pDirection) ? "head" : "tail"));
        }
        return uri;
    }
	
	/**
	 * This method makes sure the indexer is ready to operate. If it don't 
	 * return true, it was not started. Only when TRUE is returned, start() 
	 * is not invoked by the executor anymore and the thread can die.
	 *  
	 * @return true if the indexer started successfully
	 */
	private boolean start() {
		// Only values fetched during this attempt are discarded on failure; head and tail that
		// were stored earlier survive a failed start.
		boolean resetHeadTailIfBootstrappingFails = false;
        
		try {
			/**
			 * No head or tail stored: fetch the initial values from the server.
			 */
			if (mHeadTail.getHead() == null && mHeadTail.getTail() == null) {
				resetHeadTailIfBootstrappingFails = true;
				mLogger.info("No head/tail found. Will ask the server to give me the values I need");
				
				mHeadTail.setHead(fetchFirstOrLast(Direction.next));
				mHeadTail.setTail(fetchFirstOrLast(Direction.previous));
				
				mLogger.info("New head is:" + mHeadTail.getHead());
				mLogger.info("New tail is:" + mHeadTail.getTail());
				
				/**
				 * Retrieve the URIs to reindex from the server
				 */
				HttpResponse response = null;
				try {
				    // Asks for one start URI per reindex thread; the response holds one URI per
				    // line.
				    HttpGet method = new HttpGet(mConfig.getBaseQueryURI() + "reindex/" + (mMaxNumberOfThreads - 2));
                    response = mHttpClient.execute(method);
					
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {							
					    throw new IllegalStateException("Retrieving url's to reindex failed with:" + response.getStatusLine());
					}
                    InputStream stream = null;
					try {
					    stream = response.getEntity().getContent();
					    int count = 0;
					    List<String> lines = IOUtils.readLines(stream);
					    if (lines.size() > 0) {
					        mNumberOfRemainingReIndexTasks = new AtomicInteger(lines.size());
					        // Ids start at 1 because the consumer records reindex progress only
					        // for ids above 0, and 0 marks ordinary documents. Three lines give
					        // ids 1, 2 and 3.
					        for (String uri : lines) {
					            /** Count here otherwise I can end up with the same index for many documents */
					            mHeadTail.setReindex(++count, URI.create(uri));
					        }
					    }
                    } finally {
                        IOUtils.closeQuietly(stream);
                    }
				} finally {
				    HttpClientUtils.closeQuietly(response);
				}
            } 
            /**
             * At this point, we're initialized. Get our indexing producers 
             * ready to start pulling documents
             */
            configure(mHeadIndexProducer, mHeadTail.getHead());
            configure(mTailIndexProducer, mHeadTail.getTail());
			
            // This is checked even when bootstrapping was skipped, so a non-empty reindex map on
            // mHeadTail also starts reindex tasks.
            if (!mHeadTail.getReindexMap().isEmpty()) {
			    ensureReindexExecutorServiceIsInitialized();    
                mNumberOfRemainingReIndexTasks = new AtomicInteger(mHeadTail.getReindexMap().size());
                mLogger.info("Spawning " + mHeadTail.getReindexMap().size() + " reindex threads");
                
                for (Map.Entry<Integer, URI> entry : mHeadTail.getReindexMap().entrySet()) {
                	scheduleReindexTask(entry.getKey(), entry.getValue());
                }
            } else {
                mLogger.info("No need to reindex. Will only process head and tail");
            }
			
			// The loop restarts the consumer after any Throwable and leaves once the service is no
			// longer running or its thread is interrupted.
			mConsumerExecutorService.execute(new Runnable() {
				@Override
				public void run() {
					while (isServiceRunning() && !Thread.currentThread().isInterrupted()) {
						try {
							mIndexConsumer.run();
                        } catch (Throwable t) {
                            /**
                             * Keep the consumer alive while the service is running
                             */
                            if (isServiceRunning()) {
                                mLogger.error("IndexConsumer failed", t);
                            } else {
                                mLogger.info("Service is shutting down", t);
                                return;
                            }
                        }
					}
				}
			});
			
			/**
             * Store the head/tail values every minute
             */
            mConsumerExecutorService.scheduleAtFixedRate(new SafeRunnable() {
                @Override
                protected void safeRun() throws StopException {
                    try {
                        mHeadTail.store();
                    } catch (IOException e) {
                        mLogger.error(String.format("Unable to store head/tail values. Head: %s, Tail: %s", mHeadTail.getHead(), mHeadTail.getTail()), e);
                    }
                }
            }, 1l, 1l, TimeUnit.MINUTES);
            
            /**
             * Schedule the producers
             */
			mProducerExecutorService.scheduleWithFixedDelay(mHeadIndexProducer, 0l, mHeadPollInterval, TimeUnit.SECONDS);
			mProducerExecutorService.scheduleWithFixedDelay(mTailIndexProducer, 0l, mTailPollInterval, TimeUnit.SECONDS);
			
			/**
			 * Unpause any waiting consumers (in case we're re-indexing)
			 */
			resume();
			
			return true;
		} catch (Throwable e) {
	        // Catching Throwable keeps the retry schedule in startService() alive.
	        if (resetHeadTailIfBootstrappingFails) {
	        	/**
	        	 * The try requesting a start failed. To make the next attempt clean
	        	 * reset the head/tail values
	        	 */
	            mHeadTail.reset();
	        }
	        mLogger.error("The indexer could not be started. Will retry in " + mInitialDelay + " seconds", e);
		}
		
		return false;
	}

	private void scheduleReindexTask(int pReindexId, URI pUri) {
		if (mLogger.isDebugEnabled()) {
			mLogger.debug("Reindexing using uri " + pUri);
		}
        
        // Each task repeats at the head poll interval until its producer throws StopException at
        // the end of content.
        mReindexExecutorService.scheduleWithFixedDelay(
                new ReindexProducer(pReindexId, mTailIndexProducer, pUri, this), 0l, mHeadPollInterval, TimeUnit.SECONDS);
	}
	
	/**
	 * Called once by each reindex task when it runs out of content. When the count reaches zero,
	 * the pool shutdown is handed to the producer executor so it does not run on a thread of the
	 * pool being shut down.
	 */
	synchronized void noMoreContentToReindex() {
		/**
		 * Shut down the reindex executor once every reindex task has finished
		 */
		if (mNumberOfRemainingReIndexTasks.decrementAndGet() <= 0) {
		    mProducerExecutorService.execute(new Runnable() {
                
                @Override
                public void run() {
                    mLogger.info("Reindex is finished. Shutting down the reindex executor");
                    shutdownReindexExecutor();
                }
            });
		}
	}

	private void ensureReindexExecutorServiceIsInitialized() {
		mReindexExecutorService = Executors.newScheduledThreadPool(mMaxNumberOfThreads - 2, 
	            new NameThreadFactory(this.getClass(), "Reindex"));
	}
	
	@Override
	protected void stopService() throws Exception {    
		// Producers stop first so nothing new is queued, then reindex, then the consumer. The
		// queue is cleared last so leftover documents are not indexed after a restart.
		shutdownExecutors();
	    mQueue.clear();
	}

	private void shutdownExecutors() {
		ExecutorUtil.shutdown(mProducerExecutorService, mShutdownTimeout, mLogger, this.getClass());
	    shutdownReindexExecutor();
	    ExecutorUtil.shutdown(mConsumerExecutorService, mShutdownTimeout, mLogger, this.getClass());
	}
	
	private void shutdownReindexExecutor() {
		if (mReindexExecutorService != null) {
            ExecutorUtil.shutdown(mReindexExecutorService, mShutdownTimeout, mLogger, this.getClass());
        }
	}

	/**
     * Stops the indexer, resets the head/tail values, clears the index and
     * starts the indexer again.
     * 
     * @throws Exception 
     */
    public synchronized void reIndex() throws Exception {
        mLogger.debug("Stopping for reindexing");
        this.doStopService();
        
        /**
         * Reset the head/tail values before the service is started again
         */
        mHeadTail.reset();

        // SolrIndexConsumer only clears the index while the indexer is paused and logs an error
        // otherwise; start() resumes it.
        pause();
        mIndexConsumer.clearIndex();
        
		mHeadIndexProducer.setUri(mHeadTail.getHead());
		mTailIndexProducer.setUri(mHeadTail.getTail());
		
        this.doStartService();
        mLogger.debug("Starting after reindexing");
    }
    
    /**
     * Optimize performs a post and waits for SOLR to return.
     * It can potentially take a while for large repositories.
     * Also, this should not be done too often as SOLR has to reload its
     * searchers on a successful optimize.
     */
    public synchronized void optimize() throws Exception {
        // SolrIndexConsumer.optimize() refuses to run unless the indexer is paused, so pausing
        // must come first.
        pause();
        try {
            mIndexConsumer.optimize();
        } finally {
            resume();
        }
    }

    public String getHead() {
        // Gives "null" while no head is set.
        return String.valueOf(mHeadTail.getHead());
    }

    public String getTail() {
        return String.valueOf(mHeadTail.getTail());
    }
    
    public Set<URI> getReindexUris() {
    	// The copy sorts the URIs and drops duplicates, so callers get no view of the map.
    	return new TreeSet<URI>(mHeadTail.getReindexMap().values()); 
    }
    
    public String getQueueSize() {
        return String.valueOf(mQueue.size());
    }

	/**
	 * @return the mConfig
	 */
	public IndexerConfig getConfig() {
		return mConfig;
	}

	public String getHeadTailStoragePath() {
		return mHeadTailStoragePath;
	}
	
}
