/*
 * Tests the HTTP fetcher against a local recording server: the query it sends, how the Link
 * headers and XML body of the answer end up in an IndexDocument, what a failed status keeps, and
 * that a DOCTYPE entity naming a local file is not expanded into the document.
 */
package com.drasatia.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.drasatia.indexer.TestSupport.RecordingServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;

import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The fetcher's request and what IndexDocumentFactory reads from the answer.
 */
public class FetchTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final RecordingServer mServer;

    private final HttpClientIndexDocumentFetcher mFetcher = new HttpClientIndexDocumentFetcher();

    public FetchTest() throws Exception {
        mServer = new RecordingServer();
        // Sets the fetcher's private fields by reflection instead of injection; the batch size of
        // 7 is what appears as count=7 in the request.
        for (String name : new String[] {"mHttpClient", "mBatchSize"}) {
            Field field = HttpClientIndexDocumentFetcher.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(mFetcher, name.equals("mBatchSize") ? (Object) 7 : HttpClients.createDefault());
        }
        mFetcher.doStartService();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, so each test frees its port.
        mServer.mServer.stop(0);
    }

    @Test
    public void addsCountAndReadsLinksAndBody() throws Exception {
        // Only next and first links are sent, so the document's previous link must stay null.
        mServer.mLinks.add(mServer.uri("/index/8") + "; rel=\"next\"");
        mServer.mLinks.add(mServer.uri("/index/1") + "; rel=\"first\"");
        mServer.mBody = "<add><doc><field name=\"id\">a</field></doc></add>";
        URI uri = URI.create(mServer.uri("/index/5"));
        IndexDocument document = mFetcher.get(uri);
        assertEquals("/index/5?count=7", mServer.mRequests.get(0));
        assertEquals(uri, document.getId());
        assertEquals(URI.create(mServer.uri("/index/8")), document.next());
        assertNull(document.previous());
        assertEquals("a", document.getXML().getRootElement().getFirstChildElement("doc").getValue());
        assertNull(document.getStatus().getErrorText());
    }

    @Test
    public void keepsTheBodyOfAFailedFetchAsErrorText() throws Exception {
        // The server answers 500 with this body; the fetcher keeps the code and keeps the body as
        // error text, with no XML.
        mServer.mStatus = 500;
        mServer.mBody = "boom";
        IndexDocument document = mFetcher.get(URI.create(mServer.uri("/index/5")));
        assertEquals(500, document.getStatus().getCode());
        assertEquals("boom", document.getStatus().getErrorText());
        assertNull(document.getXML());
    }

    @Test
    public void resolvesNoExternalEntities() throws Exception {
        File secret = mFolder.newFile("secret.txt");
        Files.writeString(secret.toPath(), "secret");
        // The entity points at a temp file holding "secret"; the test passes when parsing yields
        // no document or a document whose text lacks the file's content.
        mServer.mBody = "<!DOCTYPE add [<!ENTITY s SYSTEM \"" + secret.toURI() + "\">]><add><doc>&s;</doc></add>";
        IndexDocument document = mFetcher.get(URI.create(mServer.uri("/index/5")));
        assertFalse(document.getXML() != null && document.getXML().toXML().contains("secret"));
    }
}
