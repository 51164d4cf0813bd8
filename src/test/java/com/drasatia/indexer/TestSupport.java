/*
 * Helpers for the indexer tests. RecordingServer is a local HTTP endpoint that records each
 * request and gives a configurable answer. The other helpers provide a free port, the example's
 * settings, sample content files, a polling wait with a 20-second limit, and a check for live
 * threads by name.
 */
package com.drasatia.indexer;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: a recording HTTP endpoint in place of Solr and of odd content service answers,
 * settings for the example, sample documents and a bounded wait.
 */
final class TestSupport {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TestSupport() {
    }

    /**
     * Keeps each request's URI and body; fails the first mFailures requests with 500, then answers
     * mStatus with mLinks and mBody.
     */
    static final class RecordingServer {
        /**
         * The server's handler threads append while the test thread reads, so copy-on-write lists
         * let a read proceed during a write without locking.
         */
        final List<String> mRequests = new CopyOnWriteArrayList<String>();
        final List<String> mBodies = new CopyOnWriteArrayList<String>();
        final List<String> mLinks = new CopyOnWriteArrayList<String>();
        /**
         * Volatile, so answers changed by the test thread are seen by the handler threads.
         */
        volatile int mStatus = 200;
        volatile int mFailures;
        volatile String mBody = "";
        final HttpServer mServer;

        RecordingServer() throws IOException {
            // Port 0 lets the system pick a free port, which uri reports later.
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            mServer.createContext("/", pExchange -> {
                mRequests.add(pExchange.getRequestURI().toString());
                mBodies.add(new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                for (String link : mLinks) {
                    pExchange.getResponseHeaders().add("Link", link);
                }
                byte[] body = mBody.getBytes(StandardCharsets.UTF_8);
                // Each request decrements mFailures, so with mFailures at 1 only the first gets
                // 500. A length of -1 means no response body, which is used when mBody is empty.
                pExchange.sendResponseHeaders(mFailures-- > 0 ? 500 : mStatus, body.length == 0 ? -1 : body.length);
                // Closing the response stream completes the exchange.
                try (OutputStream out = pExchange.getResponseBody()) {
                    out.write(body);
                }
            });
            mServer.start();
        }

        String uri(String pPath) {
            return "http://127.0.0.1:" + mServer.getAddress().getPort() + pPath;
        }

        String posted() {
            return String.join("\n", mBodies);
        }
    }

    static int freePort() throws IOException {
        // The socket is closed before returning, so the caller can bind the port the system had
        // free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Settings of the example for a content service on the port, 1 s intervals, a batch size of 2
     * and one reindex thread.
     */
    static Properties settings(int pContentPort, String pIndexURI, File pFolder) {
        Properties settings = new Properties();
        settings.setProperty("baseQueryURI", "http://127.0.0.1:" + pContentPort + "/index/");
        settings.setProperty("indexURI", pIndexURI);
        settings.setProperty("headTailStoragePath", new File(pFolder, "headtail.properties").getPath());
        settings.setProperty("errorDocumentsFile", new File(pFolder, "errors.properties").getPath());
        // One second for each of these, so polling, retries and shutdown all finish well inside a
        // test's wait.
        for (String name : new String[] {"headPollInterval", "tailPollInterval", "initialDelay", "shutdownTimeout"}) {
            settings.setProperty(name, "1");
        }
        settings.setProperty("maxNumberOfThreads", "3");
        settings.setProperty("batchSize", "2");
        settings.setProperty("solrConnectionTimeoutMillis", "2000");
        settings.setProperty("solrSocketTimeoutMillis", "2000");
        settings.setProperty("maxErrorsPerMinute", "100");
        return settings;
    }

    /**
     * Writes <name>.xml holding an id and a category field, the shape the filter and posted-body
     * checks look for.
     */
    static void writeDoc(File pFolder, String pName, String pId, String pCategory) throws IOException {
        Files.writeString(new File(pFolder, pName + ".xml").toPath(), "<doc><field name=\"id\">" + pId
                + "</field><field name=\"category\">" + pCategory + "</field></doc>");
    }

    static void waitFor(String pWhat, BooleanSupplier pCondition) throws InterruptedException {
        // Polls every 100 ms for up to 20 s; fail throws an AssertionError that names what was
        // awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!pCondition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + pWhat);
            }
            Thread.sleep(100);
        }
    }

    static boolean threadsAlive(String pNamePrefix) {
        // Checks every live thread in the JVM, so threads from other sources with the same name
        // prefix also count.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(pThread -> pThread.getName().startsWith(pNamePrefix));
    }
}
