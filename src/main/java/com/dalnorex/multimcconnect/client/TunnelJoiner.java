package com.dalnorex.multimcconnect.client;

import com.dalnorex.multimcconnect.net.ConnectWebClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class TunnelJoiner {
    private TunnelJoiner() {
    }

    /**
     * A null value gives "". Otherwise the value is trimmed, lower-cased with Locale.ROOT and
     * stripped of every character outside a-z, 0-9 and '-'. Locale.ROOT keeps "ISLAND" as "island"
     * even under a Turkish default locale. Example: " Test World!" becomes "testworld". The result
     * can be empty, and joinServerName refuses blank names.
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "");
    }

    public static String extractServerName(String input) {
        if (input == null) {
            return "";
        }
        // A share link ends in /<name>/Connect; anything else is a bare server name.
        String[] parts = input.trim().replaceAll("/+$", "").split("/");
        if (parts.length >= 2 && parts[parts.length - 1].equals("Connect")) {
            return normalize(parts[parts.length - 2]);
        }
        return normalize(input);
    }

    /**
     * Puts the screen up first if it is not already current, so both the status line and the later
     * connect screen have it as their parent. Blank names stop here with a prompt. Otherwise the
     * chain runs in order: session, then local relay port, then ConnectScreen.m_278792_ with the
     * loopback address and that port, and a ServerData labelled with the server name.
     */
    public static void joinServerName(JoinMultiMCScreen screen, String serverName) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != screen) {
            minecraft.m_91152_(screen);
        }
        if (serverName == null || serverName.isBlank()) {
            minecraft.execute(() -> screen.showStatus("Enter a MultiMC server name or /Connect link first."));
            return;
        }

        // Each stage runs only if the one before it succeeded. exceptionally catches a failure
        // from any of them, including the UncheckedIOException thrown while binding the local
        // listener.
        ConnectWebClient.joinTunnel(serverName)
                .thenCompose(session -> GuestRelay.open(session, screen))
                .thenAccept(port -> minecraft.execute(() -> ConnectScreen.m_278792_(
                        screen,
                        minecraft,
                        new ServerAddress("127.0.0.1", port),
                        new ServerData(serverName, "127.0.0.1:" + port, false),
                        false
                )))
                .exceptionally(error -> {
                    // The futures can complete on threads other than the game's, so screen changes
                    // are posted through minecraft.execute.
                    minecraft.execute(() -> screen.showStatus(rootMessage(error)));
                    return null;
                });
    }

    private static String rootMessage(Throwable error) {
        // Only one level of CompletionException is unwrapped, which is how the composed stages
        // wrap the first failure. If the cause has no message, its simple class name is shown, so
        // the status never reads "null".
        Throwable current = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    // Relays one local Minecraft connection through the website tunnel as its guest.
    private static final class GuestRelay implements WebSocket.Listener {
        /**
         * Bound to the loopback address on a port the OS picks, with a backlog of 1. Closing it
         * also ends a pending accept in the pump thread.
         */
        private final ServerSocket listener;
        private final JoinMultiMCScreen screen;
        // Host data that arrived before Minecraft connected to the local port.
        private final Queue<byte[]> pendingHostBytes = new ConcurrentLinkedQueue<>();
        /**
         * These three fields are volatile because WebSocket callbacks and the pump thread both
         * read and write them. While localOutput is null, Minecraft has not connected yet.
         */
        private volatile WebSocket webSocket;
        private volatile Socket localSocket;
        private volatile OutputStream localOutput;

        private GuestRelay(ServerSocket listener, JoinMultiMCScreen screen) {
            this.listener = listener;
            this.screen = screen;
        }

        /**
         * The listener is created before the handshake so that a port exists to return. The 15000
         * ms timeout bounds accept: if Minecraft never connects, accept throws, and the pump's
         * finally block closes the local side and the WebSocket.
         */
        private static CompletableFuture<Integer> open(ConnectWebClient.GuestTunnelSession session, JoinMultiMCScreen screen) {
            ServerSocket listener;
            try {
                listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                listener.setSoTimeout(15000);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            GuestRelay relay = new GuestRelay(listener, screen);
            return HttpClient.newHttpClient()
                    .newWebSocketBuilder()
                    .buildAsync(URI.create(ConnectWebClient.websocketUri(session.websocketUrl(), session.serverName(), "guest", session.guestToken())), relay)
                    .thenApply(webSocket -> {
                        // The pump thread starts only after the handshake completes. It is a
                        // daemon thread, so a relay that is still waiting does not keep the JVM
                        // alive.
                        Thread pump = new Thread(relay::pumpLocalToWebsite, "MultiMC-GuestRelay-" + session.serverName());
                        pump.setDaemon(true);
                        pump.start();
                        return listener.getLocalPort();
                    })
                    .whenComplete((port, error) -> {
                        if (error != null) {
                            relay.closeLocal();
                        }
                    });
        }

        /**
         * Accepts exactly one local connection, which try-with-resources closes. The drain runs
         * under the same monitor as writeLocal. A host frame arriving during the drain therefore
         * waits and is written after the queued bytes, so byte order is kept. The loop ends at end
         * of stream (-1) when Minecraft closes the socket. It also ends on an I/O or send failure.
         */
        private void pumpLocalToWebsite() {
            byte[] buffer = new byte[8192];
            try (Socket socket = listener.accept()) {
                socket.setTcpNoDelay(true);
                synchronized (this) {
                    localSocket = socket;
                    localOutput = socket.getOutputStream();
                    byte[] chunk;
                    while ((chunk = pendingHostBytes.poll()) != null) {
                        localOutput.write(chunk);
                    }
                    localOutput.flush();
                }
                InputStream input = socket.getInputStream();
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The buffer is reused, so each read is copied to exactly read bytes. join
                    // waits for each send to finish before the next one, because a
                    // java.net.http.WebSocket allows only one outstanding send.
                    webSocket.sendBinary(ByteBuffer.wrap(Arrays.copyOf(buffer, read)), true).join();
                }
            } catch (IOException | CompletionException ignored) {
            } finally {
                // Whichever way the pump ends, the listener and socket are closed and the site
                // gets a normal close with "Guest left".
                closeLocal();
                webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Guest left");
            }
        }

        /**
         * Called for each binary frame. Until the pump has set localOutput, frames are queued in
         * arrival order. A write failure closes the local side, which ends the pump's read loop.
         */
        private synchronized void writeLocal(byte[] bytes) {
            try {
                if (localOutput == null) {
                    pendingHostBytes.offer(bytes);
                    return;
                }
                localOutput.write(bytes);
                localOutput.flush();
            } catch (IOException error) {
                closeLocal();
            }
        }

        /**
         * Reached from several paths: a failed handshake, the end of the pump, a write failure, a
         * host-disconnected message, a close or an error. The listener is closed before the
         * socket.
         */
        private void closeLocal() {
            try {
                listener.close();
                Socket socket = localSocket;
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            // The socket is stored for the pump thread. request(1) asks for one message, and each
            // handler asks for the next, so frames are handled one at a time.
            this.webSocket = webSocket;
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Text frames carry control messages. Only one containing the host-disconnected type
            // is acted on, found by a substring match on the raw JSON.
            if (data.toString().contains("\"type\":\"host-disconnected\"")) {
                closeLocal();
            }
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // The bytes are copied out first because the ByteBuffer must not be used once the
            // returned stage completes, and it is returned already complete. Fragments (last ==
            // false) are forwarded as they arrive, since the tunnel is a plain byte stream.
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            writeLocal(bytes);
            webSocket.request(1);
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            // The site refuses a guest (wrong token, one already on) by closing the socket with the reason.
            if (localSocket == null && !reason.isBlank()) {
                Minecraft.m_91087_().execute(() -> screen.showStatus(reason));
            }
            closeLocal();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closeLocal();
        }
    }
}
