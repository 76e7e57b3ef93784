/*
 * Stand-in for the app's server (a test peer, not the real service): answers /init with the
 * config file, 200 to /token, /log and any other path, and a file of the config's folder when a
 * GET names one. Prints one line a request: method, path, body.
 * Run: java stubs/server/ApiServer.java PORT CONFIG.json
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path config = Paths.get(args[1]);
        Path folder = config.toAbsolutePath().getParent();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> handle(exchange, config, folder));
        server.start();
        System.out.println("ApiServer listening on " + port);
    }

    public static void handle(HttpExchange exchange, Path config, Path folder) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + exchange.getRequestURI() + " " + body);
        byte[] answer = new byte[0];
        Path file = folder.resolve(path.substring(1));
        if (path.equals("/init")) {
            answer = Files.readAllBytes(config);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (method.equals("GET") && path.length() > 1 && Files.isRegularFile(file)) {
            answer = Files.readAllBytes(file);
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
