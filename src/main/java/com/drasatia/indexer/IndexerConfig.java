package com.drasatia.indexer;

import org.apache.commons.lang.Validate;

/**
 * Configuration of the indexer: the base query and index URIs and the
 * maximum number of errors per minute.
 */
public class IndexerConfig {

    private String mBaseQueryURI;
    
    private String mIndexURI;
    
    private String mSolrBaseURI;
    
    /**
     * SolrIndexConsumer pauses the indexer once failed posts within one minute exceed this number.
     */
    private int mMaxErrorsPerMinute = 100;

    /**
     * @param pBaseQueryURI the baseUri to set
     */
    public void setBaseQueryURI(String pBaseQueryURI) {
        // notEmpty rejects both null and "".
        Validate.notEmpty(pBaseQueryURI, "Base Uri may not be null");
        mBaseQueryURI = pBaseQueryURI;
    }

    /**
     * @param pIndexURI the indexUri to set
     */
    public void setIndexURI(String pIndexURI) {
        Validate.notEmpty(pIndexURI, "You may not have a null index location");
        mIndexURI = pIndexURI;
    }

    /**
     * @return the baseUri
     */
    public String getBaseQueryURI() {
        return mBaseQueryURI;
    }

    /**
     * @return the indexUri
     */
    public String getIndexURI() {
        return mIndexURI;
    }
    /**
     * @return the solrBaseUri
     */
    public String getSolrBaseURI() {
        return mSolrBaseURI;
    }

    /**
     * @param pSolrBaseURI the solrBaseUri to set
     */
    public void setSolrBaseURI(String pSolrBaseURI) {
        mSolrBaseURI = pSolrBaseURI;
    }

    public int getMaxErrorsPerMinute() {
        return mMaxErrorsPerMinute;
    }

    public void setMaxErrorsPerMinute(int pMaxErrorsPerMinute) {
        // Not validated: 0 or a negative value pauses on the first failed post.
        this.mMaxErrorsPerMinute = pMaxErrorsPerMinute;
    }
}
