/*
 * Sends admin requests to the website's dev endpoints over HTTP. Each request is built by
 * requestBuilder from the configured base URL plus a path, with the password sent in a header.
 * fetchState does a GET and parses the JSON reply into DevState. The action methods POST a small
 * JSON body and complete with null. Any status of 400 or more makes the returned future fail with
 * an IllegalStateException whose message comes from the server's "error" field when there is one.
 */
package com.dalnorex.multimcconnect.net;

import com.dalnorex.multimcconnect.config.ConnectConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public final class DevWebClient {
    /**
     * One shared client serves every request this class sends.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final Gson GSON = new GsonBuilder().create();

    private DevWebClient() {
    }

    /**
     * Resolves to the parsed state. Because DevState's arrays have initializers, a reply that
     * omits "worlds" or "players" still yields empty arrays rather than null.
     */
    public static CompletableFuture<DevState> fetchState(String password) {
        HttpRequest request = requestBuilder("/api/dev/state", password)
                .GET()
                .build();
        return sendJson(request, DevState.class);
    }

    /**
     * Resolves to null on success. Callers only learn the outcome from whether the future fails.
     */
    public static CompletableFuture<Void> deleteTunnel(String password, String serverName) {
        JsonObject body = new JsonObject();
        body.addProperty("serverName", serverName);
        return post("/api/dev/tunnel/delete", password, body);
    }

    public static CompletableFuture<Void> deleteWorld(String password, String serverName, String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("serverName", serverName);
        body.addProperty("reason", reason);
        return post("/api/dev/world/delete", password, body);
    }

    public static CompletableFuture<Void> banPlayer(String password, String username, String reason) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("reason", reason);
        return post("/api/dev/ban", password, body);
    }

    public static CompletableFuture<Void> unbanPlayer(String password, String username) {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        return post("/api/dev/unban", password, body);
    }

    /**
     * The response body is ignored on success, and the future holds null. Errors surface through
     * throwIfError, inside thenApply.
     */
    private static CompletableFuture<Void> post(String path, String password, JsonObject body) {
        HttpRequest request = requestBuilder(path, password)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8))
                .build();
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            throwIfError(response);
            return null;
        });
    }

    /**
     * The base URL is read from config on every call, so a changed websiteUrl applies to the next
     * request. An invalid combined URI throws here, synchronously, before any future exists.
     */
    private static HttpRequest.Builder requestBuilder(String path, String password) {
        return HttpRequest.newBuilder(URI.create(ConnectConfig.websiteUrl() + path))
                .header("x-dev-password", password);
    }

    /**
     * Gson errors on a malformed success body also complete the future exceptionally, since they
     * are thrown inside thenApply.
     */
    private static <T> CompletableFuture<T> sendJson(HttpRequest request, Class<T> type) {
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            throwIfError(response);
            return GSON.fromJson(response.body(), type);
        });
    }

    /**
     * Any status below 400, including redirects, counts as success. For errors, the body is parsed
     * as a JSON object. A non-JSON body, such as an HTML error page, is swallowed by the catch, so
     * a 503 becomes the message "HTTP 503".
     */
    private static void throwIfError(HttpResponse<String> response) {
        if (response.statusCode() < 400) {
            return;
        }
        String errorMessage = null;
        try {
            JsonObject object = GSON.fromJson(response.body(), JsonObject.class);
            if (object != null && object.has("error")) {
                errorMessage = object.get("error").getAsString();
            }
        } catch (Exception ignored) {
        }
        // Thrown inside thenApply, this reaches callers wrapped in a CompletionException.
        throw new IllegalStateException(errorMessage != null ? errorMessage : "HTTP " + response.statusCode());
    }

    /**
     * The field initializers supply defaults for keys missing from the JSON reply.
     */
    public static final class DevState {
        public DevWorld[] worlds = new DevWorld[0];
        public DevPlayer[] players = new DevPlayer[0];
    }

    public static final class DevWorld {
        public String serverName = "";
        public String ownerName = "";
        public String ownerUsername = "";
        public String motd = "";
        public String version = "";
        public String updatedAt = "";
        public boolean online;
    }

    public static final class DevPlayer {
        public String username = "";
        public String displayName = "";
        public boolean online;
        public String activityState = "";
        public String activityDetail = "";
        public String hostedServerName = "";
        public boolean banned;
        public String banReason = "";
    }
}
