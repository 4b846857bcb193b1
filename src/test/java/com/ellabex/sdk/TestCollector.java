/*
 * Runs an in-process HTTP server on a free loopback port whose single handler records every
 * request: it reverses the XOR, gunzips the result, and stores the text plus the two encoding
 * headers before answering with the current status. Tests read those lists from their own thread
 * while the server thread writes them, and use await to poll for a condition with a 10 s limit.
 */
package com.ellabex.sdk;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Receives the SDK's batches on 127.0.0.1, undoing the XOR and the gzip, so tests read what was sent. */
final class TestCollector implements AutoCloseable {
    /**
     * Must match the key the SDK encodes with, or the bytes will not gunzip.
     */
    private static final byte[] KEY = "YOUR_XOR_KEY".getBytes(StandardCharsets.UTF_8);

    /**
     * Copy-on-write lists, since the server thread appends while tests iterate and poll.
     */
    final List<String> bodies = new CopyOnWriteArrayList<>();
    final List<String> encodingHeaders = new CopyOnWriteArrayList<>();
    volatile int status = 200;
    private final HttpServer server;

    TestCollector() throws IOException {
        // Port 0 lets the system pick a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            int answer = status; // read before the body shows, so a test that sees it may change status
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The key repeats over the body: byte i is XORed with KEY[i % KEY.length].
            for (int index = 0; index < body.length; index++) {
                body[index] ^= KEY[index % KEY.length];
            }
            // Stored as encoding/encryption; a missing header shows as null.
            encodingHeaders.add(exchange.getRequestHeaders().getFirst("Content-Encoding")
                    + "/" + exchange.getRequestHeaders().getFirst("X-Encryption"));
            bodies.add(new String(new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes(),
                    StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(answer, -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every row of every batch received, in order: [device, name, params, timestamp, event_time]. */
    List<JSONArray> rows() throws JSONException {
        List<JSONArray> rows = new ArrayList<>();
        for (String body : bodies) {
            JSONArray data = new JSONObject(body).getJSONArray("data");
            for (int index = 0; index < data.length(); index++) {
                rows.add(data.getJSONArray(index));
            }
        }
        return rows;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Polls every 20 ms; fail throws AssertionError, ending both the wait and the test.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                fail("condition not met within 10 s");
            }
            Thread.sleep(20);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
