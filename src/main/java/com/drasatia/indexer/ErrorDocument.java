/*
 * Records a URI whose fetch failed, with its status and the time of failure. The public
 * constructor stamps the current time, while the package-private one takes an explicit date.
 */
package com.drasatia.indexer;

import java.net.URI;
import java.util.Date;

/**
 * Represents an index document that has failed to be fetched.
 */
public class ErrorDocument {

    private final URI mURI;

    private final Status mStatus;

    private final Date mDate;

    public ErrorDocument(URI pURI, Status pStatus) {
        this(pURI, pStatus, new Date());
    }

    ErrorDocument(URI pURI, Status pStatus, Date pDate) {
        super();
        mURI = pURI;
        mDate = pDate;
        mStatus = pStatus;
    }

    public URI getURI() {
        return mURI;
    }

    public Status getStatus() {
        return mStatus;
    }

    public Date getDate() {
        // Returns a copy, so callers cannot change the stored timestamp.
        return new Date(mDate.getTime());
    }

    @Override
    public String toString() {
        return String.format(
                "%tc URI %s in error (%d) \nreason: %s",
                mDate,
                mURI,
                mStatus.getCode(),
                mStatus.getText());
    }
}
