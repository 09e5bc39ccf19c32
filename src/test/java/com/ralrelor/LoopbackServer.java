/*
 * Serves in-memory bodies over HTTP on the loopback address at a port the system picks, and starts
 * serving as soon as it is built, so url() works right away. The handler reads the three public
 * maps on every request, so a test can fill or change them before or while requests arrive.
 * close() stops it with no grace period.
 */
package com.ralrelor;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A file server on 127.0.0.1 for tests: serves the bodies put under their paths (after a path's delay), 404 else. */
public class LoopbackServer implements AutoCloseable {
    /**
     * Keyed by the request path only, so a query string in the url does not change which body is
     * served.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Map<String, String> types = new ConcurrentHashMap<>();
    public final Map<String, Long> delays = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 asks the system for a free port; url() reads back the one it chose.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                // A path with no delay waits 0 ms; an interrupt restores the flag and the response
                // is still sent.
                Thread.sleep(delays.getOrDefault(exchange.getRequestURI().getPath(), 0L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            String type = types.get(exchange.getRequestURI().getPath());
            if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // A length of -1 tells HttpServer there is no body, so HEAD gets only headers and an
            // unknown path gets an empty 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || head ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null && !head) out.write(body);
            }
        });
        server.start();
    }

    /**
     * Stores the text as UTF-8 and returns this so several puts can be chained.
     */
    public LoopbackServer put(String path, String text) {
        files.put(path, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /**
     * path should start with "/", as it is appended right after the port.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
