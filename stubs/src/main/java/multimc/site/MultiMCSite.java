// Stand-in for the MultiMC website: keeps its state in memory and serves the API the mod calls.
package multimc.site;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public final class MultiMCSite {
    private static final Gson GSON = new Gson();

    private final int requestedPort;
    private final int requestedWsPort;
    private final String devPassword;
    private final SiteState state = new SiteState();
    private HttpServer http;
    private TunnelSockets sockets;
    private ExecutorService executor;
    private int port;
    private int wsPort;

    public MultiMCSite(int port, int wsPort, String devPassword) {
        this.requestedPort = port;
        this.requestedWsPort = wsPort;
        this.devPassword = devPassword;
    }

    /** Binds both servers on 127.0.0.1 (port 0 = a free port) and returns once both accept connections. */
    public synchronized void start() throws IOException {
        if (http != null) {
            throw new IllegalStateException("Already started.");
        }
        wsPort = requestedWsPort != 0 ? requestedWsPort : freePort();
        sockets = new TunnelSockets(wsPort, state);
        state.sockets = sockets;
        sockets.start();
        try {
            sockets.awaitStarted();
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        } catch (IOException | InterruptedException error) {
            stopSockets();
            throw error instanceof IOException io ? io : new IOException(error);
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "MultiMCSite-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        stopSockets();
    }

    private void stopSockets() {
        if (sockets != null) {
            try {
                sockets.shutdown();
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
            sockets = null;
        }
    }

    public int port() {
        return port;
    }

    public int wsPort() {
        return wsPort;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    public String websocketUrl() {
        return "ws://127.0.0.1:" + wsPort + "/tunnel";
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object response;
        try {
            response = route(exchange);
        } catch (SiteState.Failure failure) {
            status = failure.status;
            response = Map.of("error", failure.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException error) {
            status = 400;
            response = Map.of("error", "Invalid JSON body.");
        } catch (RuntimeException error) {
            status = 500;
            response = Map.of("error", "Internal error: " + error);
        }
        byte[] bytes = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws IOException {
        List<String> path = segments(exchange.getRequestURI().getRawPath());
        String joined = "/" + String.join("/", path);
        if (joined.startsWith("/api/dev/") && !devPassword.equals(exchange.getRequestHeaders().getFirst("x-dev-password"))) {
            throw new SiteState.Failure(401, "Wrong dev password.");
        }
        if (exchange.getRequestMethod().equals("GET")) {
            if (joined.equals("/api/dev/state")) {
                return state.devState();
            } else if (path.size() == 4 && joined.startsWith("/api/social/state/")) {
                return state.socialState(path.get(3));
            } else if (path.size() == 5 && joined.startsWith("/api/social/conversation/")) {
                return state.conversationState(path.get(3), path.get(4));
            }
        } else if (exchange.getRequestMethod().equals("POST")) {
            JsonObject body = body(exchange);
            switch (joined) {
                case "/api/tunnel/host" -> {
                    return state.host(body, url(), websocketUrl());
                }
                case "/api/tunnel/join" -> {
                    return state.join(body, websocketUrl());
                }
                case "/api/social/presence" -> state.presence(body);
                case "/api/social/request" -> state.request(body);
                case "/api/social/request/respond" -> state.respond(body);
                case "/api/social/message" -> state.message(body);
                case "/api/social/invite" -> state.invite(body);
                case "/api/social/remove" -> state.remove(body);
                case "/api/social/favorite" -> state.favorite(body);
                case "/api/social/notification/dismiss" -> state.dismiss(body);
                case "/api/dev/tunnel/delete" -> state.deleteTunnel(body);
                case "/api/dev/world/delete" -> state.deleteWorld(body);
                case "/api/dev/ban" -> state.ban(body);
                case "/api/dev/unban" -> state.unban(body);
                default -> throw new SiteState.Failure(404, "Not found.");
            }
            return Map.of("ok", true);
        }
        throw new SiteState.Failure(404, "Not found.");
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) {
            return new JsonObject();
        }
        JsonElement element = JsonParser.parseString(text);
        if (!element.isJsonObject()) {
            throw new SiteState.Failure(400, "Invalid JSON body.");
        }
        return element.getAsJsonObject();
    }

    private static List<String> segments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String part : rawPath.split("/")) {
            if (!part.isEmpty()) {
                segments.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
            }
        }
        return segments;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>(Map.of("--port", "8080", "--ws-port", "8081", "--dev-password", "dev"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!options.containsKey(args[i])) {
                throw new IllegalArgumentException("Unknown option " + args[i] + " (use --port, --ws-port, --dev-password).");
            }
            options.put(args[i], args[i + 1]);
        }
        MultiMCSite site = new MultiMCSite(Integer.parseInt(options.get("--port")), Integer.parseInt(options.get("--ws-port")),
                options.get("--dev-password"));
        site.start();
        Runtime.getRuntime().addShutdownHook(new Thread(site::stop, "MultiMCSite-shutdown"));
        System.out.println("MultiMC site listening on " + site.url() + " (tunnel sockets " + site.websocketUrl() + ")");
    }
}
