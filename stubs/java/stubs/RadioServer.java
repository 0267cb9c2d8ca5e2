package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stand-in for the radio server behind http://radio.example/server/..., which can't be had here.
 * It serves a folder on loopback the way a directory-listing web server does: a folder answers
 * with an HTML listing of relative links, a file with its bytes, anything else with 404. The app
 * reaches it through the JVM's proxy setting (http.proxyHost / http.proxyPort), so the request
 * line carries the absolute URL and only its path is used.
 *
 * Alone: java stubs/java/stubs/RadioServer.java stubs/www [port]
 */
public final class RadioServer {
    private final Path root;
    private final HttpServer server;

    public RadioServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        Path p = root.resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        byte[] body;
        if (!p.startsWith(root) || !Files.exists(p)) {
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, body.length);
        } else {
            if (Files.isDirectory(p)) {
                body = listing(p).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            } else {
                body = Files.readAllBytes(p);
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            }
            ex.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String listing(Path dir) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><pre>\n<a href=\"../\">../</a>\n");
        try (Stream<Path> children = Files.list(dir).sorted()) {
            for (Path c : (Iterable<Path>) children::iterator) {
                String name = c.getFileName().toString() + (Files.isDirectory(c) ? "/" : "");
                String href = URLEncoder.encode(name, StandardCharsets.UTF_8)
                        .replace("+", "%20").replace("%2F", "/");
                html.append("<a href=\"").append(href).append("\">").append(name).append("</a>\n");
            }
        }
        return html.append("</pre></body></html>\n").toString();
    }

    public static void main(String[] args) throws IOException {
        RadioServer s = new RadioServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("http.proxyHost=127.0.0.1 http.proxyPort=" + s.port());
    }
}
