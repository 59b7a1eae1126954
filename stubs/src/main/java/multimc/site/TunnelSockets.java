// Stand-in for the MultiMC website's tunnel sockets: pairs a world's host with one guest and relays their frames.
package multimc.site;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.*;

/**
 * World sockets are read and changed under the SiteState lock; sends and closes run afterwards, in order, on one
 * thread of their own, so the lock is never held while Java-WebSocket takes its connection locks.
 */
final class TunnelSockets extends WebSocketServer {
    static final String GUEST_CONNECTED = "{\"type\":\"guest-connected\"}";
    static final String GUEST_DISCONNECTED = "{\"type\":\"guest-disconnected\"}";
    static final String HOST_DISCONNECTED = "{\"type\":\"host-disconnected\"}";

    private record Session(SiteState.World world, boolean host) {
    }

    private final SiteState state;
    private final ExecutorService io = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MultiMCSite-tunnel-io");
        thread.setDaemon(true);
        return thread;
    });
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    TunnelSockets(int port, SiteState state) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.state = state;
        setReuseAddr(true);
    }

    void awaitStarted() throws IOException, InterruptedException {
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("Tunnel sockets did not start in time.");
        }
        if (startError != null) {
            throw new IOException("Tunnel sockets could not start: " + startError.getMessage(), startError);
        }
    }

    void shutdown() throws InterruptedException {
        stop(1000);
        io.shutdownNow();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception error) {
        if (conn == null) {
            startError = error;
            started.countDown();
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String refusal;
        try {
            URI uri = URI.create(handshake.getResourceDescriptor());
            Map<String, String> query = query(uri.getRawQuery());
            synchronized (state) {
                refusal = admit(conn, uri.getPath(), SiteState.normalizeServer(query.get("server")),
                        query.getOrDefault("role", ""), query.getOrDefault("token", ""));
            }
        } catch (IllegalArgumentException error) {
            refusal = "Bad tunnel address.";
        }
        if (refusal != null) {
            close(conn, CloseFrame.POLICY_VALIDATION, refusal);
        }
    }

    /** Attaches conn to its world, or returns why it is refused. Called under the state lock. */
    private String admit(WebSocket conn, String path, String name, String role, String token) {
        if (!"/tunnel".equals(path)) {
            return "Not found.";
        }
        SiteState.World world = state.world(name);
        if (world == null) {
            return "No MultiMC server named " + name + ".";
        }
        if (role.equals("host")) {
            if (!world.hostToken.equals(token)) {
                return "Wrong token.";
            }
            WebSocket old = world.host;
            if (old != null) {
                world.host = null;
                dropGuest(world, "The host reconnected.");
                close(old, CloseFrame.NORMAL, "Replaced by a new host connection.");
            }
            world.host = conn;
            conn.setAttachment(new Session(world, true));
            return null;
        }
        if (role.equals("guest")) {
            if (!world.guestTokens.contains(token)) {
                return "Wrong token.";
            }
            if (world.host == null) {
                return "No MultiMC server named " + name + " is online.";
            }
            if (world.guest != null) {
                return "Another player is already connected to " + name + ".";
            }
            world.guest = conn;
            conn.setAttachment(new Session(world, false));
            send(world.host, GUEST_CONNECTED);
            return null;
        }
        return "Unknown role.";
    }

    /** Closes the world's host and guest sockets; the world goes offline. Called under the state lock. */
    void closeTunnel(SiteState.World world, String reason) {
        WebSocket host = world.host;
        world.host = null;
        dropGuest(world, reason);
        if (host != null) {
            close(host, CloseFrame.NORMAL, reason);
        }
    }

    /** Tells the guest the host is gone, closes it and tells the host. Called under the state lock. */
    private void dropGuest(SiteState.World world, String reason) {
        WebSocket guest = world.guest;
        if (guest == null) {
            return;
        }
        world.guest = null;
        send(guest, HOST_DISCONNECTED);
        close(guest, CloseFrame.NORMAL, reason);
        if (world.host != null) {
            send(world.host, GUEST_DISCONNECTED);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session session = conn.getAttachment();
        if (session == null) {
            return;
        }
        synchronized (state) {
            SiteState.World world = session.world();
            if (session.host() && world.host == conn) {
                world.host = null;
                dropGuest(world, "The host disconnected.");
            } else if (!session.host() && world.guest == conn) {
                world.guest = null;
                if (world.host != null) {
                    send(world.host, GUEST_DISCONNECTED);
                }
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        if (session == null || !session.host() || !"host-disconnected".equals(type(message))) {
            return;
        }
        synchronized (state) {
            if (session.world().host == conn) {
                dropGuest(session.world(), "The host disconnected.");
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        Session session = conn.getAttachment();
        if (session == null) {
            return;
        }
        ByteBuffer copy = ByteBuffer.allocate(message.remaining());
        copy.put(message.duplicate()).flip();
        synchronized (state) {
            SiteState.World world = session.world();
            WebSocket target = session.host()
                    ? (world.host == conn ? world.guest : null)
                    : (world.guest == conn ? world.host : null);
            if (target != null) {
                later(() -> target.send(copy));
            }
        }
    }

    private void send(WebSocket conn, String text) {
        later(() -> conn.send(text));
    }

    private void close(WebSocket conn, int code, String reason) {
        later(() -> conn.close(code, reason));
    }

    /** Runs a send or close on the io thread; a socket that closed meanwhile is skipped. */
    private void later(Runnable action) {
        try {
            io.execute(() -> {
                try {
                    action.run();
                } catch (WebsocketNotConnectedException ignored) {
                    // The other side is already gone.
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Shutting down.
        }
    }

    private static String type(String message) {
        try {
            JsonObject object = JsonParser.parseString(message).getAsJsonObject();
            return SiteState.str(object, "type");
        } catch (RuntimeException error) {
            return "";
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
