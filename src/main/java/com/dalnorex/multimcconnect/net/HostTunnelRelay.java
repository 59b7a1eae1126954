package com.dalnorex.multimcconnect.net;

import com.dalnorex.multimcconnect.client.HostedWorldState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HostTunnelRelay {
    /**
     * Maps server name to its relay; put and remove keep at most one relay per name.
     */
    private static final ConcurrentHashMap<String, HostTunnelRelay> ACTIVE = new ConcurrentHashMap<>();

    private final String serverName;
    private final int port;
    private final String websocketUri;
    // Guest data that arrived before the local LAN socket could accept it.
    private final Queue<byte[]> pendingGuestBytes = new ConcurrentLinkedQueue<>();
    /**
     * Starts true and is set false by stop(), onClose or onError; nothing sets it back, so a relay
     * cannot be restarted.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    // The websocket takes one send at a time: each send waits here until the one before it is done.
    private final Object sendLock = new Object();

    /**
     * Set in onOpen. Until then it is null and every send is silently skipped.
     */
    private volatile WebSocket webSocket;
    /**
     * The reader thread compares its own socket with this field to notice that its connection was
     * closed or replaced.
     */
    private volatile Socket lanSocket;
    private volatile OutputStream lanOutput;
    private volatile Thread lanReaderThread;

    private HostTunnelRelay(String serverName, int port, String websocketUri) {
        this.serverName = serverName;
        this.port = port;
        this.websocketUri = websocketUri;
    }

    /**
     * The relay is built and connected inside thenApply. connect() blocks that thread until the
     * handshake ends, and a handshake failure fails the returned future.
     */
    public static CompletableFuture<ConnectWebClient.HostTunnelSession> start(String serverName, int port, String ownerName, String motd, String version) {
        return ConnectWebClient.createHostTunnel(serverName, ownerName, motd, version).thenApply(session -> {
            HostTunnelRelay relay = new HostTunnelRelay(
                    session.serverName(),
                    port,
                    ConnectWebClient.websocketUri(session.websocketUrl(), session.serverName(), "host", session.hostToken())
            );
            // The new relay is mapped before the old one is stopped, so the old relay's onClose
            // cannot remove the new entry: its two-argument remove no longer matches.
            HostTunnelRelay previous = ACTIVE.put(session.serverName(), relay);
            if (previous != null) {
                previous.stop();
            }
            HostedWorldState.setHostedSession(session.serverName(), session.pageUrl());
            relay.connect();
            return session;
        });
    }

    /**
     * Stops every relay, then empties the map and the hosted-world state.
     */
    public static void stopAll() {
        ACTIVE.values().forEach(HostTunnelRelay::stop);
        ACTIVE.clear();
        HostedWorldState.clear();
    }

    /**
     * join() makes the WebSocket handshake synchronous for the caller of start().
     */
    private void connect() {
        HttpClient.newHttpClient()
                .newWebSocketBuilder()
                .buildAsync(URI.create(websocketUri), new Listener())
                .join();
    }

    private void handleGuestConnected() {
        if (!running.get()) {
            return;
        }
        // A new guest starts a new stream: bytes left from the last one must not reach its LAN connection.
        pendingGuestBytes.clear();
        ensureLanSocket();
    }

    /**
     * Synchronized with closeLanSocket, so opening and closing never interleave. An open,
     * connected socket is reused.
     */
    private synchronized void ensureLanSocket() {
        if (!running.get()) {
            return;
        }
        if (lanSocket != null && lanSocket.isConnected() && !lanSocket.isClosed()) {
            return;
        }

        try {
            Socket socket = new Socket();
            socket.setTcpNoDelay(true);
            // Blocks the WebSocket listener thread for up to 5000 ms if the local server does not
            // answer.
            socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
            OutputStream output = socket.getOutputStream();
            lanSocket = socket;
            lanOutput = output;
            // Guest bytes queued before the socket existed are written first, keeping the stream
            // in order.
            flushPendingGuestBytes(output);
            Thread reader = new Thread(() -> pumpLanToWebsite(socket), "MultiMC-HostRelay-" + serverName);
            reader.setDaemon(true);
            lanReaderThread = reader;
            reader.start();
        } catch (IOException error) {
            sendJson("{\"type\":\"host-disconnected\"}");
            closeLanSocket(false);
        }
    }

    private void flushPendingGuestBytes(OutputStream output) throws IOException {
        byte[] chunk;
        while ((chunk = pendingGuestBytes.poll()) != null) {
            output.write(chunk);
        }
        output.flush();
    }

    /**
     * The loop ends on EOF, when the relay stops, or when lanSocket no longer refers to this
     * socket.
     */
    private void pumpLanToWebsite(Socket socket) {
        byte[] buffer = new byte[8192];
        try (InputStream input = socket.getInputStream()) {
            int read;
            while (running.get() && socket == lanSocket && (read = input.read(buffer)) != -1) {
                // The buffer is reused, so each frame gets a copy trimmed to the bytes read: a
                // 300-byte read sends 300 bytes, not 8192.
                sendBinary(Arrays.copyOf(buffer, read));
            }
        } catch (IOException ignored) {
        } finally {
            // When the socket was already replaced or closed, it skips closing, so a newer
            // connection survives.
            if (socket == lanSocket) {
                closeLanSocket(true);
            }
        }
    }

    /**
     * If no LAN socket could be opened, bytes wait in the queue. A failed write requeues the
     * chunk, closes the socket and notifies the guest.
     */
    private void handleGuestBinary(byte[] bytes) {
        try {
            ensureLanSocket();
            OutputStream output = lanOutput;
            if (output == null) {
                pendingGuestBytes.offer(bytes);
                return;
            }
            output.write(bytes);
            output.flush();
        } catch (IOException error) {
            pendingGuestBytes.offer(bytes);
            closeLanSocket(true);
        }
    }

    /**
     * Clearing the fields before closing makes the reader thread's identity check fail, so its
     * finally block does not close or notify a second time.
     */
    private synchronized void closeLanSocket(boolean notifyGuest) {
        OutputStream output = lanOutput;
        Socket socket = lanSocket;
        lanOutput = null;
        lanSocket = null;
        lanReaderThread = null;
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        if (notifyGuest) {
            sendJson("{\"type\":\"host-disconnected\"}");
        }
    }

    public void stop() {
        // getAndSet lets only the first call do the shutdown work.
        if (!running.getAndSet(false)) {
            return;
        }
        closeLanSocket(false);
        WebSocket socket = webSocket;
        if (socket != null) {
            synchronized (sendLock) {
                try {
                    socket.sendText("{\"type\":\"host-disconnected\"}", true).join();
                    socket.sendClose(WebSocket.NORMAL_CLOSURE, "Host stopped").join();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void sendBinary(byte[] bytes) {
        WebSocket socket = webSocket;
        if (socket != null) {
            synchronized (sendLock) {
                // exceptionally swallows send failures so the reader thread keeps going; join
                // makes it wait for each frame, which throttles reading.
                socket.sendBinary(ByteBuffer.wrap(bytes), true).exceptionally(error -> null).join();
            }
        }
    }

    private void sendJson(String json) {
        WebSocket socket = webSocket;
        if (socket != null) {
            synchronized (sendLock) {
                socket.sendText(json, true).exceptionally(error -> null).join();
            }
        }
    }

    private final class Listener implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket webSocket) {
            HostTunnelRelay.this.webSocket = webSocket;
            // One message is requested at a time, and each handler requests the next only after
            // processing, so handlers never run concurrently.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Only the final fragment of a text message is inspected. The substring match requires
            // the compact form, with no space after the colon.
            if (last) {
                String text = data.toString();
                if (text.contains("\"type\":\"guest-connected\"")) {
                    handleGuestConnected();
                } else if (text.contains("\"type\":\"guest-disconnected\"")) {
                    closeLanSocket(false);
                }
            }
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Binary fragments are forwarded as they arrive, since the TCP stream needs no message
            // boundaries.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            handleGuestBinary(bytes);
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // Marks the relay stopped and removes the map entry only if it still points to this
            // relay.
            running.set(false);
            closeLanSocket(false);
            ACTIVE.remove(serverName, HostTunnelRelay.this);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            running.set(false);
            closeLanSocket(false);
            ACTIVE.remove(serverName, HostTunnelRelay.this);
        }
    }
}
