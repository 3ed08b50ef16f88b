package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, on this machine: one HTTPS server on port 443 that
 * answers for the panel (panel.example), the weather services (ipapi.co, geocoding-api and api of
 * open-meteo.com) and the games feed (games.example) by the Host header, and the Xtream Codes
 * server on http://xtream.example:8080. The host names reach it through the JVM's hosts file
 * (-Djdk.net.hosts.file=stubs/hosts) and the app trusts its certificate through
 * -Djavax.net.ssl.trustStore=stubs/trust.p12. Every answer is computed from the files in
 * stubs/data and the current time.
 */
public final class StandIn {
    public static final Path DATA = Paths.get("stubs", "data");
    public static final int XTREAM_PORT = 8080;
    private static final Map<String, HttpHandler> HOSTS = new HashMap<>();
    private static boolean started;

    private StandIn() {}

    /** Starts the servers once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) return;
        HOSTS.put("panel.example", new Panel());
        HOSTS.put("xtream.example", new Xtream());
        HOSTS.put("games.example", new Games());
        Weather weather = new Weather();
        for (String host : new String[]{"ipapi.co", "geocoding-api.open-meteo.com", "api.open-meteo.com"}) HOSTS.put(host, weather);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "standin".toCharArray();
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("panel.example"), 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", StandIn::dispatch);
        https.setExecutor(Executors.newCachedThreadPool(daemon()));
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("xtream.example"), XTREAM_PORT), 64);
        http.createContext("/", StandIn::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        http.start();
        started = true;
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; };
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
        HttpHandler handler = HOSTS.get(host);
        try {
            if (handler == null) send(exchange, 404, "text/plain", "unknown host " + host);
            else handler.handle(exchange);
        } catch (Exception error) {
            send(exchange, 500, "text/plain", String.valueOf(error));
        } finally {
            exchange.close();
        }
    }

    /** The query parameters (and, for a form POST, the body's) of a request, decoded. */
    public static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((raw == null ? "" : raw) + "&" + body).split("&")) {
            int equals = part.indexOf('=');
            if (part.isEmpty() || equals == 0) continue;
            String key = equals < 0 ? part : part.substring(0, equals);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), equals < 0 ? "" : URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    public static String read(String name) throws IOException { return Files.readString(DATA.resolve(name)); }

    public static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void json(HttpExchange exchange, Object value) throws IOException { send(exchange, 200, "application/json", String.valueOf(value)); }

    /** Serves a file with HTTP Range support, as media servers do. */
    public static void file(HttpExchange exchange, Path path, String type) throws IOException {
        if (!Files.isRegularFile(path)) { send(exchange, 404, "text/plain", "not found"); return; }
        long length = Files.size(path), from = 0, to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", 2);
            // Only one range is read. A header listing several ranges, or holding a non-number,
            // fails to parse and dispatch answers 500, where an HTTP server would serve the ranges
            // or ignore the header and send the whole file.
            from = bounds[0].isEmpty() ? Math.max(0, length - Long.parseLong(bounds[1])) : Long.parseLong(bounds[0]);
            if (!bounds[0].isEmpty() && bounds.length > 1 && !bounds[1].isEmpty()) to = Math.min(to, Long.parseLong(bounds[1]));
            if (from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : to - from + 1);
        if (head) return;
        try (RandomAccessFile in = new RandomAccessFile(path.toFile(), "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buffer = new byte[16384];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }
}
