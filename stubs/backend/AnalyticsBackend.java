/*
 * Stand-in for the analytics and marketing backend the SDK (com.norlenor / com.dorbevex) talks to:
 * a small HTTP server on 127.0.0.1 that answers the SDK's requests in the shapes its
 * RequestManager reads. It authenticates API keys, keeps every request it receives, gives session
 * ids, and serves campaigns and files only from what is given to it.
 *
 * Run it alone: java -cp <classpath> backend.AnalyticsBackend [port] [api key ...]
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalyticsBackend {
    private final HttpServer server;
    private final Set<String> apiKeys;
    private final String countryCode;
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final AtomicInteger lastSessionId = new AtomicInteger();
    private volatile JsonArray campaigns = new JsonArray();

    public AnalyticsBackend(int port, String countryCode, String... apiKeys) throws IOException {
        this.countryCode = countryCode;
        this.apiKeys = new HashSet<>(Arrays.asList(apiKeys));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String[] keys = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[]{"local-key"};
        AnalyticsBackend backend = new AnalyticsBackend(port, "PT", keys);
        System.out.println("Analytics backend stand-in on http://" + backend.getDomain() + " for keys " + Arrays.toString(keys));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * What the SDK's configuration takes as its environment domain (without a subdomain).
     */
    public String getDomain() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The campaigns the next campaign requests get.
     */
    public void setCampaigns(JsonArray campaigns) {
        this.campaigns = campaigns;
    }

    /**
     * Serves the bytes at the returned URL.
     */
    public synchronized String serveFile(String name, byte[] content) {
        files.put(name, content);
        return "http://" + getDomain() + "/files/" + name;
    }

    /**
     * The JSON bodies received on that path, oldest first.
     */
    public synchronized List<JsonObject> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /**
     * Waits until at least count bodies arrived on that path.
     */
    public synchronized List<JsonObject> await(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received(path).size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            byte[] file;
            synchronized (this) {
                file = files.get(path.substring("/files/".length()));
            }
            respond(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            return;
        }
        JsonObject body = parse(read(exchange.getRequestBody()));
        synchronized (this) {
            received.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
            notifyAll();
        }
        boolean knownKey = body.has("api_key") && apiKeys.contains(body.get("api_key").getAsString());
        JsonObject answer = new JsonObject();
        if (path.equals("/api/deployment")) {
            JsonObject result = new JsonObject();
            result.addProperty("countryCode", countryCode);
            result.addProperty("service_domain", knownKey ? "local" : "invalid");
            answer.addProperty("success", true);
            answer.add("result", result);
        } else if (!path.startsWith("/api/")) {
            respond(exchange, 404, "{\"success\":false}".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (!knownKey) {
            answer.addProperty("success", false);
            answer.addProperty("errorCode", 1);
        } else {
            answer.addProperty("success", true);
            if (path.equals("/api/sessionId")) {
                JsonObject result = new JsonObject();
                result.addProperty("sessionId", "s-" + lastSessionId.incrementAndGet());
                answer.add("result", result);
            } else if (path.equals("/api/campaigns")) {
                JsonObject result = new JsonObject();
                result.add("campaigns", campaigns);
                answer.add("result", result);
            } else if (path.equals("/api/heapdump")) {
                answer.addProperty("send_file", false);
            }
        }
        respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject parse(byte[] bytes) {
        try {
            JsonElement element = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
