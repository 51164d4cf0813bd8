package com.drasatia.indexer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.ParsingException;

import org.apache.commons.lang.Validate;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.util.EntityUtils;
import org.apache.tika.io.IOUtils;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Factory that translates an http response message to {@link IndexDocument}s.
 */
public class IndexDocumentFactory {

    private static Pattern sPattern = Pattern.compile("^(-?[\\S]*); rel=\"(previous|next)\"$");

    private static final String ECE_SEARCH_OBJECT_ID_HEADER_NAME = "X-drasatia-searchobject-id";

    public static IndexDocument createIndexDocumentFromHttpMethod(URI pURI,
            CloseableHttpResponse pResponse) {
        Validate.notNull(pResponse, "Response may not be null");
        int httpStatusCode = pResponse.getStatusLine().getStatusCode();

        // extractDocument closes the response in every case, so headers and the body of a failed
        // request are read first.
        Header[] headers = pResponse.getHeaders("Link");
        URI next = extractNext(headers);
        URI previous = extractPrevious(headers);
        String errorText = getResponseBodyIfRequestFailed(pResponse);

        Document doc = extractDocument(pResponse);
        return new IndexDocument(pURI, next, previous, doc,
                new Status(httpStatusCode, pResponse.getStatusLine()
                        .getReasonPhrase(), errorText));
    }

    /**
     * The body is kept only for status 400 and above; a read failure gives a fixed text.
     */
    private static String getResponseBodyIfRequestFailed(
            CloseableHttpResponse pResponse) {
        try {
            return pResponse.getStatusLine().getStatusCode() >= HttpStatus.SC_BAD_REQUEST ? EntityUtils
                    .toString(pResponse.getEntity()) : null;
        } catch (IOException e) {
            return "No root cause available";
        }
    }

    private static Document extractDocument(CloseableHttpResponse pResponse) {
        Document doc = null;
        InputStream inputStream = null;
        try {
            // Only 200 bodies are parsed; any other status, a missing stream or a parse failure
            // gives a null document.
            if (pResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                inputStream = pResponse.getEntity().getContent();
                if (inputStream != null) {
                    doc = createSafeBuilder().build(inputStream);
                }
            }
        } catch (ParsingException e) {
            // not much to do. Just return null
        } catch (IOException e) {
            // not much to do. Just return null
        } catch (SAXException e) {
            // the parser could not be configured safely. Just return null
        } finally {
            IOUtils.closeQuietly(inputStream);
            HttpClientUtils.closeQuietly(pResponse);
        }
        return doc;
    }

    /**
     * Creates a builder whose parser does not resolve external entities or DTDs.
     */
    private static Builder createSafeBuilder() throws SAXException {
        // With external entities and DTD loading off, parsing does not fetch outside resources; a
        // parser lacking these features throws SAXException and the document is null. They are
        // set after the Builder is made, since the Builder turns external entities on.
        XMLReader reader = XMLReaderFactory.createXMLReader();
        Builder builder = new Builder(reader);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    private static URI extractNext(Header[] headers) {
        return extractInfoFromHeader(headers, "next");
    }

    private static URI extractPrevious(Header[] headers) {
        return extractInfoFromHeader(headers, "previous");
    }

    /**
     * The first header whose rel matches wins; null when none does; URI.create throws
     * IllegalArgumentException on a malformed link.
     */
    private static URI extractInfoFromHeader(Header[] headers, String pValue) {
        for (Header header : headers) {
            Matcher matcher = sPattern.matcher(header.getValue());
            if (matcher.find()) {
                String linkId = matcher.group(1);
                String direction = matcher.group(2);
                if (pValue.equals(direction)) {
                    return URI.create(linkId);
                }
            }
        }

        return null;
    }
}
