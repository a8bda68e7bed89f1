// Replacement for the host-list server (storage.example, not reachable here): serves one CSV file over HTTP
// on this machine with Last-Modified and ETag, and answers 304 when a request's validators match the file.
package example.storage;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

public class HostListServer {
    public static final String PATH = "/list/host_lite.csv";

    private final File csv;
    private final HttpServer server;

    public HostListServer(File csv) throws IOException {
        this.csv = csv;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = Files.readAllBytes(csv.toPath());
        Instant modified = Instant.ofEpochSecond(csv.lastModified() / 1000);
        String eTag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        Headers headers = exchange.getResponseHeaders();
        headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atOffset(ZoneOffset.UTC)));
        headers.set("ETag", eTag);
        if (notModified(exchange.getRequestHeaders(), eTag, modified)) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    // If-None-Match, when sent, decides alone; else If-Modified-Since matches when the file is no newer.
    private static boolean notModified(Headers request, String eTag, Instant modified) {
        String ifNoneMatch = request.getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            return Arrays.asList(ifNoneMatch.split("\\s*,\\s*")).contains(eTag);
        }
        String ifModifiedSince = request.getFirst("If-Modified-Since");
        try {
            return ifModifiedSince != null
                    && !modified.isAfter(ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
