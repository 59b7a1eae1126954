/*
 * Asynchronous HTTP layer over java.net.http for the social web service. Reads send GET requests
 * and decode the JSON body into FriendModels types with Gson. Mutations POST a JSON object and
 * complete with null. Any status of 400 or above completes the future exceptionally with an
 * IllegalStateException, which FriendService inspects for ban messages. The base URL is read from
 * ConnectConfig on every request, so a changed setting applies to the next call.
 */
package com.dalnorex.multimcconnect.social;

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

public final class FriendWebClient {
    /**
     * One HttpClient is shared by every request in this class.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final Gson GSON = new GsonBuilder().create();

    private FriendWebClient() {
    }

    public static CompletableFuture<FriendModels.SocialState> fetchState(String username) {
        // The username is placed in the path, so it goes through encodePath.
        HttpRequest request = HttpRequest.newBuilder(URI.create(ConnectConfig.websiteUrl() + "/api/social/state/" + encodePath(username)))
                .GET()
                .build();
        return sendJson(request, FriendModels.SocialState.class);
    }

    public static CompletableFuture<FriendModels.ConversationState> fetchConversation(String username, String friend) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(ConnectConfig.websiteUrl() + "/api/social/conversation/"
                        + encodePath(username) + "/" + encodePath(friend)))
                .GET()
                .build();
        return sendJson(request, FriendModels.ConversationState.class);
    }

    public static CompletableFuture<Void> sendPresence(String username, String displayName, String state, String detail, String hostedServerName) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("displayName", displayName);
        payload.addProperty("state", state);
        payload.addProperty("detail", detail);
        payload.addProperty("hostedServerName", hostedServerName);
        return post("/api/social/presence", payload);
    }

    public static CompletableFuture<Void> sendFriendRequest(String from, String to, String fromDisplayName) {
        JsonObject payload = new JsonObject();
        payload.addProperty("from", from);
        payload.addProperty("to", to);
        payload.addProperty("fromDisplayName", fromDisplayName);
        return post("/api/social/request", payload);
    }

    public static CompletableFuture<Void> respondToRequest(String username, String from, boolean accept) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("from", from);
        payload.addProperty("accept", accept);
        return post("/api/social/request/respond", payload);
    }

    public static CompletableFuture<Void> sendMessage(String from, String to, String fromDisplayName, String message) {
        JsonObject payload = new JsonObject();
        payload.addProperty("from", from);
        payload.addProperty("to", to);
        payload.addProperty("fromDisplayName", fromDisplayName);
        payload.addProperty("message", message);
        return post("/api/social/message", payload);
    }

    public static CompletableFuture<Void> sendInvite(String from, String to, String fromDisplayName, String serverName, String connectUrl) {
        JsonObject payload = new JsonObject();
        payload.addProperty("from", from);
        payload.addProperty("to", to);
        payload.addProperty("fromDisplayName", fromDisplayName);
        payload.addProperty("serverName", serverName);
        payload.addProperty("connectUrl", connectUrl);
        return post("/api/social/invite", payload);
    }

    public static CompletableFuture<Void> removeFriend(String username, String friend) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("friend", friend);
        return post("/api/social/remove", payload);
    }

    public static CompletableFuture<Void> setFavorite(String username, String friend, boolean favorite) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("friend", friend);
        payload.addProperty("favorite", favorite);
        return post("/api/social/favorite", payload);
    }

    public static CompletableFuture<Void> dismissNotification(String username, String id) {
        JsonObject payload = new JsonObject();
        payload.addProperty("username", username);
        payload.addProperty("id", id);
        return post("/api/social/notification/dismiss", payload);
    }

    /**
     * The response body is read only so throwIfError can extract an error message; on success the
     * future completes with null.
     */
    private static CompletableFuture<Void> post(String path, JsonObject payload) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(ConnectConfig.websiteUrl() + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(payload), StandardCharsets.UTF_8))
                .build();
        // Connection failures from sendAsync and errors thrown by throwIfError both surface as
        // exceptional completion of the returned future.
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    throwIfError(response);
                    return null;
                });
    }

    /**
     * An empty success body decodes to null, which refreshNow treats as a failed fetch.
     */
    private static <T> CompletableFuture<T> sendJson(HttpRequest request, Class<T> type) {
        return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    throwIfError(response);
                    return GSON.fromJson(response.body(), type);
                });
    }

    private static void throwIfError(HttpResponse<String> response) {
        // Every status below 400 counts as success, including redirects that were not followed.
        if (response.statusCode() < 400) {
            return;
        }
        // Prefer the server's "error" text; fall back to the status code when the body is not usable.
        String errorMessage = null;
        // Example: a 404 with body {"error":"not found"} throws "not found", while a 500 with a
        // non-JSON body fails parsing and throws "HTTP 500".
        try {
            JsonObject object = GSON.fromJson(response.body(), JsonObject.class);
            if (object != null && object.has("error")) {
                // A non-primitive "error" value makes getAsString throw; the catch turns that into
                // the status-code fallback as well.
                errorMessage = object.get("error").getAsString();
            }
        } catch (Exception ignored) {
        }
        if (errorMessage != null) {
            throw new IllegalStateException(errorMessage);
        }
        throw new IllegalStateException("HTTP " + response.statusCode());
    }

    private static String encodePath(String value) {
        // URLEncoder does form encoding, so a space becomes "+". Normalized names contain only
        // a-z, 0-9 and underscore and pass through unchanged.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
