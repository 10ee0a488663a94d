/*
 * Stand-in for the app's backend. Serves, on 127.0.0.1, the config and servers of a data file at
 * /api and /api/default, and at /ip the caller's address ("query") with the country of the data
 * file's server of that ip. Run alone: java stubs/api/ApiServer.java [data file] [port].
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "stubs/api.json", args.length > 1 ? Integer.parseInt(args[1]) : 8585);
        System.out.println("ApiServer on http://127.0.0.1:" + (args.length > 1 ? args[1] : "8585"));
    }

    public static HttpServer start(String dataFile, int port) throws IOException {
        String data = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", exchange -> send(exchange, data));
        server.createContext("/ip", exchange -> {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            // Each server is one flat object of the data file; the first of that ip answers.
            Matcher m = Pattern.compile("\\{[^{}]*\"ip\"\\s*:\\s*\"" + Pattern.quote(ip) + "\"[^{}]*}").matcher(data);
            String found = m.find() ? m.group() : "";
            send(exchange, "{\"query\": \"" + ip + "\", \"country\": \"" + field(found, "hostname")
                    + "\", \"countryCode\": \"" + field(found, "code") + "\"}");
        });
        server.start();
        return server;
    }

    private static String field(String object, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(object);
        return m.find() ? m.group(1) : "";
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
