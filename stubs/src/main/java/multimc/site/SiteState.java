// Stand-in for the MultiMC website's database: players, friends, messages, notifications and worlds, in memory.
package multimc.site;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.java_websocket.WebSocket;

import java.time.Instant;
import java.util.*;

/** Every method locks this object; TunnelSockets locks it too while it touches a world's sockets. */
final class SiteState {
    static final long ONLINE_WINDOW_MS = 15_000;

    /** A refused call: answered with this status and {"error": message}. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Player {
        final String username;
        String displayName;
        String state = "", detail = "", hostedServerName = "", banReason = "";
        long lastSeen;
        boolean banned;
        final Set<String> friends = new TreeSet<>();
        final Set<String> favorites = new HashSet<>();
        final List<Notice> notifications = new ArrayList<>();

        Player(String username) {
            this.username = username;
            this.displayName = username;
        }

        boolean known() {
            return lastSeen != 0;
        }

        boolean online() {
            return lastSeen != 0 && System.currentTimeMillis() - lastSeen < ONLINE_WINDOW_MS;
        }
    }

    /** Serialized as FriendModels.NotificationView. */
    static final class Notice {
        String id = UUID.randomUUID().toString(), createdAt = Instant.now().toString();
        String type, from, message, serverName, connectUrl;
        transient String fromUsername;

        Notice(String type, String fromUsername, String from, String message, String serverName, String connectUrl) {
            this.type = type;
            this.fromUsername = fromUsername;
            this.from = from;
            this.message = message;
            this.serverName = serverName;
            this.connectUrl = connectUrl;
        }
    }

    /** Serialized as FriendModels.MessageView. */
    static final class Message {
        String id = UUID.randomUUID().toString();
        String type, from, to, message, serverName, connectUrl;
        String createdAt = Instant.now().toString();
    }

    record Request(String from, String to, String fromDisplayName, String createdAt) {
    }

    static final class World {
        final String serverName;
        String ownerName = "", ownerUsername = "", motd = "", version = "", updatedAt = "";
        String hostToken = newToken();
        final Set<String> guestTokens = new HashSet<>();
        WebSocket host, guest;

        World(String serverName) {
            this.serverName = serverName;
        }
    }

    private final Map<String, Player> players = new TreeMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, List<Message>> conversations = new HashMap<>();
    private final Map<String, World> worlds = new TreeMap<>();
    TunnelSockets sockets;

    static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "");
    }

    static String normalizeServer(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "");
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String str(JsonObject body, String key) {
        JsonElement element = body.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    static boolean bool(JsonObject body, String key) {
        JsonElement element = body.get(key);
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return map;
    }

    private static void check(boolean ok, int status, String error) {
        if (!ok) {
            throw new Failure(status, error);
        }
    }

    // ---- tunnels ----

    synchronized Map<String, Object> host(JsonObject body, String siteUrl, String websocketUrl) {
        String name = normalizeServer(str(body, "serverName"));
        check(!name.isBlank(), 400, "Server name is required.");
        String ownerName = str(body, "ownerName").trim();
        String ownerUsername = normalizeName(ownerName);
        checkNotBanned(players.get(ownerUsername));
        World world = worlds.computeIfAbsent(name, World::new);
        check(world.host == null || world.ownerUsername.equals(ownerUsername), 409,
                "The server name " + name + " is already online for another owner.");
        world.ownerName = ownerName;
        world.ownerUsername = ownerUsername;
        world.motd = str(body, "motd");
        world.version = str(body, "version");
        world.updatedAt = Instant.now().toString();
        world.hostToken = newToken();
        return map("serverName", name, "pageUrl", siteUrl + "/" + name, "websocketUrl", websocketUrl,
                "hostToken", world.hostToken);
    }

    synchronized Map<String, Object> join(JsonObject body, String websocketUrl) {
        String name = normalizeServer(str(body, "serverName"));
        World world = worlds.get(name);
        check(world != null && world.host != null, 404, "No MultiMC server named " + name + " is online.");
        String token = newToken();
        world.guestTokens.add(token);
        return map("serverName", name, "websocketUrl", websocketUrl, "guestToken", token);
    }

    synchronized World world(String serverName) {
        return worlds.get(serverName);
    }

    // ---- social ----

    private Player player(String username) {
        return players.computeIfAbsent(username, Player::new);
    }

    private static void checkNotBanned(Player player) {
        if (player != null && player.banned) {
            throw new Failure(403, "You are banned from MultiMC: " + player.banReason);
        }
    }

    /** The player making a social call: a name is required and a banned player is refused. */
    private String actor(String rawName) {
        String name = normalizeName(rawName);
        check(!name.isBlank(), 400, "Username is required.");
        checkNotBanned(players.get(name));
        return name;
    }

    private boolean friends(String a, String b) {
        Player player = players.get(a);
        return player != null && player.friends.contains(b);
    }

    private List<Message> conversation(String a, String b) {
        return conversations.computeIfAbsent(a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a, k -> new ArrayList<>());
    }

    private Request findRequest(String from, String to) {
        return requests.stream().filter(r -> r.from().equals(from) && r.to().equals(to)).findFirst().orElse(null);
    }

    private String displayName(JsonObject body, String username) {
        String given = str(body, "fromDisplayName").trim();
        return given.isBlank() ? player(username).displayName : given;
    }

    synchronized void presence(JsonObject body) {
        Player player = player(actor(str(body, "username")));
        boolean wasOnline = player.online();
        String displayName = str(body, "displayName").trim();
        player.displayName = displayName.isBlank() ? player.username : displayName;
        player.state = str(body, "state");
        player.detail = str(body, "detail");
        player.hostedServerName = str(body, "hostedServerName");
        player.lastSeen = System.currentTimeMillis();
        if (!wasOnline) {
            for (String friend : player.friends) {
                player(friend).notifications.add(new Notice("friend-online", player.username, player.displayName,
                        player.displayName + " is online.", "", ""));
            }
        }
    }

    synchronized Map<String, Object> socialState(String rawName) {
        Player self = player(actor(rawName));
        List<String> order = new ArrayList<>(self.friends);
        order.sort(Comparator.comparing((String f) -> !self.favorites.contains(f))
                .thenComparing(f -> player(f).displayName.toLowerCase(Locale.ROOT)).thenComparing(f -> f));
        List<Map<String, Object>> friends = new ArrayList<>();
        for (String name : order) {
            Player friend = player(name);
            List<Message> messages = conversation(self.username, name);
            Message last = messages.isEmpty() ? new Message() : messages.get(messages.size() - 1);
            friends.add(map("username", friend.username, "displayName", friend.displayName,
                    "favorite", self.favorites.contains(name), "online", friend.online(),
                    "activityState", friend.state, "activityDetail", friend.detail,
                    "hostedServerName", friend.hostedServerName, "lastMessage", last.message,
                    "lastMessageFrom", last.from, "lastMessageAt", messages.isEmpty() ? "" : last.createdAt));
        }
        List<Map<String, Object>> incoming = new ArrayList<>();
        List<Map<String, Object>> outgoing = new ArrayList<>();
        for (Request request : requests) {
            if (request.to().equals(self.username)) {
                Player from = player(request.from());
                incoming.add(requestView(from, from.known() ? from.displayName : request.fromDisplayName(), request));
            } else if (request.from().equals(self.username)) {
                Player to = player(request.to());
                outgoing.add(requestView(to, to.displayName, request));
            }
        }
        return map("self", map("username", self.username, "displayName", self.displayName),
                "friends", friends, "incomingRequests", incoming, "outgoingRequests", outgoing,
                "notifications", new ArrayList<>(self.notifications), "hostedServerName", self.hostedServerName);
    }

    private static Map<String, Object> requestView(Player other, String displayName, Request request) {
        return map("username", other.username, "displayName", displayName, "createdAt", request.createdAt(),
                "online", other.online(), "activityState", other.state, "activityDetail", other.detail,
                "direction", other.username.equals(request.from()) ? "incoming" : "outgoing");
    }

    synchronized Map<String, Object> conversationState(String rawName, String rawFriend) {
        return map("messages", new ArrayList<>(conversation(actor(rawName), normalizeName(rawFriend))));
    }

    synchronized void request(JsonObject body) {
        String from = actor(str(body, "from"));
        String to = normalizeName(str(body, "to"));
        check(!to.equals(from), 400, "You cannot add yourself.");
        Player target = players.get(to);
        check(target != null && target.known(), 404, "No player named " + to + ".");
        check(!friends(from, to), 409, "You are already friends.");
        check(findRequest(from, to) == null, 409, "Friend request already sent.");
        check(findRequest(to, from) == null, 409, target.displayName + " already sent you a friend request.");
        String displayName = displayName(body, from);
        requests.add(new Request(from, to, displayName, Instant.now().toString()));
        target.notifications.add(new Notice("friend-request", from, displayName,
                displayName + " wants to be your friend.", "", ""));
    }

    synchronized void respond(JsonObject body) {
        String name = actor(str(body, "username"));
        String from = normalizeName(str(body, "from"));
        Request request = findRequest(from, name);
        check(request != null, 404, "No friend request from " + from + ".");
        requests.remove(request);
        player(name).notifications.removeIf(n -> n.type.equals("friend-request") && n.fromUsername.equals(from));
        if (bool(body, "accept")) {
            player(name).friends.add(from);
            player(from).friends.add(name);
        }
    }

    synchronized void message(JsonObject body) {
        String from = actor(str(body, "from"));
        String to = normalizeName(str(body, "to"));
        String text = str(body, "message").trim();
        check(friends(from, to), 403, "You can only message friends.");
        check(!text.isBlank(), 400, "Message is empty.");
        addMessage("message", from, to, text, "", "");
        player(to).notifications.add(new Notice("friend-message", from, displayName(body, from), text, "", ""));
    }

    synchronized void invite(JsonObject body) {
        String from = actor(str(body, "from"));
        String to = normalizeName(str(body, "to"));
        String serverName = normalizeServer(str(body, "serverName"));
        String connectUrl = str(body, "connectUrl");
        check(friends(from, to), 403, "You can only invite friends.");
        check(!serverName.isBlank(), 400, "Server name is required.");
        String displayName = displayName(body, from);
        addMessage("invite", from, to, "Join me on " + serverName + ".", serverName, connectUrl);
        player(to).notifications.add(new Notice("game-invite", from, displayName,
                displayName + " invited you to " + serverName + ".", serverName, connectUrl));
    }

    private void addMessage(String type, String from, String to, String text, String serverName, String connectUrl) {
        Message message = new Message();
        message.type = type;
        message.from = from;
        message.to = to;
        message.message = text;
        message.serverName = serverName;
        message.connectUrl = connectUrl;
        conversation(from, to).add(message);
    }

    synchronized void remove(JsonObject body) {
        String name = actor(str(body, "username"));
        String friend = normalizeName(str(body, "friend"));
        check(friends(name, friend), 404, "You are not friends with " + friend + ".");
        player(name).friends.remove(friend);
        player(name).favorites.remove(friend);
        player(friend).friends.remove(name);
        player(friend).favorites.remove(name);
    }

    synchronized void favorite(JsonObject body) {
        String name = actor(str(body, "username"));
        String friend = normalizeName(str(body, "friend"));
        check(friends(name, friend), 404, "You are not friends with " + friend + ".");
        if (bool(body, "favorite")) {
            player(name).favorites.add(friend);
        } else {
            player(name).favorites.remove(friend);
        }
    }

    synchronized void dismiss(JsonObject body) {
        String id = str(body, "id");
        check(player(actor(str(body, "username"))).notifications.removeIf(n -> n.id.equals(id)), 404,
                "No notification " + id + ".");
    }

    // ---- dev ----

    synchronized Map<String, Object> devState() {
        List<Map<String, Object>> worldViews = new ArrayList<>();
        for (World w : worlds.values()) {
            worldViews.add(map("serverName", w.serverName, "ownerName", w.ownerName, "ownerUsername", w.ownerUsername,
                    "motd", w.motd, "version", w.version, "updatedAt", w.updatedAt, "online", w.host != null));
        }
        List<Map<String, Object>> playerViews = new ArrayList<>();
        for (Player p : players.values()) {
            if (p.known()) {
                playerViews.add(map("username", p.username, "displayName", p.displayName, "online", p.online(),
                        "activityState", p.state, "activityDetail", p.detail, "hostedServerName", p.hostedServerName,
                        "banned", p.banned, "banReason", p.banReason));
            }
        }
        return map("worlds", worldViews, "players", playerViews);
    }

    private World existingWorld(JsonObject body) {
        String name = normalizeServer(str(body, "serverName"));
        check(worlds.containsKey(name), 404, "No MultiMC server named " + name + ".");
        return worlds.get(name);
    }

    synchronized void deleteTunnel(JsonObject body) {
        World world = existingWorld(body);
        sockets.closeTunnel(world, "Tunnel closed by MultiMC.");
        world.hostToken = newToken();
        world.guestTokens.clear();
    }

    synchronized void deleteWorld(JsonObject body) {
        World world = existingWorld(body);
        sockets.closeTunnel(world, "World deleted by MultiMC.");
        worlds.remove(world.serverName);
        String reason = str(body, "reason").trim();
        if (!world.ownerUsername.isBlank()) {
            player(world.ownerUsername).notifications.add(new Notice("world-deleted", "", "MultiMC",
                    reason.isBlank() ? "Your world " + world.serverName + " was deleted." : reason,
                    world.serverName, ""));
        }
    }

    private Player knownPlayer(JsonObject body) {
        String name = normalizeName(str(body, "username"));
        Player player = players.get(name);
        check(player != null && player.known(), 404, "No player named " + name + ".");
        return player;
    }

    synchronized void ban(JsonObject body) {
        Player player = knownPlayer(body);
        String reason = str(body, "reason").trim();
        player.banned = true;
        player.banReason = reason.isBlank() ? "No reason given." : reason;
    }

    synchronized void unban(JsonObject body) {
        Player player = knownPlayer(body);
        player.banned = false;
        player.banReason = "";
    }
}
