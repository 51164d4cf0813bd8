/*
 * Tests HeadTail persistence: nothing is written until both head and tail are set, reindex slots
 * cleared with null are dropped, and reset removes the file so a later read finds nothing.
 */
package com.drasatia.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.URI;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Storing and reading the place, and when nothing is written.
 */
public class HeadTailTest {

    private static final String BASE = "http://content:8080/index/";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private HeadTail headTail(File pFile) {
        HeadTail headTail = new HeadTail();
        headTail.setStoragePath(pFile.getPath());
        headTail.setBaseUrl(BASE);
        return headTail;
    }

    @Test
    public void storesOnlyWithBothEndsAndReadsBackWithReindexPoints() throws Exception {
        File file = new File(mFolder.getRoot(), "headtail.properties");
        HeadTail stored = headTail(file);
        stored.setHead(URI.create(BASE + "9"));
        // With only the head set, store writes no file.
        stored.store();
        assertFalse(file.exists());

        // A tail on another host is read back as the same absolute URI.
        stored.setTail(URI.create("http://elsewhere/index/2"));
        stored.setReindex(4, URI.create(BASE + "5"));
        stored.setReindex(7, URI.create(BASE + "6"));
        // Setting null clears slot 7; the remaining slot, stored under 4, is read back as slot 1.
        stored.setReindex(7, null);
        stored.store();

        HeadTail read = headTail(file);
        read.read();
        assertEquals(URI.create(BASE + "9"), read.getHead());
        assertEquals(URI.create("http://elsewhere/index/2"), read.getTail());
        assertEquals(Map.of(1, URI.create(BASE + "5")), read.getReindexMap());

        // reset deletes the file, so the read that follows leaves the head null.
        read.reset();
        assertFalse(file.exists());
        read.read();
        assertNull(read.getHead());
    }
}
