package com.drasatia.indexer.filter;

import nu.xom.Document;
import nu.xom.Element;
import nu.xom.Node;
import nu.xom.Nodes;

public class DefaultRemovalFilter implements RemovalFilter {

	private String mQuery;

	public DefaultRemovalFilter( String pXPath ) {
		mQuery = pXPath;
	}

	public DefaultRemovalFilter() {}

	@Override
	public int filter( Document pDocument ) {
		int filtered = 0;
		try {
			Nodes nodes = pDocument.query( mQuery );
			for (int i = 0; i < nodes.size(); i++) {
				Node node = nodes.get( i );
				// Climbs from each match, an attribute or text too, to its enclosing doc element so
				// the whole record is removed; a doc that an earlier match removed is not counted
				// again.
				while (!(node instanceof Document) && !(node instanceof Element && "doc".equals( ((Element) node).getLocalName() ))) {
					node = node.getParent();
				}
				if (node.getParent() != null) {
					node.detach();
					filtered++;
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException( "Removal filter query failed: " + mQuery, e );
		}
		return filtered;
	}

	public void setQuery( String pQuery ) {
		mQuery = pQuery;
	}

}
