/*
 * Holds a numeric code, a status text and an optional error text, all fixed at construction;
 * toString prints code and text, so code 7 with text "x" gives "7 x".
 */
package com.drasatia.indexer;

public class Status {

	private int mCode;

	private String mStatusText;

	private String mErrorText;

	public Status( int pCode, String pStatusText ) {
		this( pCode, pStatusText, null );
	}

	public Status( int pCode, String pStatusText, String pErrorText ) {
		mCode = pCode;
		mStatusText = pStatusText;
		mErrorText = pErrorText;
	}

	public int getCode() {
		return mCode;
	}

	public String getText() {
		return mStatusText;
	}

	public String getErrorText() {
		return mErrorText;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( mCode ).append( " " ).append( getText() );
		return sb.toString();
	}
}
