/*
 * Holds the head and tail URIs of the index, plus a map of reindex positions, and persists them to
 * a properties file. setStoragePath must be called once before store or read, and setBaseUrl
 * before either, since URIs are written relative to the base URL and resolved against it on read.
 * Setters mark the state modified, and store writes only when it is modified and both ends are
 * set, then clears the flag. Most methods synchronize on the instance.
 */
package com.drasatia.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * Class that contains the head and tail of the index.
 */
public class HeadTail {

    protected final Logger mLogger = Logger.getLogger(getClass());

    private URI mHead;

    private URI mTail;

    private String mStoragePath;

    private String mBaseUrl;

    private ConcurrentHashMap<Integer, URI> mReindex;

    /**
     * Set by setHead, setTail, reset and setReindex, and cleared only by a successful store, so
     * unchanged state skips the file write.
     */
    private boolean mIsModified = false;

    HeadTail() {
        mReindex = new ConcurrentHashMap<Integer, URI>();
    }

    public synchronized URI getHead() {
        return mHead;
    }

    public synchronized URI getTail() {
        return mTail;
    }

    public synchronized void setHead(URI pHead) {
        mHead = pHead;
        mIsModified = true;
    }

    public synchronized void setTail(URI pTail) {
        mTail = pTail;
        mIsModified = true;
    }

    public synchronized void setBaseUrl(String pBaseUrl) {
        mBaseUrl = pBaseUrl;
    }

    public synchronized void reset() {
        mTail = null;
        mHead = null;
        mReindex = new ConcurrentHashMap<Integer, URI>();
        // Deleting the file makes a later read find nothing and null both ends; mStoragePath must
        // already be set, since new File(null) throws.
        new File(mStoragePath).delete();
        mIsModified = true;
    }

    public synchronized void setStoragePath(String pStoragePath) {
        if (mStoragePath != null) {
            throw new IllegalArgumentException("You may only set the storage path once.");
        }
        // A blank path falls back to a new temp file, so the state can be stored without a
        // configured path.
        if (StringUtils.isBlank(pStoragePath)) {
            try {
                mStoragePath = File.createTempFile("headtail", "index").getAbsolutePath();
            } catch (IOException e) {
                throw new RuntimeException("Unable to create temp file");
            }
        } else {
            mStoragePath = pStoragePath;
        }
    }

    public synchronized void store() throws IOException {
        if (mIsModified) {
            if (mStoragePath == null) {
                throw new IllegalStateException("No storage path defined.");
            }

            // Nothing is written while either end is unknown, and mIsModified stays true, so a
            // later store tries again.
            if (mHead == null || mTail == null) {
                return;
            }

            if (mLogger.isDebugEnabled()) {
                mLogger.debug(String.format("Storing headTail. Head=%s, tail=%s, reIndex=%s", mHead, mTail, mReindex));
            }

            File storageFile = new File(mStoragePath);
            if (storageFile.exists() && !storageFile.canWrite()) {
                throw new RuntimeException("Unable to write in head/tail storage file.");
            }
            // For a file that does not exist yet, the parent directory must be writable so the
            // file can be created.
            if (!storageFile.exists() && !storageFile.getAbsoluteFile().getParentFile().canWrite()) {
                throw new RuntimeException("Unable to write in head/tail storage file.");
            }

            final Properties props = new Properties();
            URI base = URI.create(mBaseUrl);
            props.setProperty("com.drasatia.indexer.head", base.relativize(mHead).toString());
            props.setProperty("com.drasatia.indexer.tail", base.relativize(mTail).toString());

            if (mReindex.size() > 0) {
                final StringBuilder builder = new StringBuilder();
                // Only the URIs are joined with ';', not their ids, so read numbers them again
                // from 1 in the order they appear.
                for (Map.Entry<Integer, URI> entry : mReindex.entrySet()) {
                    builder.append(entry.getValue()).append(";");
                }
                // Drops the trailing ';'; the size check above means at least one was appended.
                builder.delete(builder.length() - 1, builder.length());
                props.setProperty("com.drasatia.indexer.reindex", builder.toString());
            }

            try (OutputStream fsOut = new FileOutputStream(storageFile)) {
                props.store(fsOut, null);
            }
            mIsModified = false;
        } else {
            if (mLogger.isDebugEnabled()) {
                mLogger.debug("HeadTail has not been modified. No need to store it");
            }
        }
    }

    public synchronized void read() {
        if (mStoragePath == null) {
            throw new IllegalStateException("No storage path defined.");
        }

        File storageFile = new File(mStoragePath);
        // A missing, unreadable or empty file means there is no stored position, so head and tail
        // become null and the reindex map is left unchanged.
        if (!storageFile.exists() || !storageFile.canRead() || storageFile.length() == 0) {
            mHead = null;
            mTail = null;
            return;
        }

        final Properties props = new Properties();
        try (InputStream stream = new FileInputStream(storageFile)) {
            assert mBaseUrl != null;
            props.load(stream);
            mHead = toURI(props.getProperty("com.drasatia.indexer.head"));
            mTail = toURI(props.getProperty("com.drasatia.indexer.tail"));

            String reindex = props.getProperty("com.drasatia.indexer.reindex");
            if (StringUtils.isNotBlank(reindex)) {
                int count = 0;
                final StringTokenizer s = new StringTokenizer(reindex, ";");
                while (s.hasMoreElements()) {
                    // Tokens get ids 1, 2, 3 in order, so ids written earlier are not kept;
                    // entries already in the map under those ids are overwritten, not cleared.
                    mReindex.put(++count, URI.create(s.nextToken()));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Unable to retreive head/tail from storage. File format is incorrect.");
        }
    }

    private URI toURI(String pProperty) {
        // will keep absolute URIs as absolute URIs, and relative URIs as relative against base URI.
        URI base = URI.create(mBaseUrl);
        return base.resolve(pProperty);
    }

    public String getStoragePath() {
        return mStoragePath;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("head", getHead()).append("tail", getTail())
            .append("storagePath", getStoragePath()).toString();
    }

    /**
     * A null URI removes the entry for that id; otherwise the entry is added or replaced. Either
     * way the state is marked modified.
     */
    public synchronized void setReindex(int pReindexId, URI pPrevious) {
        if (pPrevious == null) {
            mReindex.remove(pReindexId);
        } else {
            mReindex.put(pReindexId, pPrevious);
        }
        mIsModified = true;
    }

    /**
     * The view is backed by the live map, so later changes show through; after reset swaps in a
     * new map, a view taken earlier no longer follows it.
     */
    public Map<Integer, URI> getReindexMap() {
        return Collections.unmodifiableMap(mReindex);
    }
}
