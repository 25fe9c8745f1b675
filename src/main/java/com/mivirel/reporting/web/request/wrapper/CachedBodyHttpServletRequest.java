/*
 * Wraps a request so that its body is read from the container once, in the constructor, rewritten
 * and kept as bytes. The constructor decodes the raw bytes with getBodyCharset, passes the text to
 * cleanBody, which parses it and walks the JSON tree with cleanNode, and encodes the result with
 * the same charset. getInputStream, getReader and both content-length methods then answer only
 * from those cached bytes, so any number of later readers see the same cleaned body.
 */
package com.mivirel.reporting.web.request.wrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

/**
 * Reads a JSON request body once, cleans every string value through WebUtils.cleanXSS (except the
 * values of white-listed field names) and serves the cleaned body to every later reader.
 */
public class CachedBodyHttpServletRequest extends HttpServletRequestWrapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(CachedBodyHttpServletRequest.class);
    /**
     * Floats are read as BigDecimal and keep their exact scale, so numbers come through the parse
     * and rewrite unchanged: 0.1 never passes through a double, and 1.10 is written back as 1.10,
     * not 1.1.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    private final byte[] cachedBody;

    public CachedBodyHttpServletRequest(HttpServletRequest request, boolean strictFiltering, List<String> whiteListFields)
            throws IOException {
        super(request);
        // The original stream is drained here, so the wrapper must be built before anything else
        // reads the body; after this the wrapped request's own stream has nothing left to give.
        byte[] body = StreamUtils.copyToByteArray(request.getInputStream());
        this.cachedBody = cleanBody(new String(body, getBodyCharset()), strictFiltering, whiteListFields)
                .getBytes(getBodyCharset());
    }

    /**
     * Takes the request's declared character encoding, or UTF-8 when none is set or it is blank; a
     * name Java does not know makes Charset.forName throw.
     */
    private Charset getBodyCharset() {
        String encoding = getCharacterEncoding();
        return StringUtils.isNotBlank(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
    }

    private static String cleanBody(String body, boolean strictFiltering, List<String> whiteListFields) {
        // An empty or whitespace-only body is passed on untouched; the body is never null here,
        // because the constructor always builds a String.
        if (StringUtils.isBlank(body)) {
            return body;
        }
        try {
            JsonNode root = MAPPER.readTree(body);
            // The cleaned tree is written back compactly, so the original whitespace and layout
            // are lost, and the byte count can differ from the Content-Length the client sent.
            return MAPPER.writeValueAsString(cleanNode(root, strictFiltering, whiteListFields));
        } catch (JsonProcessingException e) {
            // not parseable as JSON: clean the body as one value
            LOGGER.debug("Request body is not valid JSON, cleaning it as a whole", e);
            return WebUtils.cleanXSS(strictFiltering, body);
        }
    }

    /**
     * Recurses through the tree: text values are replaced by cleaned copies, arrays and objects
     * are changed in place and returned, and numbers, booleans and nulls come back as they are.
     * The white list is matched against object field names only, at any depth, and a listed
     * field's whole value is skipped, including any objects and arrays nested inside it. For
     * {"note":"<b>x</b>","html":{"a":"<i>"}} with html listed, only the note value goes through
     * cleanXSS.
     */
    private static JsonNode cleanNode(JsonNode node, boolean strictFiltering, List<String> whiteListFields) {
        if (node.isTextual()) {
            return new TextNode(WebUtils.cleanXSS(strictFiltering, node.asText()));
        }
        if (node.isArray()) {
            ArrayNode array = (ArrayNode) node;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, cleanNode(array.get(i), strictFiltering, whiteListFields));
            }
        } else if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            for (Iterator<Map.Entry<String, JsonNode>> it = object.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                // Writing through the entry replaces the value inside the object node itself; no
                // keys are added or removed, so the iterator stays valid.
                if (!whiteListFields.contains(field.getKey())) {
                    field.setValue(cleanNode(field.getValue(), strictFiltering, whiteListFields));
                }
            }
        }
        return node;
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call opens a fresh stream over the cached bytes, so a second reader gets the same
        // body from its start.
        final ByteArrayInputStream inputStream = new ByteArrayInputStream(cachedBody);
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                // Reports finished once every cached byte has been read.
                return inputStream.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Non-blocking reading through a ReadListener is not offered; callers read
                // synchronously with read().
                throw new UnsupportedOperationException();
            }

            @Override
            public int read() {
                return inputStream.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Decodes with the same charset that encoded the cached bytes, so text read here matches
        // what cleanBody produced.
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(cachedBody), getBodyCharset()));
    }

    @Override
    public int getContentLength() {
        // Both length methods give the size of the cleaned bytes rather than the header value, so
        // a consumer that sizes its buffer by content length reads the whole rewritten body.
        return cachedBody.length;
    }

    @Override
    public long getContentLengthLong() {
        return cachedBody.length;
    }
}
