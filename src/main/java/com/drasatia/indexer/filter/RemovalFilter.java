/*
 * Implemented by a filter that detaches matching doc elements and returns how many.
 */
package com.drasatia.indexer.filter;

import nu.xom.Document;

public interface RemovalFilter {

	int filter( Document pDocument );

}
