// Stands in for the app's API servers and the IP lookup service: a small HTTP
// server that the JVM reaches as its HTTP proxy. It answers from a data file;
// the request's Host header picks the dataset ("api" or "ip") to answer from.
// The API hosts also serve the flag images that the data names, from the PNG
// files of flags/ beside the data file. HTTPS requests come as CONNECT tunnels
// to a TLS server with a certificate made at start for the data's hosts, which
// the JVM is then set to trust, as a device trusts a certificate put on it.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    private static final String[] SYSTEM_PROPERTIES = {
        "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
        "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"
    };

    private static final String STORE_PASSWORD = "stand-in";

    /** The data file's content; read on every request, so it may be changed live. */
    public final JsonObject data;

    /** Parameters of the reports received, by path ("/status", "/usage", "/feedback", "/report"). */
    public final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    private final Gson gson = new Gson();
    private final AtomicInteger open = new AtomicInteger();
    private volatile long lastActivity;
    private final Path flags;
    private HttpServer server;
    private HttpsServer tlsServer;
    private ServerSocket tunnels;
    private ExecutorService executor;

    public ApiServer(String dataPath) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(dataPath), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, JsonObject.class);
        }
        if (data == null) {
            throw new IOException("empty data file: " + dataPath);
        }
        flags = Paths.get(dataPath).toAbsolutePath().resolveSibling("flags");
        for (String path : new String[] {"/status", "/usage", "/feedback", "/report"}) {
            received.put(path, Collections.synchronizedList(new ArrayList<Map<String, String>>()));
        }
    }

    public int start() throws IOException {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                open.incrementAndGet();
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, null);
                } finally {
                    exchange.close();
                    lastActivity = System.currentTimeMillis();
                    open.decrementAndGet();
                }
            }
        };
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        for (HttpServer each : new HttpServer[] {server, tlsServer}) {
            each.createContext("/", handler);
            each.setExecutor(executor);
            each.start();
        }
        tunnels = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                acceptTunnels();
            }
        });
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
        return server.getAddress().getPort();
    }

    /**
     * A key and certificate for the data's hosts, made with the JDK's keytool; the JVM trusts the
     * store from now on.
     */
    private SSLContext tlsContext() throws IOException {
        Path store = Files.createTempDirectory("apiserver").resolve("hosts.p12");
        store.getParent().toFile().deleteOnExit();
        store.toFile().deleteOnExit();
        StringBuilder names = new StringBuilder("SAN=dns:localhost");
        JsonObject hosts = object(data, "hosts");
        if (hosts != null) {
            for (String host : hosts.keySet()) {
                names.append(",dns:").append(host);
            }
        }
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
                "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=API stand-in", "-ext", names.toString()).inheritIO().start();
        try {
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store)) {
                keys.load(in, STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            // The JDK sets up its TLS tables on first use: here, before Robolectric puts Conscrypt
            // first among the providers, whose EC parameters the tables can't be built with
            context.createSSLEngine();
            System.setProperty("javax.net.ssl.trustStore", store.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return context;
        } catch (InterruptedException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers each CONNECT with 200 and joins the client to the TLS server. */
    private void acceptTunnels() {
        while (!tunnels.isClosed()) {
            try {
                final Socket client = tunnels.accept();
                lastActivity = System.currentTimeMillis();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        tunnel(client);
                    }
                });
            } catch (IOException | RuntimeException e) {
                // closed at stop, or no thread left for the connection
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket tls = new Socket("127.0.0.1", tlsServer.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            // The request head ends with an empty line
            int last = 0;
            int c;
            while ((c = in.read()) >= 0 && !(c == '\n' && last == '\n')) {
                if (c != '\r') {
                    last = c;
                }
            }
            OutputStream out = client.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            final InputStream fromTls = tls.getInputStream();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        fromTls.transferTo(out);
                    } catch (IOException e) {
                        // either side closed
                    }
                }
            });
            in.transferTo(tls.getOutputStream());
        } catch (IOException e) {
            // either side closed
        } finally {
            try {
                client.close();
            } catch (IOException ignore) {
            }
        }
    }

    /** Whether no request has been open, and no tunnel opened, for the given time. */
    public boolean quietFor(long millis) {
        return open.get() == 0 && System.currentTimeMillis() - lastActivity >= millis;
    }

    public void stop() {
        if (server == null) {
            return;
        }
        String port = String.valueOf(server.getAddress().getPort());
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnels.close();
        } catch (IOException ignore) {
        }
        executor.shutdownNow();
        server = null;
        if (port.equals(System.getProperty("http.proxyPort"))) {
            for (String name : SYSTEM_PROPERTIES) {
                System.clearProperty(name);
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(method)) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || type.contains("x-www-form-urlencoded")) {
                params.putAll(parseForm(readBody(exchange.getRequestBody())));
            }
        }
        JsonElement answer;
        boolean api;
        synchronized (data) {
            JsonObject dataset = dataset(exchange);
            api = dataset != null && dataset != object(data, "ip");
            answer = dataset == null ? null : answer(dataset, method, path, params);
        }
        Path image = api && method.equals("GET") && path.matches("/flags/[a-z]+\\.png") ? flags.resolve(path.substring(7)) : null;
        if (image != null && Files.isRegularFile(image)) {
            send(exchange, 200, Files.readAllBytes(image), "image/png");
        } else if (answer == null) {
            send(exchange, 404, null);
        } else {
            send(exchange, 200, gson.toJson(answer));
        }
    }

    /** The dataset named by the Host header through "hosts", or null. */
    private JsonObject dataset(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = exchange.getRequestURI().getHost();
        }
        JsonObject hosts = object(data, "hosts");
        if (host == null || hosts == null) {
            return null;
        }
        JsonElement name = hosts.get(stripPort(host).toLowerCase());
        if (name == null || !name.isJsonPrimitive()) {
            return null;
        }
        return object(data, name.getAsString());
    }

    /** The answer to a request, or null for 404. */
    private JsonElement answer(JsonObject dataset, String method, String path,
                               Map<String, String> params) {
        boolean ip = dataset == object(data, "ip");
        if (ip || path.equals("/json")) {
            return ip && path.equals("/json") && method.equals("GET") ? dataset : null;
        }
        if (method.equals("GET")) {
            switch (path) {
                case "/regions":
                    return dataset.get("regions");
                case "/servers":
                    return servers(dataset, "host", stripPort(param(params, "ip")));
                case "/country":
                    return servers(dataset, "country", param(params, "iso"));
                case "/server":
                    return serverById(dataset, param(params, "id"));
                case "/profile":
                    return entry(dataset, "profiles", param(params, "type"));
                case "/update":
                    return entry(dataset, "updates", param(params, "package"));
                default:
                    return null;
            }
        }
        if (method.equals("POST")) {
            switch (path) {
                case "/status":
                case "/usage":
                    received.get(path).add(params);
                    return new JsonPrimitive("ok");
                case "/report":
                    received.get(path).add(params);
                    return new JsonPrimitive(1);
                case "/feedback":
                    return new JsonPrimitive(feedback(param(params, "feedback")));
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Servers whose "host" (port stripped) equals value, or whose "country"
     * equals value ignoring case (all servers when value is empty).
     */
    private JsonArray servers(JsonObject dataset, String field, String value) {
        JsonArray all = array(dataset, "servers");
        if (all == null) {
            return null;
        }
        boolean country = field.equals("country");
        JsonArray result = new JsonArray();
        for (JsonElement server : all) {
            if (!server.isJsonObject()) {
                continue;
            }
            if (country && value.isEmpty()) {
                result.add(server);
                continue;
            }
            JsonElement fieldValue = server.getAsJsonObject().get(field);
            if (fieldValue == null || !fieldValue.isJsonPrimitive()) {
                continue;
            }
            String text = fieldValue.getAsString();
            if (country ? text.equalsIgnoreCase(value) : stripPort(text).equals(value)) {
                result.add(server);
            }
        }
        return result;
    }

    private JsonElement serverById(JsonObject dataset, String id) {
        JsonArray all = array(dataset, "servers");
        if (all == null) {
            return null;
        }
        for (JsonElement server : all) {
            if (server.isJsonObject()) {
                JsonElement serverId = server.getAsJsonObject().get("id");
                if (serverId != null && serverId.isJsonPrimitive() && serverId.getAsString().equals(id)) {
                    return server;
                }
            }
        }
        return null;
    }

    /** The entry key of the object group in the dataset, or null. */
    private JsonElement entry(JsonObject dataset, String group, String key) {
        JsonObject entries = object(dataset, group);
        return entries == null ? null : entries.get(key);
    }

    /** Records the feedback's fields and tells whether it is complete (1) or not (0). */
    private int feedback(String text) {
        JsonObject feedback;
        try {
            JsonElement parsed = gson.fromJson(text, JsonElement.class);
            if (parsed == null || !parsed.isJsonObject()) {
                return 0;
            }
            feedback = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return 0;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : feedback.entrySet()) {
            JsonElement value = field.getValue();
            fields.put(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        received.get("/feedback").add(fields);
        double rating = 0;
        try {
            rating = Double.parseDouble(fields.get("rating"));
        } catch (RuntimeException e) {
            // missing or not a number: no rating
        }
        String message = fields.get("message");
        return rating > 0 && message != null && !message.trim().isEmpty() ? 1 : 0;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String param(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? "" : value.trim();
    }

    /** "name:port" to "name"; leaves bracketed IPv6 literals whole. */
    private static String stripPort(String host) {
        int colon = host.lastIndexOf(':');
        if (colon < 0 || host.lastIndexOf(']') > colon) {
            return host;
        }
        return host.substring(0, colon);
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement element = parent.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject parent, String name) {
        JsonElement element = parent.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }
}
