/*
 * Calls the website set in ConnectConfig: hosting or joining a tunnel posts a small JSON body and
 * parses the JSON reply into a session record. Requests go asynchronously through one shared
 * HttpClient, and a status of 400 or more fails the returned future with the reply's error text
 * when it has one. websocketUri builds the socket address from a session's websocket URL, a role
 * and a token.
 */
package com.dalnorex.multimcconnect.net;

import com.dalnorex.multimcconnect.config.ConnectConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public final class ConnectWebClient {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final Gson GSON = new GsonBuilder().create();

    private ConnectWebClient() {
    }

    public static CompletableFuture<HostTunnelSession> createHostTunnel(String serverName, String ownerName, String motd, String version) {
        JsonObject payload = new JsonObject();
        payload.addProperty("serverName", serverName);
        payload.addProperty("ownerName", ownerName);
        payload.addProperty("motd", motd);
        payload.addProperty("version", version);
        return post("/api/tunnel/host", payload, HostTunnelSession.class);
    }

    public static CompletableFuture<GuestTunnelSession> joinTunnel(String serverName) {
        JsonObject payload = new JsonObject();
        payload.addProperty("serverName", serverName);
        return post("/api/tunnel/join", payload, GuestTunnelSession.class);
    }

    public static String websocketUri(String websocketUrl, String serverName, String role, String token) {
        // Each value is URL-encoded, so a server named My World becomes server=My+World; the base
        // URL is used as given, and a null value throws NullPointerException.
        return websocketUrl + "?server=" + encode(serverName) + "&role=" + encode(role) + "&token=" + encode(token);
    }

    private static <T> CompletableFuture<T> post(String path, JsonObject payload, Class<T> type) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(ConnectConfig.websiteUrl() + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8))
                .build();
        return sendJson(request, type);
    }

    private static <T> CompletableFuture<T> sendJson(HttpRequest request, Class<T> type) {
        // The body is kept as a string so throwIfError can read it before Gson parses it; an
        // exception thrown here completes the future exceptionally rather than reaching the caller
        // directly.
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    throwIfError(response);
                    return GSON.fromJson(response.body(), type);
                });
    }

    private static void throwIfError(HttpResponse<String> response) {
        // The default client does not follow redirects, so a 3xx reply also counts as success and
        // its body is parsed.
        if (response.statusCode() < 400) {
            return;
        }
        String errorMessage = null;
        // Any parsing problem is ignored so the status fallback is used; a 502 with an HTML page
        // ends as HTTP 502.
        try {
            JsonObject object = GSON.fromJson(response.body(), JsonObject.class);
            if (object != null && object.has("error")) {
                errorMessage = object.get("error").getAsString();
            }
        } catch (Exception ignored) {
        }
        if (errorMessage != null) {
            throw new IllegalStateException(errorMessage);
        }
        throw new IllegalStateException("HTTP " + response.statusCode());
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    public record HostTunnelSession(String serverName, String pageUrl, String websocketUrl, String hostToken) {
    }

    public record GuestTunnelSession(String serverName, String websocketUrl, String guestToken) {
    }
}
