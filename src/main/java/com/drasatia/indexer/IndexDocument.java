package com.drasatia.indexer;

import java.net.URI;

import nu.xom.Document;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Represents a single document in drasatia.
 */
public class IndexDocument {

    /**
     * The URI this document was fetched from.
     */
    private URI mId;

    /**
     * Null when the response had no matching Link header for this direction.
     */
    private URI mNext;

    private URI mPrevious;

    /**
     * Null unless the response was 200 with a parsable XML body.
     */
    private Document mXML;

    /**
     * Carries the HTTP status; its code decides how the producer handles this document.
     */
    private final Status mStatus;

    /**
     * Set by the producer: true when fetched going next, as mIsTail is for previous.
     */
    private boolean mHead;
    
    private boolean mIsTail;
    
    private int mReindexId;

    public IndexDocument(URI pId, URI pNext, URI pPrevious, Document pXML, Status pStatus) {
        super();
        mId = pId;
        mNext = pNext;
        mPrevious = pPrevious;
        mXML = pXML;
        mStatus = pStatus;
    }

    public URI next() {
        return mNext;
    }

    public URI previous() {
        return mPrevious;
    }

    public Document getXML() {
        return mXML;
    }

    public URI getId() {
        return mId;
    }

    public Status getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Marks whether this document belongs to the head of the index.
     *
     * @param pHead is this a head item of the index?
     */
    public void setHead(boolean pHead) {
        mHead = pHead;
    }

    /**
     * Tells whether this document belongs to the head of the index.
     *
     * @return is this a head item of the index?
     */
    public boolean isHead() {
        return mHead;
    }

    public boolean isTail() {
        return mIsTail;
    }

    public void setIsTail(boolean pIsTail) {
        this.mIsTail = pIsTail;
    }

    public int getReindexId() {
        return mReindexId;
    }

    public void setReindexId(int pReindexId) {
        mReindexId = pReindexId;
    }

    public void setXML(Document pXML) {
        mXML = pXML;
    }

}
