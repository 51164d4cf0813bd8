/*
 * Tests the error-document store: after 51 additions only the 50 newest are kept, newest first,
 * and a fresh service reading the same file sees the same list, with semicolons in texts and URIs
 * intact.
 */
package com.drasatia.indexer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The error documents: at most 50, newest first, kept in their file and loaded again.
 */
public class StatisticsServiceTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void keepsTheFiftyNewestFirstAndLoadsThemAgain() throws Exception {
        String file = new File(mFolder.getRoot(), "errors.properties").getPath();
        StatisticsService statistics = new StatisticsService();
        statistics.setErrorDocumentsStorageFile(file);
        // Adds 51 documents, 0 to 50, dated i seconds after the epoch; document 0 is dropped, and
        // document 1, dated 1000 ms, ends the list.
        for (int i = 0; i <= 50; i++) {
            statistics.addErrorDocument(new ErrorDocument(URI.create("http://content/index/" + i),
                    new Status(500, "Server Error", "failure " + i), new Date(1000L * i)));
        }

        StatisticsService loaded = new StatisticsService();
        loaded.setErrorDocumentsStorageFile(file);
        // The same checks run on the writing service and on one that only loaded the file.
        for (StatisticsService service : new StatisticsService[] {statistics, loaded}) {
            List<ErrorDocument> documents = service.getErrorDocuments();
            assertEquals(50, documents.size());
            assertEquals(URI.create("http://content/index/50"), documents.get(0).getURI());
            assertEquals("failure 50", documents.get(0).getStatus().getErrorText());
            assertEquals(new Date(1000L), documents.get(49).getDate());
        }
    }

    @Test
    public void loadsTextsWithSemicolonsAgain() throws Exception {
        String file = new File(mFolder.getRoot(), "errors.properties").getPath();
        // The semicolon appears both literally and escaped as %3B; both must survive storing and
        // loading unchanged, as must the semicolons in both texts.
        URI uri = URI.create("http://content/index/1;v=2%3B");
        StatisticsService statistics = new StatisticsService();
        statistics.setErrorDocumentsStorageFile(file);
        statistics.addErrorDocument(new ErrorDocument(uri, new Status(500, "Server; Error",
                "must end with the ';' delimiter"), new Date()));

        StatisticsService loaded = new StatisticsService();
        loaded.setErrorDocumentsStorageFile(file);
        ErrorDocument document = loaded.getErrorDocuments().get(0);
        assertEquals(uri, document.getURI());
        assertEquals("Server; Error", document.getStatus().getText());
        assertEquals("must end with the ';' delimiter", document.getStatus().getErrorText());
    }
}
