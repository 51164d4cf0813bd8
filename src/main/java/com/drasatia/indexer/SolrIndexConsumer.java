package com.drasatia.indexer;

import com.drasatia.common.io.ChainableIOException;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import neo.nursery.AbstractNurseryService;
import neo.util.stats.HitCollector;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/**
 * SolrIndexConsumer takes {@link IndexDocument} from a blocking queue and posts them
 * to Solr.
 * 
 */
public class SolrIndexConsumer extends AbstractNurseryService implements IndexConsumer {
	/**
	 * One minute, 60 * 1000 = 60,000 ms, the window for the error limit.
	 */
	private static final int MINUTE_INTERVAL_MILLIS = 60 * 1000;

	private BlockingQueue<IndexDocument> mQueue;
	private String mIndexURI;
	private HeadTail mHeadTail;
	private HitCollector mSolrCollector;
	private IndexerConfig mConfig;
	private int mConnectionTimeOut;
	private int mSocketTimeOut;
	private HttpClient mHttpClient;
	private int mErrors = 0;

	/**
	 * Create new {@link SolrIndexConsumer}
	 */
	public SolrIndexConsumer() {
		mHttpClient = new HttpClient();
	}

	/**
	 * Get error count
	 * 
	 * @return the errors
	 */
	public int getErrors() {
		return mErrors;
	}

	/**
	 * Take an {@link IndexDocument} from a blocking queue and post it to Solr.
	 */
	@Override
	public void doIndex() {
		try {
			long errorInterval = System.currentTimeMillis();
			IndexDocument indexDocument;
			// take() blocks and never returns null, so the loop ends only by interruption or an
			// exception.
			while ((indexDocument = mQueue.take()) != null) {
			    // Waiting after take() means a document taken during a pause is held until resume,
			    // not dropped.
			    Indexer.waitForUnpause();
                try {
                    if (mLogger.isDebugEnabled()) {
                    	mLogger.debug(String.format("Trying to index document: %s", indexDocument.getId()));
                    }
                    /** Documents without XML only update head or tail */
                    if (indexDocument.getXML() == null) {
                        updateHeadOrTail(indexDocument);
                    } else {
                        // Head, tail or reindex position advances only after Solr accepted the
                        // document.
                        if (postDataToIndexServer(indexDocument.getXML().toXML(), true)) {
                            updateHeadOrTail(indexDocument);
                            if (mLogger.isDebugEnabled()) {
                            	mLogger.debug(String.format("Successfully posted document with id: %s", indexDocument.getId()));
                            }
                        } else {
                        	// With the default limit of 100, the 101st failure within 60,000 ms of
                        	// the window start pauses the indexer. The count keeps growing until
                        	// the window is reset.
                        	if (++mErrors > mConfig.getMaxErrorsPerMinute() && System.currentTimeMillis() - errorInterval <= MINUTE_INTERVAL_MILLIS) {
                        		mLogger.error(String.format("More than %s errors detected when posting index documents to SOLR last minute. The indexer is now paused. The indexer can be resumed from the indexer webapp admin interface. Please check the reasons for the errors before resuming.", mConfig.getMaxErrorsPerMinute()));
                        		Indexer.pause();
                        	}
                        }
                    }
                } catch (Exception ex) {
                	if (mLogger.isDebugEnabled()) {
                		/**
                		 * One failed document should not make the indexer choke.
                		 */
                		mLogger.debug(String.format("Unable to index document. Document ID: %s\tError is: %s", indexDocument.getId(), ex.getMessage()), ex);
                	}
                }
                if (mLogger.isDebugEnabled()) {
                    mLogger.debug(String.format("Finished indexing %s.", indexDocument.getId()));
                }
                
                /** Reset the error count once a minute has passed */
                if (System.currentTimeMillis() - errorInterval > MINUTE_INTERVAL_MILLIS) {
                    errorInterval = System.currentTimeMillis();
                    mErrors = 0;
                }
            }
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			mLogger.fatal(ex.getMessage(), ex);
		}
	}

	/**
	 * Clear the index on Solr
	 */
	@Override
	public void clearIndex() {
		// Clearing while documents are still being posted would mix old and new content, so it is
		// refused unless paused.
		if (Indexer.isPaused()) {
			try {
				postDataToIndexServer("<delete><query>*:*</query></delete>");
			} catch (IOException e) {
				mLogger.error("Failed to clear the index", e);
			}
		} else {
			mLogger.error("You may not clear the index if the Indexer is running");
		}
	}

	/**
	 * Optimize the index. Be aware.
	 */
	@Override
	public void optimize() {
		if (Indexer.isPaused()) {
			try {
				postDataToIndexServer("<optimize/>");
			} catch (IOException e) {
				mLogger.error("Failed to optimize the index", e);
			}
		} else {
			mLogger.error("You may not optimize the index if the Indexer is running");
		}
	}

	/**
	 * Update head/tail
	 * 
	 * @param pIndexDocument
	 *            is the {@link IndexDocument}
	 * @throws IllegalArgumentException
	 *             when there is no next and previous value for the head and
	 *             tail.
	 */
	private void updateHeadOrTail(IndexDocument pIndexDocument) throws IllegalArgumentException {
		// Head moves forward through next, while tail and reindex slots move back through
		// previous. Documents with reindex id 0 never touch a reindex slot.
		if (pIndexDocument.isHead()) {
			mHeadTail.setHead(pIndexDocument.next());
		} else if (pIndexDocument.isTail()) {
			mHeadTail.setTail(pIndexDocument.previous());
		
		} else if ( pIndexDocument.getReindexId() > 0) {
			mHeadTail.setReindex(pIndexDocument.getReindexId(), pIndexDocument.previous());
		}
		if (mLogger.isDebugEnabled()) {
			mLogger.debug(String.format("New Head: %s\t New Tail: %s", mHeadTail.getHead(), mHeadTail.getTail()));
		}
	}

	/**
	 * Post data to index server.
	 * 
	 * @param pData
	 *            is the data to post.
	 * @return boolean value indicating if sending was successful
	 * @throws IOException
	 *             If the data could not be send.
	 */
	private boolean postDataToIndexServer(String pData) throws IOException {
		// Without retry, a non-200 status returns false and an IOException is rethrown.
		return postDataToIndexServer(pData, false);
	}
	
	/**
	 * Post data to index server.
	 * 
	 * @param pData
	 *            is the data to post.
	 * @return boolean value indicating if sending was successful
	 * @throws IOException
	 *             If the data could not be send.
	 */
	private boolean postDataToIndexServer(String pData, boolean pRetry) throws IOException {
		// Waits grow as min(previous * attempt, 60): 1, 2, 6, 24, then 60 seconds. A sixth non-200
		// answer gives up, but IOExceptions keep retrying with waits capped at 60 seconds. Retrying
		// ends once the thread is interrupted.
		int secondsBetweenEachRetry = 1;
		int numberOfRetries = 1;
		do {
			long start = System.currentTimeMillis();
			PostMethod postMethod = new PostMethod(mIndexURI);
			try {
				postMethod.setRequestEntity(new StringRequestEntity(pData, "application/xml", "utf-8"));
				int status = mHttpClient.executeMethod(postMethod);
				if (status == HttpStatus.SC_OK) {
						if (mLogger.isDebugEnabled()) {						
							mLogger.debug("POST document succeeded");
						}
						
						mSolrCollector.hit(System.currentTimeMillis() - start, true);
						return true;
				} else {
					String message = String.format(
							"Failed to post document: %s code, reason %s: \n%s", postMethod.getStatusCode(),
							postMethod.getStatusText(), postMethod.getResponseBodyAsString());
					/**
					 * When retrying, give up after five failed attempts
					 */
					if (pRetry && numberOfRetries <= 5) {
						secondsBetweenEachRetry = logWarningAndSleep(secondsBetweenEachRetry, numberOfRetries, message, null);
					} else {
						mLogger.error(message);
						mSolrCollector.hit(System.currentTimeMillis() - start, false);
						return false;
					}
				}
			} catch (IOException ex) {
				String message = "Unable to POST to SOLR with uri '" + mIndexURI + "': " + ex.getMessage();
				mSolrCollector.hit(System.currentTimeMillis() - start, false);
				
				if (pRetry) {
					secondsBetweenEachRetry = logWarningAndSleep(secondsBetweenEachRetry, numberOfRetries, message, ex);
				} else {
					mLogger.error(message, ex);
					throw new ChainableIOException(message, ex);
				}
			} finally {
				// Runs on every path, including the returns, so each attempt gives its connection
				// back.
				postMethod.releaseConnection();
			}
			numberOfRetries++;
		} while (pRetry && !Thread.currentThread().isInterrupted());
		return false;
	}

	private int logWarningAndSleep(int pSecondsBetweenEachRetry, int pNumberOfRetries, String pMessage, Exception pException) {
		// The returned value feeds the next call, so the wait compounds by the attempt number
		// until it reaches 60.
		pSecondsBetweenEachRetry = Math.min((pSecondsBetweenEachRetry * pNumberOfRetries), 60);
		mLogger.warn(pMessage + ". Will retry after " + pSecondsBetweenEachRetry + " seconds", pException);
		try {
			Thread.sleep(pSecondsBetweenEachRetry * 1000);
		} catch (InterruptedException e) {
			// The interrupt status is restored so the retry loop ends.
			Thread.currentThread().interrupt();
		}
		return pSecondsBetweenEachRetry;
	}

	/**
	 * Run index consumer in a thread. The thread will be blocked until
	 * something is put on the queue.
	 */
	@Override
	public void run() {
		doIndex();
	}

	/**
	 * Set the queue to pull {@link IndexDocument} from.
	 * 
	 * @param pQueue
	 *            is the {@link BlockingQueue} to pull the documents from.
	 */
	@Override
	public void setQueue(BlockingQueue<IndexDocument> pQueue) {
		mQueue = pQueue;
	}

	@Override
	public void setConfig(IndexerConfig pConfig) {
	    mConfig = pConfig;
		mIndexURI = pConfig.getIndexURI();
	}

	/**
	 * Set {@link HeadTail} to update the head and tail of.
	 * 
	 * @param pHeadTail
	 *            is the {@link HeadTail}
	 */
	@Override
	public void setHeadTail(HeadTail pHeadTail) {
		mHeadTail = pHeadTail;
	}

	/**
	 * Get the {@link HeadTail}
	 * 
	 * @return the {@link HeadTail}
	 */
	public HeadTail getHeadTail() {
		return mHeadTail;
	}

	/**
	 * Set the {@link HitCollector} to use for Solr posts.
	 * 
	 * @param pSolrCollector
	 *            is the {@link HitCollector}
	 */
	public void setSolrCollector(HitCollector pSolrCollector) {
		mSolrCollector = pSolrCollector;
	}

	/**
	 * Get connection timeout for HTTP POST.
	 * 
	 * @return the connection timeout in milliseconds.
	 */
	public int getConnectionTimeOut() {
		return mConnectionTimeOut;
	}

	/**
	 * Set connection timeout.
	 * 
	 * @param pConnectionTimeOut
	 *            is the connection timeout in milliseconds.
	 */
	public void setConnectionTimeOut(int pConnectionTimeOut) {
		mConnectionTimeOut = pConnectionTimeOut;
	}

	/**
	 * Get socket timeout for socket connection timeout for HTTP POST.
	 * 
	 * @return the socket timeout in milliseconds.
	 */
	public int getSocketTimeOut() {
		return mSocketTimeOut;
	}

	/**
	 * Set socket timeout.
	 * 
	 * @param pSocketTimeOut
	 *            is the socket timeout in milliseconds.
	 */
	public void setSocketTimeOut(int pSocketTimeOut) {
		mSocketTimeOut = pSocketTimeOut;
	}

	@Override
	protected void startService() throws Exception {
		validateNotNull(mConfig, "Config");
		validateNotNull(mSolrCollector, "Solr collector");
		validateIsTrue(mConnectionTimeOut > 0, "Connection timeout must be positive");
		validateIsTrue(mSocketTimeOut > 0, "Socket timeout must be positive");
		// The client is rebuilt on every start so the configured timeouts apply; the one made in
		// the constructor has none set.
		mHttpClient = new HttpClient();
		mHttpClient.getHttpConnectionManager().getParams().setConnectionTimeout(mConnectionTimeOut);
		mHttpClient.getHttpConnectionManager().getParams().setSoTimeout(mSocketTimeOut);
	}

	@Override
	protected void stopService() throws Exception {
		mHttpClient = null;
	}
}
