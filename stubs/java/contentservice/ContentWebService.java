package contentservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Stand-in for the content web service that the indexer walks, which cannot be had. The documents
 * are the folder's *.xml files in name order, numbered 1..N and listed anew on every request; each
 * holds one Solr doc. It answers GET /index/P?count=C with the documents P..P+C-1 in an add
 * element and Link headers to the next and previous positions, FIRST and LAST with the links to
 * start from, and reindex/N with N start URIs.
 */
public class ContentWebService {

    public static void main(String[] pArgs) throws IOException {
        File folder = new File(pArgs.length > 0 ? pArgs[0] : "example/content");
        int port = pArgs.length > 1 ? Integer.parseInt(pArgs[1]) : 8080;
        start(folder, port);
        System.out.println("Serving " + folder + " at http://localhost:" + port + "/index/");
    }

    /**
     * Starts serving the folder; port 0 takes a free port.
     */
    public static HttpServer start(File pFolder, int pPort) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(pPort), 0);
        server.createContext("/index/", pExchange -> {
            try {
                handle(pFolder, pExchange);
            } catch (Exception e) {
                send(pExchange, 500, "text/plain", e.toString());
            } finally {
                pExchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(File pFolder, HttpExchange pExchange) throws Exception {
        String base = "http://" + pExchange.getRequestHeaders().getFirst("Host") + "/index/";
        String path = pExchange.getRequestURI().getPath().substring("/index/".length());
        String query = pExchange.getRequestURI().getQuery();
        int count = query != null && query.startsWith("count=") ? Integer.parseInt(query.substring(6)) : 10;
        File[] files = pFolder.listFiles((pDir, pName) -> pName.endsWith(".xml"));
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        int size = files.length;

        if (path.equals("LAST")) {
            link(pExchange, base + (size + 1), "next");
            send(pExchange, 204, null, null);
        } else if (path.equals("FIRST")) {
            link(pExchange, base + (size == 0 ? 0 : Math.max(size - count + 1, 1)), "previous");
            send(pExchange, 204, null, null);
        } else if (path.startsWith("reindex/")) {
            int tasks = Integer.parseInt(path.substring("reindex/".length()));
            StringBuilder lines = new StringBuilder();
            for (int i = 1; size > 0 && i <= tasks; i++) {
                lines.append(base).append((i * size + tasks - 1) / tasks).append('\n');
            }
            send(pExchange, 200, "text/plain", lines.toString());
        } else if (path.matches("-?\\d+")) {
            int position = Integer.parseInt(path);
            if (position < 1 || position > size) {
                send(pExchange, 204, null, null);
                return;
            }
            int last = Math.min(position + count - 1, size);
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(null);
            Document add = builder.newDocument();
            add.appendChild(add.createElement("add"));
            for (int i = position; i <= last; i++) {
                try {
                    Document doc = builder.parse(files[i - 1]);
                    add.getDocumentElement().appendChild(add.importNode(doc.getDocumentElement(), true));
                } catch (SAXException e) {
                    send(pExchange, 500, "text/plain", files[i - 1].getName() + " is not well-formed: "
                            + e.getMessage());
                    return;
                }
            }
            link(pExchange, base + (last + 1), "next");
            link(pExchange, base + (position == 1 ? 0 : Math.max(position - count, 1)), "previous");
            StringWriter body = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(add), new StreamResult(body));
            send(pExchange, 200, "application/xml", body.toString());
        } else {
            send(pExchange, 404, "text/plain", "No such resource: " + path);
        }
    }

    private static void link(HttpExchange pExchange, String pURI, String pRel) {
        pExchange.getResponseHeaders().add("Link", pURI + "; rel=\"" + pRel + "\"");
    }

    private static void send(HttpExchange pExchange, int pStatus, String pType, String pBody) throws IOException {
        if (pBody == null) {
            pExchange.sendResponseHeaders(pStatus, -1);
            return;
        }
        byte[] bytes = pBody.getBytes(StandardCharsets.UTF_8);
        pExchange.getResponseHeaders().set("Content-Type", pType + "; charset=UTF-8");
        pExchange.sendResponseHeaders(pStatus, bytes.length);
        try (OutputStream out = pExchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
