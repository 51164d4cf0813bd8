/*
 * Records failed documents (URI, status, date) in a capped, synchronized list and mirrors that
 * list to a properties file, alongside a read-only list of hit collectors. Setting the storage
 * file path loads earlier entries through the same capped add. Each later addErrorDocument
 * rewrites the whole file, and getErrorDocuments hands out a newest-first copy.
 */
package com.drasatia.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import neo.util.stats.HitCollector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StatisticsService {

	private List<HitCollector>	mCollectors;
	// keeps at most 50 entries, dropping the oldest one when full
	private final List<ErrorDocument> mErrorDocuments = Collections.synchronizedList( new LinkedList<ErrorDocument>() {
		@Override
		public boolean add( ErrorDocument pE ) {
			if (size() == 50) removeFirst();
			return super.add( pE );
		}
	});

	private File mErrorDocumentsStorageFile;

	private final Logger mLogger = Logger.getLogger( getClass() );

	/**
	 * Properties enumerates keys in no set order, so loaded entries need not keep their saved
	 * index order; getErrorDocuments sorts by date anyway.
	 */
	private void loadErrorDocuments() {
		if (mErrorDocumentsStorageFile.exists() && mErrorDocumentsStorageFile.canRead()) {
			FileInputStream inStream = null;
			try {
				Properties props = new Properties();
				inStream = new FileInputStream( mErrorDocumentsStorageFile );
				props.load( inStream );
				for (Object key : Collections.list( props.keys() )) {
					String property = props.getProperty( String.valueOf( key ) );
					// A bad entry (too few fields, a non-numeric code or date, an invalid URI) is
					// logged and skipped, and the other entries still load.
					try {
						// Each entry is "code;uri;statusText;epochMillis[;errorText]", with ";" and "%"
						// inside the fields escaped; with four fields, the error text becomes empty.
						String[] parts = property.split( ";" );
						int code = Integer.parseInt( parts[0] );
						URI uri = URI.create( unescape( parts[1] ) );
						String message = unescape( parts[2] );
						long date = Long.parseLong( parts[3] );
						ErrorDocument doc = new ErrorDocument( uri, new Status( code, message, parts.length == 5 ? unescape( parts[4] ) : "" ), new Date( date ) );
						mErrorDocuments.add( doc );
					} catch (Exception e) {
						mLogger.debug( "failed to load error document: " + property, e );
					}
				}
			} catch (IOException e) {
				mLogger.debug( "failed to load error documents", e );
			} finally {
				IOUtils.closeQuietly( inStream );
			}
		}
	}

	/**
	 * Rewrites the file from scratch with keys "0" to size-1; FileUtils.openOutputStream creates
	 * any missing parent directories.
	 */
	private void saveErrorDocuments() {
		FileOutputStream outputStream = null;
		try {
			Properties props = new Properties();
			outputStream = FileUtils.openOutputStream( mErrorDocumentsStorageFile );
			for (int i = 0; i < mErrorDocuments.size(); i++) {
				ErrorDocument value = mErrorDocuments.get( i );
				String property = value.getStatus().getCode() + ";" + escape( String.valueOf( value.getURI() ) ) + ";" + escape( value.getStatus().getText() ) + ";" + value.getDate().getTime() + ";" + escape( value.getStatus()
					.getErrorText() );
				props.setProperty( String.valueOf( i ), property );
			}
			props.store( outputStream, null );
		} catch (IOException e) {
			mLogger.debug( "failed to persist error documents", e );
		} finally {
			IOUtils.closeQuietly( outputStream );
		}
	}

	// A missing text is stored as an empty one.
	private static String escape( String pField ) {
		// "%" is escaped before ";" so the "%" inside "%3B" is not escaped again, so "a;b%"
		// becomes "a%3Bb%25".
		return StringUtils.replace( StringUtils.replace( StringUtils.defaultString( pField ), "%", "%25" ), ";", "%3B" );
	}

	/**
	 * Undoes escape in the reverse order: a literal "%3B" is stored as "%253B", which holds no
	 * "%3B" and comes back as "%3B".
	 */
	private static String unescape( String pField ) {
		return StringUtils.replace( StringUtils.replace( pField, "%3B", ";" ), "%25", "%" );
	}

	public List<HitCollector> getCollectors() {
		return Collections.unmodifiableList( mCollectors );
	}

	/**
	 * Arrays.asList stays backed by the given array, so later writes to that array show through
	 * getCollectors.
	 */
	public void setCollectorsArray( HitCollector[] pCollectors ) {
		mCollectors = Arrays.asList( pCollectors );
	}

	/**
	 * A null document adds nothing but still rewrites the file; with no storage file set, the list
	 * lives only in memory.
	 */
	synchronized void addErrorDocument( ErrorDocument pDocument ) {
		if (pDocument != null) {
			mErrorDocuments.add( pDocument );
		}
		if (mErrorDocumentsStorageFile != null) saveErrorDocuments();
	}

	public synchronized List<ErrorDocument> getErrorDocuments() {
		// Copies under the list's own lock so a concurrent add cannot change it mid-copy;
		// comparing o2 to o1 sorts newest first.
		synchronized (mErrorDocuments) {
			List<ErrorDocument> documents = new ArrayList<ErrorDocument>( mErrorDocuments );
			Collections.sort( documents, new Comparator<ErrorDocument>() {

				@Override
				public int compare( ErrorDocument o1, ErrorDocument o2 ) {
					return o2.getDate().compareTo( o1.getDate() );
				}
			} );
			return Collections.unmodifiableList( documents );
		}
	}

	public void setErrorDocumentsStorageFile( String pErrorDocumentsStorageFile ) {
		if (!StringUtils.isBlank( pErrorDocumentsStorageFile )) {
			mErrorDocumentsStorageFile = new File( pErrorDocumentsStorageFile );
			loadErrorDocuments();
		}
	}

}
