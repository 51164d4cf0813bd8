/*
 * Builds the indexer's objects from a properties file, wires them, starts them, and then runs
 * admin commands read from standard input until "quit" or end of input. The constructor fills one
 * name-keyed map with shared objects and settings, and inject copies each entry into the @Inject
 * field of the same name. The fetcher is set up first, then one producer for each direction, then
 * the Solr consumer through its setters, and the Indexer last, because it needs both producers in
 * the map. stop undoes this in reverse order and closes the HTTP client last.
 */
package com.drasatia.indexer.example;

import com.drasatia.indexer.Direction;
import com.drasatia.indexer.ErrorDocument;
import com.drasatia.indexer.HttpClientIndexDocumentFetcher;
import com.drasatia.indexer.IndexProducer;
import com.drasatia.indexer.Indexer;
import com.drasatia.indexer.IndexerConfig;
import com.drasatia.indexer.SolrIndexConsumer;
import com.drasatia.indexer.StatisticsService;
import com.drasatia.indexer.filter.DefaultRemovalFilter;
import com.drasatia.nursery.Inject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import neo.util.stats.HitCollector;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Does the host's part that the component container and its admin page did: creates and wires the
 * indexer's classes from a settings file, starts them, and takes admin commands on standard input.
 */
public class IndexerExample {

    /**
     * A setting whose key starts with this adds a removal filter to each producer; the rest of the
     * key names the filter and the value is its argument, so "removalFilter.food" adds a filter
     * named "food".
     */
    private static final String REMOVAL_FILTER_PREFIX = "removalFilter.";

    /**
     * One config object is handed to every class that declares an injected mConfig field and is
     * also set on the consumer directly.
     */
    private final IndexerConfig mConfig = new IndexerConfig();

    private final StatisticsService mStatisticsService = new StatisticsService();

    /**
     * Shared through the map under mHttpClient; stop closes it only after every service that could
     * hold it has stopped.
     */
    private final CloseableHttpClient mHttpClient = HttpClients.createDefault();

    private final HttpClientIndexDocumentFetcher mFetcher = new HttpClientIndexDocumentFetcher();

    private final SolrIndexConsumer mConsumer = new SolrIndexConsumer();

    private final Indexer mIndexer = new Indexer();

    /**
     * Creates, wires and starts the indexer's classes as the container did.
     */
    public IndexerExample(Properties pSettings) throws Exception {
        // No values are checked here; a bad or empty URI surfaces wherever the config or the
        // services reject it.
        mConfig.setBaseQueryURI(pSettings.getProperty("baseQueryURI"));
        mConfig.setIndexURI(pSettings.getProperty("indexURI"));
        mConfig.setMaxErrorsPerMinute(intSetting(pSettings, "maxErrorsPerMinute"));

        // The webservice and filter collectors reach their users by injection, while the solr
        // collector is set on the consumer directly; the statistics service gets all three.
        HitCollector webserviceCollector = new HitCollector("webservice");
        HitCollector filterCollector = new HitCollector("filter");
        HitCollector solrCollector = new HitCollector("solr");
        // Keys must match the target fields' declared names exactly; a field with no key is set to
        // null.
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("mConfig", mConfig);
        values.put("mWebserviceCollector", webserviceCollector);
        values.put("mFilterCollector", filterCollector);
        values.put("mStatisticsService", mStatisticsService);
        values.put("mHttpClient", mHttpClient);
        values.put("mIndexDocumentFetcher", mFetcher);
        values.put("mIndexConsumer", mConsumer);
        values.put("mBatchSize", intSetting(pSettings, "batchSize"));
        values.put("mHeadTailStoragePath", pSettings.getProperty("headTailStoragePath"));
        for (String name : new String[] {"headPollInterval", "tailPollInterval", "initialDelay",
                "maxNumberOfThreads", "shutdownTimeout"}) {
            // Derives the field name from the setting name, so "headPollInterval" becomes
            // "mHeadPollInterval".
            values.put("m" + Character.toUpperCase(name.charAt(0)) + name.substring(1), intSetting(pSettings, name));
        }

        mStatisticsService.setCollectorsArray(new HitCollector[] {webserviceCollector, filterCollector, solrCollector});
        mStatisticsService.setErrorDocumentsStorageFile(pSettings.getProperty("errorDocumentsFile"));

        // The fetcher is injected and started before any producer is built, so the producers
        // receive a fetcher that is already running.
        inject(mFetcher, values);
        mFetcher.doStartService();

        // Each pass overwrites mDirection before injecting, so each producer gets the direction
        // current at its own injection. Each producer also gets its own filter objects, built from
        // the same settings.
        for (Direction direction : new Direction[] {Direction.next, Direction.previous}) {
            IndexProducer producer = new IndexProducer();
            values.put("mDirection", direction);
            inject(producer, values);
            for (String key : pSettings.stringPropertyNames()) {
                if (key.startsWith(REMOVAL_FILTER_PREFIX)) {
                    producer.addRemovalFilter(key.substring(REMOVAL_FILTER_PREFIX.length()),
                            new DefaultRemovalFilter(pSettings.getProperty(key)));
                }
            }
            // The next-walking producer becomes the head producer and the previous-walking one the
            // tail producer; the Indexer picks both up when it is injected below.
            values.put(direction == Direction.next ? "mHeadIndexProducer" : "mTailIndexProducer", producer);
        }

        mConsumer.setConfig(mConfig);
        mConsumer.setSolrCollector(solrCollector);
        mConsumer.setConnectionTimeOut(intSetting(pSettings, "solrConnectionTimeoutMillis"));
        mConsumer.setSocketTimeOut(intSetting(pSettings, "solrSocketTimeoutMillis"));
        mConsumer.doStartService();

        // Must come last, because the Indexer's injected fields include both producers stored in
        // the loop above.
        inject(mIndexer, values);
        mIndexer.doStartService();
    }

    /**
     * A missing setting fails with a NullPointerException from trim, and a non-number fails with a
     * NumberFormatException, so the constructor stops before any service starts.
     */
    private static int intSetting(Properties pSettings, String pName) {
        return Integer.parseInt(pSettings.getProperty(pName).trim());
    }

    /**
     * Fills each @Inject field of the target with the value of the same name.
     */
    private static void inject(Object pTarget, Map<String, Object> pValues) throws IllegalAccessException {
        // getDeclaredFields returns only fields declared by the target's own class, so @Inject
        // fields inherited from a superclass are left unset.
        for (Field field : pTarget.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(Inject.class)) {
                field.setAccessible(true);
                // Setting a missing key's null into a primitive field throws
                // IllegalArgumentException.
                field.set(pTarget, pValues.get(field.getName()));
            }
        }
    }

    /**
     * Carries out one admin command and returns what it shows.
     */
    public String command(String pCommand) throws Exception {
        StringBuilder out = new StringBuilder();
        // The trimmed text picks the case, but the default message echoes the command exactly as
        // it was given.
        switch (pCommand.trim()) {
            case "status":
                // Pause state is read from the Indexer class, not from this instance, so it is
                // shared by every indexer in the JVM.
                out.append("paused: ").append(Indexer.isPaused()).append("\nhead: ").append(mIndexer.getHead())
                    .append("\ntail: ").append(mIndexer.getTail()).append("\nreindex: ")
                    .append(mIndexer.getReindexUris()).append("\nqueue size: ").append(mIndexer.getQueueSize())
                    .append("\nSolr errors: ").append(mConsumer.getErrors()).append("\nbase query URI: ")
                    .append(mConfig.getBaseQueryURI()).append("\nindex URI: ").append(mConfig.getIndexURI())
                    .append("\nhead/tail storage path: ").append(mIndexer.getHeadTailStoragePath());
                break;
            case "stats":
                for (HitCollector collector : mStatisticsService.getCollectors()) {
                    out.append(collector).append('\n');
                }
                out.append("error documents:");
                for (ErrorDocument document : mStatisticsService.getErrorDocuments()) {
                    out.append('\n').append(document).append(" (").append(document.getStatus().getErrorText())
                        .append(')');
                }
                break;
            case "pause":
                Indexer.pause();
                out.append("paused");
                break;
            case "resume":
                Indexer.resume();
                out.append("resumed");
                break;
            case "optimize":
                mIndexer.optimize();
                out.append("optimized");
                break;
            case "reindex":
                mIndexer.reIndex();
                out.append("reindexing");
                break;
            case "quit":
                // After quit the services are stopped, so main returns at once rather than calling
                // stop a second time.
                stop();
                out.append("stopped");
                break;
            default:
                out.append("Unknown command: ").append(pCommand);
        }
        return out.toString();
    }

    /**
     * Stops the services in the order they depend on each other.
     */
    public void stop() throws Exception {
        // Stops run in the reverse order of the starts: the Indexer first, then the consumer and
        // the fetcher, and the shared client last.
        mIndexer.doStopService();
        mConsumer.doStopService();
        mFetcher.doStopService();
        mHttpClient.close();
    }

    public static void main(String[] pArgs) throws Exception {
        Properties settings = new Properties();
        // Falls back to a fixed relative path when no argument is given; try-with-resources closes
        // the stream once the properties are loaded.
        try (InputStream in = new FileInputStream(pArgs.length > 0 ? pArgs[0] : "example/indexer.properties")) {
            settings.load(in);
        }
        IndexerExample example = new IndexerExample(settings);
        System.out.println("Indexer started. Commands: status, stats, pause, resume, optimize, reindex, quit");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = reader.readLine()) != null) {
            // Blank lines are skipped; any other line runs as a command and its output is printed.
            if (!line.isBlank()) {
                System.out.println(example.command(line));
                if (line.trim().equals("quit")) {
                    return;
                }
            }
        }
        // Reached only at end of input without a quit, so the services are stopped exactly once.
        example.stop();
    }
}
