/*
 * Stand-in for the app's config server (JDK only; the real server is not to be had). For the
 * package a request names, it answers the settings page's link rows (SettingLinkService) and the
 * pages' ad control data from that package's folder under the data folder, and it serves the
 * files that APK and web links point at from data/files.
 *
 * Start: java stubs/server/ConfigServer.java [port] [data folder]
 * (defaults: 8089 and stubs/server/data; it listens on this machine's loopback address only)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/server/data");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/setting/links", exchange -> send(exchange, packageFile(data, exchange, "links.json")));
        server.createContext("/ad/pages", exchange -> send(exchange, packageFile(data, exchange, "pages.json")));
        server.createContext("/files/", exchange ->
            send(exchange, data.resolve("files").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName())));
        server.start();
        System.out.println("Config server listening on " + server.getAddress());
    }

    /** The asked package's file, or null when the package name is missing or not a package name. */
    private static Path packageFile(Path data, HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2 && keyValue[0].equals("package")) {
                String pkg = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                return pkg.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*") ? data.resolve(pkg).resolve(name) : null;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, Path file) throws IOException {
        try (exchange) {
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json")
                ? "application/json; charset=utf-8" : file.toString().endsWith(".html")
                ? "text/html; charset=utf-8" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
