/*
 * Runs the admin commands and background jobs end to end: a file-backed content service and a
 * recording Solr endpoint on local ports, with the indexer built from settings as the example's
 * main would build it. Most tests poll the status text until the head or tail reaches an expected
 * place, then check what was posted. With three documents the head is expected to settle at index
 * 4 and the tail at index 0.
 */
package com.drasatia.indexer;

import static com.drasatia.indexer.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drasatia.indexer.example.IndexerExample;
import com.sun.net.httpserver.HttpServer;

import contentservice.ContentWebService;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs, run through the example's wiring against the content web service stand-in, with a
 * recording endpoint in place of Solr.
 */
public class IndexerExampleTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mContent;

    private HttpServer mContentService;

    private RecordingServer mSolr;

    private IndexerExample mExample;

    private String mBase;

    @Before
    public void setUp() throws Exception {
        mContent = mFolder.newFolder("content");
        writeDoc(mContent, "01", "alpha", "news");
        writeDoc(mContent, "02", "beta", "food");
        writeDoc(mContent, "03", "gamma", "news");
        mSolr = new RecordingServer();
    }

    @After
    public void tearDown() throws Exception {
        // Pause state is static, so it is cleared here to keep a paused indexer from leaking into
        // later tests.
        Indexer.resume();
        if (mExample != null) {
            mExample.stop();
        }
        if (mContentService != null) {
            mContentService.stop(0);
        }
        mSolr.mServer.stop(0);
    }

    private Properties settings() throws Exception {
        // Sets mBase as a side effect, so it must run before start or storeHeadTail; the content
        // service is started on this port later.
        int port = freePort();
        mBase = "http://127.0.0.1:" + port + "/index/";
        return TestSupport.settings(port, mSolr.uri("/update"), mFolder.getRoot());
    }

    private void start(Properties pSettings) throws Exception {
        mContentService = ContentWebService.start(mContent, URI.create(mBase).getPort());
        mExample = new IndexerExample(pSettings);
    }

    /**
     * Wraps the checked exception so commands can be called inside BooleanSupplier lambdas.
     */
    private String command(String pCommand) {
        try {
            return mExample.command(pCommand);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void waitForStatus(String pLine) throws InterruptedException {
        // Requiring the newline avoids matching a prefix ("head: …4" inside "…40"); it also means
        // the storage path line, which ends the status text, cannot be waited for this way.
        waitFor(pLine, () -> command("status").contains(pLine + "\n"));
    }

    /**
     * Writes the place file before start, so the indexer resumes from it; the single reindex point
     * goes in slot 1.
     */
    private void storeHeadTail(String pHead, String pTail, String pReindex) throws Exception {
        HeadTail headTail = new HeadTail();
        headTail.setStoragePath(new File(mFolder.getRoot(), "headtail.properties").getPath());
        headTail.setBaseUrl(mBase);
        headTail.setHead(URI.create(mBase + pHead));
        headTail.setTail(URI.create(mBase + pTail));
        headTail.setReindex(1, URI.create(mBase + pReindex));
        headTail.store();
    }

    @Test
    public void startRetriesUntilTheContentServiceAnswersThenShowsItsStatus() throws Exception {
        Properties settings = settings();
        // The example starts before the content service exists, and the sleep keeps it unreachable
        // for a while, so the head can only reach 4 if the indexer keeps retrying.
        mExample = new IndexerExample(settings);
        Thread.sleep(1500);
        mContentService = ContentWebService.start(mContent, URI.create(mBase).getPort());
        waitForStatus("head: " + mBase + "4");
        String status = command("status");
        assertTrue(status, status.contains("paused: false\n"));
        assertTrue(status, status.contains("index URI: " + mSolr.uri("/update")));
        assertTrue(status, status.contains("head/tail storage path: " + settings.getProperty("headTailStoragePath")));
    }

    @Test
    public void tailWalksBackAndIndexesWhatExists() throws Exception {
        writeDoc(mContent, "04", "delta", "news");
        writeDoc(mContent, "05", "epsilon", "news");
        start(settings());
        waitForStatus("tail: " + mBase + "0");
        for (String id : new String[] {"alpha", "beta", "gamma", "delta", "epsilon"}) {
            assertTrue(id, mSolr.posted().contains(">" + id + "<"));
        }
    }

    @Test
    public void headPicksUpNewChanges() throws Exception {
        start(settings());
        waitForStatus("head: " + mBase + "4");
        writeDoc(mContent, "04", "delta", "news");
        waitForStatus("head: " + mBase + "5");
        assertTrue(mSolr.posted().contains(">delta<"));
    }

    @Test
    public void reindexTasksWalkBackFromStoredPointsAndFinish() throws Exception {
        Properties settings = settings();
        // The reindex point at 3 is listed at start and gone once its task has walked back and
        // finished; the executor's threads must then end too.
        storeHeadTail("4", "0", "3");
        start(settings);
        assertTrue(command("status").contains("reindex: [" + mBase + "3]"));
        waitForStatus("reindex: []");
        waitFor("the reindex executor to end", () -> !threadsAlive("Indexer-Reindex"));
        assertTrue(mSolr.posted().contains(">alpha<"));
    }

    @Test
    public void storedPlaceIsRelativeToTheBaseAndResumedAtStart() throws Exception {
        Properties settings = settings();
        storeHeadTail("3", "2", "1");
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(settings.getProperty("headTailStoragePath"))) {
            stored.load(in);
        }
        // The file holds places relative to the base URI, "3" and "2", not full URIs.
        assertEquals("3", stored.getProperty("com.drasatia.indexer.head"));
        assertEquals("2", stored.getProperty("com.drasatia.indexer.tail"));
        start(settings);
        String status = command("status");
        assertTrue(status, status.contains("head: " + mBase + "3\ntail: " + mBase + "2\n"));
    }

    @Test
    public void removalFilterKeepsMatchingDocumentsOut() throws Exception {
        Properties settings = settings();
        // The XPath matches beta's food category, so beta is never posted while alpha is.
        settings.setProperty("removalFilter.food", "//field[@name='category' and .='food']");
        start(settings);
        waitForStatus("tail: " + mBase + "0");
        assertTrue(mSolr.posted().contains(">alpha<"));
        assertFalse(mSolr.posted().contains(">beta<"));
    }

    @Test
    public void pauseHoldsNewChangesUntilResume() throws Exception {
        start(settings());
        waitForStatus("tail: " + mBase + "0");
        command("pause");
        writeDoc(mContent, "04", "delta", "news");
        // Two and a half poll intervals of one second each give the head time to pick up delta if
        // the pause did not hold it.
        Thread.sleep(2500);
        assertFalse(mSolr.posted().contains(">delta<"));
        command("resume");
        waitFor("delta to be posted", () -> mSolr.posted().contains(">delta<"));
    }

    @Test
    public void reindexClearsTheIndexAndIndexesAgain() throws Exception {
        start(settings());
        waitForStatus("tail: " + mBase + "0");
        command("reindex");
        // Only bodies posted after the delete-all count, so the wait below sees alpha indexed
        // again, not its first posting.
        int cleared = mSolr.mBodies.indexOf("<delete><query>*:*</query></delete>");
        assertTrue(cleared >= 0);
        waitFor("alpha posted again", () -> mSolr.mBodies.subList(cleared, mSolr.mBodies.size()).stream()
            .anyMatch(pBody -> pBody.contains(">alpha<")));
        waitForStatus("paused: false");
    }

    @Test
    public void optimizePostsOptimize() throws Exception {
        start(settings());
        command("optimize");
        assertTrue(mSolr.mBodies.contains("<optimize/>"));
        assertFalse(Indexer.isPaused());
    }

    @Test
    public void optimizeResumesWhenItFails() throws Exception {
        Properties settings = settings();
        // An unknown scheme makes the optimize post fail; the failure must still leave the indexer
        // unpaused.
        settings.setProperty("indexURI", "nosuch://127.0.0.1/update");
        start(settings);
        try {
            mExample.command("optimize");
            org.junit.Assert.fail();
        } catch (IllegalStateException e) {
            assertFalse(Indexer.isPaused());
        }
    }

    @Test
    public void statisticsShowTheServerErrorText() throws Exception {
        start(settings());
        waitForStatus("head: " + mBase + "4");
        // A malformed 04.xml makes the content service answer with an error, whose text must show
        // among the error documents.
        java.nio.file.Files.writeString(new File(mContent, "04.xml").toPath(), "<doc>");
        waitFor("the error document", () -> command("stats").contains("04.xml is not well-formed"));
        assertTrue(command("stats"), command("stats").contains("webservice: "));
    }

    @Test
    public void quitEndsEveryIndexerThread() throws Exception {
        start(settings());
        waitForStatus("tail: " + mBase + "0");
        assertEquals("stopped", command("quit"));
        // Cleared so tearDown does not stop the services a second time.
        mExample = null;
        waitFor("the indexer threads to end", () -> !threadsAlive("Indexer-"));
    }

    @Test
    public void badSettingsStopTheStart() throws Exception {
        Properties settings = settings();
        // An empty base URI must stop construction with this exact message.
        settings.setProperty("baseQueryURI", "");
        try {
            new IndexerExample(settings);
            org.junit.Assert.fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Base Uri may not be null", e.getMessage());
        }
    }
}
