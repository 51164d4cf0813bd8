import java.nio.file.Paths;

import org.apache.solr.embedded.JettyConfig;
import org.apache.solr.embedded.JettySolrRunner;

/**
 * Starts a real Solr, the embedded Jetty runner of Solr's test framework, for the project's example
 * and tests: the Solr home is the folder "home" beside this file's pom, with one core collection1.
 * The port is the first argument, 8983 by default.
 */
public class SolrLauncher {

    public static void main(String[] pArgs) throws Exception {
        int port = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8983;
        JettySolrRunner solr = new JettySolrRunner(Paths.get("home").toAbsolutePath().toString(),
                JettyConfig.builder().setPort(port).build());
        solr.start();
        System.out.println("Solr started at " + solr.getBaseUrl() + "/collection1/update");
        Thread.currentThread().join();
    }
}
