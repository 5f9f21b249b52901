/*
 * Runs a JDK HttpServer on a free loopback port and serves byte arrays by exact request path. It
 * records each request's Range header in ranges and honours a start-only byte range unless
 * ignoreRanges is set. Tests fill files and read ranges from the test thread while the server's
 * own thread answers. close stops the server without delay.
 */
package com.obvovel.gcs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: serves byte arrays on 127.0.0.1, honouring "Range: bytes=N-" (416 past the end)
 * unless told to ignore it; anything else is 404.
 */
class FileServer implements AutoCloseable {
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> ranges = new HashMap<>();
    boolean ignoreRanges;
    private final HttpServer server;

    FileServer() throws IOException {
        // Port 0 lets the OS pick a free port; url reads the bound port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = files.get(path);
            String range = exchange.getRequestHeaders().getFirst("Range");
            // The header is recorded for every request, 404s included. A later request to the same
            // path overwrites it, and a request without the header stores null.
            ranges.put(path, range);
            int code = body == null ? 404 : 200;
            if (body != null && range != null && !ignoreRanges) {
                // Only the open-ended form is parsed as a start offset: stripping all non-digits
                // turns bytes=5000- into 5000.
                int from = Integer.parseInt(range.replaceAll("\\D", ""));
                // For a 20000-byte file, a start of 5000 gives 206 with the last 15000 bytes. A
                // start of 20000 or more gives 416 with no body.
                code = from < body.length ? 206 : 416;
                body = code == 206 ? Arrays.copyOfRange(body, from, body.length) : null;
            }
            // For HttpServer, a length of -1 means no body at all, whereas 0 would mean a chunked
            // body of any length.
            exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override public void close() {
        server.stop(0);
    }
}
