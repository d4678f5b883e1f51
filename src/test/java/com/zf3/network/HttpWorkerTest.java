/*
 * Runs HttpWorker against a local JDK HttpServer on a free port. An echo context records the
 * method, the X-Game header and the request body, then answers with 5000 bytes and a repeated
 * header. A second context answers 404. Bodies reach the engine as onChunk calls tagged with the
 * handle given to readBody, and chunks() joins them back together for one handle.
 */
package com.zf3.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class HttpWorkerTest {
    private HttpServer server;
    /**
     * The last request's method, header and body as the echo handler saw them; each request
     * overwrites the previous values.
     */
    private final Map<String, String> received = new HashMap<>();

    @Before
    public void setUp() throws IOException {
        Engine.reset();
        // Port 0 lets the system pick a free port, which request() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            received.put("method", exchange.getRequestMethod());
            received.put("header", exchange.getRequestHeaders().getFirst("X-Game"));
            received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 5000 bytes of letters repeating a to z, enough to need three chunks of at most 2048
            // bytes.
            byte[] body = new byte[5000];
            for (int i = 0; i < body.length; i++) {
                body[i] = (byte) ('a' + i % 26);
            }
            exchange.getResponseHeaders().add("X-Reply", "one");
            exchange.getResponseHeaders().add("X-Reply", "two");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            byte[] body = "not here".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private HttpRequest request(String path, HttpRequest.Method method, Map<String, List<String>> parameters, byte[] data)
            throws IOException {
        Map<String, List<String>> headers = Collections.singletonMap("X-Game", Collections.singletonList("ctr"));
        // A 5000 ms timeout, with the X-Game header on every request.
        return new HttpRequest(new URL("http://127.0.0.1:" + server.getAddress().getPort() + path), 5000,
                method, false, true, headers, parameters, data);
    }

    private static byte[] chunks(long handle) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Engine.Call call : Engine.calls("onChunk")) {
            if (call.arg(0).equals(handle)) {
                byte[] chunk = (byte[]) call.arg(1);
                // Every chunk must be at most 2048 bytes, so 5000 bytes split as 2048, 2048 and
                // 904, giving three onChunk calls.
                assertTrue(chunk.length <= 2048);
                all.write(chunk, 0, chunk.length);
            }
        }
        return all.toByteArray();
    }

    @Test
    public void getStreamsTheBodyInChunksAndWalksHeaders() throws IOException {
        HttpWorker worker = new HttpWorker();
        worker.performRequest(request("/echo", HttpRequest.Method.GET, null, null));
        assertEquals(200, worker.responseCode());
        // readBody returns true for this 200 response; it returns false for the 404 below.
        assertTrue(worker.readBody(7L));
        assertEquals("GET", received.get("method"));
        assertEquals("ctr", received.get("header"));
        assertEquals(3, Engine.calls("onChunk").size());
        assertEquals(5000, chunks(7L).length);

        HttpWorker.HeaderIterator headers = worker.new HeaderIterator();
        int replies = 0;
        while (headers.next()) {
            // Matched without regard to case, so the check holds whatever case the header names
            // come back in.
            if ("X-reply".equalsIgnoreCase(headers.key())) {
                replies++;
            }
        }
        assertEquals(2, replies);
        // A second disconnect is allowed and must not throw.
        worker.disconnect();
        worker.disconnect();
    }

    @Test
    public void parametersOrDataGoInTheBody() throws IOException {
        Map<String, List<String>> parameters = new LinkedHashMap<>();
        parameters.put("a", java.util.Arrays.asList("1", "2"));
        parameters.put("b c", Collections.singletonList("x"));
        HttpWorker worker = new HttpWorker();
        // With parameters set, they are form-encoded into the body and the data bytes are ignored.
        // A repeated value repeats its key, and the space in "b c" becomes a plus.
        worker.performRequest(request("/echo", HttpRequest.Method.POST, parameters, "ignored".getBytes()));
        assertEquals("POST", received.get("method"));
        assertEquals("a=1&a=2&b+c=x", received.get("body"));

        // Without parameters, the raw data bytes become the body.
        new HttpWorker().performRequest(request("/echo", HttpRequest.Method.POST, null, "raw data".getBytes()));
        assertEquals("raw data", received.get("body"));

        HttpWorker get = new HttpWorker();
        // Even a GET sends its parameters in the body, not in the query string.
        get.performRequest(request("/echo", HttpRequest.Method.GET, parameters, null));
        assertEquals("a=1&a=2&b+c=x", received.get("body"));
        assertEquals(200, get.responseCode());
    }

    @Test
    public void errorStatusStreamsTheErrorBody() throws IOException {
        HttpWorker worker = new HttpWorker();
        worker.performRequest(request("/missing", HttpRequest.Method.GET, null, null));
        assertEquals(404, worker.responseCode());
        // readBody gives false for an error status, yet the error body is still streamed as
        // chunks.
        assertFalse(worker.readBody(9L));
        assertArrayEquals("not here".getBytes(StandardCharsets.UTF_8), chunks(9L));
    }

    @Test
    public void cancelStopsEveryRead() throws IOException {
        HttpWorker worker = new HttpWorker();
        worker.performRequest(request("/echo", HttpRequest.Method.GET, null, null));
        // Cancel before reading: readBody still returns true, but no chunk is delivered.
        worker.cancel();
        assertTrue(worker.readBody(3L));
        assertEquals(0, chunks(3L).length);
    }
}
