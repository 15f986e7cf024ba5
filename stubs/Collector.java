// A stand-in for the insights collector, the maker's server that can't be had here. It registers
// nodes, refreshes their tokens and takes uploaded archives, so the library and its example have
// something real to talk to. JDK only; run as: java stubs/Collector.java <port> <dir>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class Collector {

    private static final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/tokens", Collector::tokens);
        server.createContext("/api/v1/insights", exchange -> insights(exchange, dir));
        server.start();
        System.out.println("collector listening on http://127.0.0.1:" + port + ", saving archives under " + dir);
    }

    /** Registers a node (no Authorization) or refreshes a token it issued. */
    private static void tokens(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && !isIssued(authorization)) {
            respond(exchange, 401, "unknown token");
            return;
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        System.out.println((authorization == null ? "registered a node" : "refreshed a token"));
        respond(exchange, 201, token);
    }

    /** Takes a multipart upload of a gzip archive ("file") for a namespace ("namespace"). */
    private static void insights(HttpExchange exchange, Path dir) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!isIssued(exchange.getRequestHeaders().getFirst("Authorization"))) {
            respond(exchange, 401, "unknown token");
            return;
        }
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        parseMultipart(body, boundary, parts, fileNames);
        if (!parts.containsKey("file") || !parts.containsKey("namespace")) {
            respond(exchange, 400, "expected the parts file and namespace");
            return;
        }
        String namespace = new String(parts.get("namespace"), StandardCharsets.UTF_8);
        Path target = dir.resolve(namespace).resolve(Paths.get(fileNames.get("file")).getFileName());
        Files.createDirectories(target.getParent());
        Files.write(target, parts.get("file"));
        System.out.println("received " + target.getFileName() + " for namespace " + namespace
                + " with " + countLines(parts.get("file")) + " insight lines");
        respond(exchange, 200, "");
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> parts, Map<String, String> fileNames) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no leading CRLF, so start the search as if there were one.
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0) + delimiter.length - 2;
        while (true) {
            if (body[start] == '-' && body[start + 1] == '-') {
                return;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, delimiter, headersEnd);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = attribute(headers, "name");
            byte[] content = new byte[end - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            parts.put(name, content);
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                fileNames.put(name, fileName);
            }
            start = end + delimiter.length;
        }
    }

    private static String attribute(String headers, String attribute) {
        String key = " " + attribute + "=\"";
        int at = headers.indexOf(key);
        if (at < 0) {
            key = ";" + attribute + "=\"";
            at = headers.indexOf(key);
        }
        return at < 0 ? null : headers.substring(at + key.length(), headers.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        throw new IllegalArgumentException("malformed multipart body");
    }

    private static long countLines(byte[] archive) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(archive));
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return reader.lines().filter(line -> !line.isEmpty()).count();
        }
    }

    private static boolean isIssued(String authorization) {
        return authorization != null && authorization.startsWith("Bearer ")
                && issuedTokens.contains(authorization.substring("Bearer ".length()));
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
