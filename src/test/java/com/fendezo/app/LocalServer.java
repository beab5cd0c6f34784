/*
 * Runs a JDK HttpServer on a free loopback port whose single root context handles every request
 * path. The handler logs the method and URI, keeps the last X-Test header and body, and answers
 * with the bytes in files for the path, or 404. Tests fill files first, point the worker at
 * url(path), then read the recorded fields.
 */
package com.fendezo.app;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A game/update server on 127.0.0.1: serves fixed files by path (404 otherwise) and logs requests. */
public class LocalServer implements AutoCloseable {
    /**
     * A concurrent map, since server threads read it while the test thread writes it.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor, both in the handler and in requests().
     */
    public final List<String> requests = new ArrayList<>();
    /**
     * Volatile because the server thread writes these and the test thread reads them.
     */
    public volatile String lastBody;
    public volatile String lastHeader;
    private final HttpServer server;

    public LocalServer() throws Exception {
        // Port 0 lets the OS pick a free port; url reads the real port back from the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so unknown paths also reach this handler and get
        // 404.
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
            lastHeader = exchange.getRequestHeaders().getFirst("X-Test");
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The body is drained before replying, which is what lets post data be recorded as
            // lastBody.
            in.transferTo(body);
            lastBody = body.toString("UTF-8");
            // Looks up by path only, so a query string does not change which file is served.
            byte[] data = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body for 404; otherwise a fixed length equal to the file
            // size.
            exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
            if (data != null) {
                OutputStream out = exchange.getResponseBody();
                out.write(data);
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns a copy, so callers can read it while the server keeps adding to the log.
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() {
        // Stops at once without waiting for exchanges in progress.
        server.stop(0);
    }
}
