/*
 * Tests hosting, joining and the relays between them. Worlds are hosted through the pause menu and
 * the /connect command, and joined by name or link. Other players' worlds are IntegratedServer
 * instances published with HostTunnelRelay under the owner "alice". Raw WebSocket guests from
 * guest() probe the site's refusals and the relay's byte handling. The dev client's world list
 * checks whether a tunnel is online.
 */
package com.dalnorex.multimcconnect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnorex.multimcconnect.client.HostedWorldState;
import com.dalnorex.multimcconnect.client.TunnelJoiner;
import com.dalnorex.multimcconnect.net.ConnectWebClient;
import com.dalnorex.multimcconnect.net.DevWebClient;
import com.dalnorex.multimcconnect.net.HostTunnelRelay;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TunnelTest {
    @BeforeEach
    void start() throws Exception {
        Game.start();
    }

    /**
     * The name is typed into the Host World screen. The call waits for the "Hosted " line and
     * returns everything printed.
     */
    private static String hostWorld(String name) throws Exception {
        int mark = Game.mark();
        Game.run("play w1", "pause", "click Host World", "type " + name, "click Host World");
        return Game.until(mark, "Hosted ", "look");
    }

    /**
     * A world counts only if the dev list has it under this exact name and marked online.
     */
    private static boolean online(String serverName) {
        return Arrays.stream(DevWebClient.fetchState("dev").join().worlds)
                .anyMatch(world -> world.serverName.equals(serverName) && world.online);
    }

    /** Another player's world: a LAN server of the stand-in behind the mod's host relay. */
    private static IntegratedServer otherWorld(String serverName) {
        IntegratedServer server = new IntegratedServer(serverName, "alice");
        server.m_7386_(null, false, 0);
        HostTunnelRelay.start(serverName, server.m_7010_(), "alice", server.m_129916_(), "1.20.1").join();
        return server;
    }

    private static CompletableFuture<String> closeReason(String serverName, String role, String token) {
        // With no bytes to send, the guest only waits for the site to close it, and the result is
        // the close reason.
        return guest(serverName, role, token, new byte[0], new AtomicLong());
    }

    private static String guestToken(String serverName) {
        return ConnectWebClient.joinTunnel(serverName).join().guestToken();
    }

    /** A raw tunnel socket that sends its bytes once open and counts the bytes it gets; completes with its close reason. */
    private static CompletableFuture<String> guest(String serverName, String role, String token, byte[] bytes, AtomicLong received) {
        CompletableFuture<String> reason = new CompletableFuture<>();
        // Role and token travel in the URI built by ConnectWebClient.websocketUri, as the guest
        // relay builds it too. The listener requests one message at a time and only counts the
        // bytes. A socket that never closes leaves the future unfinished, so callers use timed
        // gets.
        HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(ConnectWebClient.websocketUri(
                "ws://127.0.0.1:" + Game.site.wsPort() + "/tunnel", serverName, role, token)), new WebSocket.Listener() {
            @Override
            public void onOpen(WebSocket webSocket) {
                if (bytes.length > 0) {
                    webSocket.sendBinary(ByteBuffer.wrap(bytes), true);
                }
                webSocket.request(1);
            }

            @Override
            public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
                received.addAndGet(data.remaining());
                webSocket.request(1);
                return null;
            }

            @Override
            public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String text) {
                reason.complete(text);
                return null;
            }
        });
        return reason;
    }

    @Test
    void hostWorldOpensLanAndSharesThePage() throws Exception {
        String output = hostWorld("Test World!");
        String pageUrl = Game.site.url() + "/testworld";
        assertTrue(output.contains("Local game hosted on port 25565"), output);
        assertTrue(output.contains("Hosted testworld. Share " + pageUrl), output);
        assertEquals(pageUrl, Minecraft.m_91087_().f_91068_.m_90876_());
        assertTrue(online("testworld"));
    }

    @Test
    void hostWorldShowsItsErrors() throws Exception {
        String output = Game.run("click Host World", "look", "esc");
        assertTrue(output.contains("Open a singleplayer world first, then use Host World from the pause menu."), output);

        // A name with no letters, digits or dashes leaves the button inactive. Under tr-TR, "I"
        // must still give a usable name.
        output = Game.run("play w1", "pause", "click Host World", "type !!!", "look");
        assertTrue(output.contains("button (inactive) \"Host World\""), output);
        output = Game.inTurkish(() -> Game.run("type I", "look"));
        assertTrue(output.contains("button \"Host World\""), output);

        // Port 1 with another owner claims "taken" on the site first, so the player's hosting is
        // refused.
        HostTunnelRelay.start("taken", 1, "someoneelse", "motd", "1.20.1").join();
        int mark = Game.mark();
        Game.run("type taken", "click Host World");
        Game.until(mark, "The server name taken is already online for another owner.", "look");

        Game.run("leave", "play w2");
        // World w2 is opened with m_7386_ before hosting, so Host World must report that port and
        // not reuse 25565.
        Game.onMain(() -> Minecraft.m_91087_().m_91092_().m_7386_(null, false, 0));
        int port = Minecraft.m_91087_().m_91092_().m_7010_();
        mark = Game.mark();
        Game.run("pause", "click Host World", "type again", "click Host World");
        Game.until(mark, "This world is already open on port " + port + ". Reopen the world to use port 25565.", "look");
    }

    @Test
    void joinByLinkRelaysToTheHostUntilItLeaves() throws Exception {
        IntegratedServer world = otherWorld("aliceworld");
        int mark = Game.mark();
        Game.run("click Join MultiMC", "type 127.0.0.1:1234/AliceWorld/Connect/", "click Join");
        Game.until(mark, "Joined alice - aliceworld", "wait 0.1");
        Game.until(mark, "Player joined aliceworld", "wait 0.1");

        // With the player connected, a second guest with a fresh token is refused as already
        // connected.
        assertTrue(closeReason("aliceworld", "guest", guestToken("aliceworld")).get(5, TimeUnit.SECONDS).contains("already connected"));

        // Stopping the host relay must drop the player with a lost-connection message.
        HostTunnelRelay.stopAll();
        Game.until(mark, "Lost connection to aliceworld", "wait 0.1");
        world.stop();
    }

    @Test
    void joinShowsTheSiteErrorAndWrongTokensAreRefused() throws Exception {
        int mark = Game.mark();
        Game.run("click Join MultiMC", "type nosuchworld", "click Join");
        Game.until(mark, "No MultiMC server named nosuchworld is online.", "look");

        IntegratedServer world = otherWorld("tokenworld");
        // A wrong guest token is refused by a close whose reason the site sets.
        assertEquals("Wrong token.", closeReason("tokenworld", "guest", "wrong").get(5, TimeUnit.SECONDS));
        HostTunnelRelay.stopAll();
        world.stop();
    }

    @Test
    void extractServerNameTakesBareNamesAndLinks() throws Exception {
        // Each form must give "cool-world": a padded name, a full link, a link with a trailing
        // slash, and a path alone. Spaces alone give "". The Turkish case checks the Locale.ROOT
        // lower-casing.
        assertEquals("cool-world", TunnelJoiner.extractServerName(" Cool-World "));
        assertEquals("cool-world", TunnelJoiner.extractServerName("https://site.example/Cool-World/Connect"));
        assertEquals("cool-world", TunnelJoiner.extractServerName("site.example/cool-world/Connect/"));
        assertEquals("cool-world", TunnelJoiner.extractServerName("/cool-world/Connect"));
        assertEquals("", TunnelJoiner.extractServerName("   "));
        assertEquals("island", Game.inTurkish(() -> TunnelJoiner.extractServerName("ISLAND")));
    }

    @Test
    void hostRelayPassesAFastStreamWholeAndStartsEachGuestAfresh() throws Exception {
        ServerSocket lan = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = lan.getLocalPort();
        HostTunnelRelay.start("relayworld", port, "alice", "motd", "1.20.1").join();
        // The LAN game takes the first guest's stream, stops reading and drops: the host is left holding its bytes.
        byte[] stale = new byte[8 << 20];
        Arrays.fill(stale, (byte) 'x');
        CompletableFuture<String> first = guest("relayworld", "guest", guestToken("relayworld"), stale, new AtomicLong());
        Socket dropped = lan.accept();
        // The LAN listener is closed so that only this one connection is ever taken on the port,
        // until it is bound again for the second guest.
        lan.close();
        dropped.getInputStream().read();
        // A linger time of 0 makes close reset the connection, so the host relay is left holding
        // bytes it cannot deliver.
        dropped.setSoLinger(true, 0);
        dropped.close();
        first.get(5, TimeUnit.SECONDS);
        Thread.sleep(2000); // the host works through what it was still sent for the first guest

        try (ServerSocket again = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            AtomicLong received = new AtomicLong();
            guest("relayworld", "guest", guestToken("relayworld"), "fresh".getBytes(StandardCharsets.UTF_8), received);
            try (Socket game = again.accept()) {
                assertEquals("fresh", new String(game.getInputStream().readNBytes(5), StandardCharsets.UTF_8));
                game.getOutputStream().write(new byte[64 << 20]);
                for (int tries = 0; tries < 100 && received.get() < 64 << 20; tries++) {
                    Thread.sleep(100);
                }
                assertEquals(64 << 20, received.get());
            }
        }
    }

    @Test
    void connectCommandOpensATunnelOrRepliesWhyNot() throws Exception {
        int mark = Game.mark();
        Game.run("play w1", "/connect 25565 cmdworld");
        String pageUrl = Game.site.url() + "/cmdworld";
        Game.until(mark, "Tunnel live for cmdworld. Public IP hidden behind MultiMC.\nPage: " + pageUrl + " <" + pageUrl + ">", "wait 0.1");

        HostTunnelRelay.start("othersworld", 1, "someoneelse", "motd", "1.20.1").join();
        Game.run("/connect 25565 othersworld");
        Game.until(mark, "Error: Could not start tunnel: The server name othersworld is already online for another owner.", "wait 0.1");
    }

    @Test
    void leavingTheWorldClosesTheTunnel() throws Exception {
        hostWorld("leaveworld");
        assertTrue(HostedWorldState.hasHostedSession());
        Game.run("leave");
        assertFalse(HostedWorldState.hasHostedSession());
        for (int tries = 0; tries < 50 && online("leaveworld"); tries++) {
            Thread.sleep(100);
        }
        assertFalse(online("leaveworld"));
        assertEquals("No MultiMC server named leaveworld is online.", assertThrowsCause(ConnectWebClient.joinTunnel("leaveworld")));
    }

    /**
     * Returns the message of the failure's cause, and fails the test if the future completes
     * normally.
     */
    private static String assertThrowsCause(CompletableFuture<?> future) {
        try {
            future.join();
        } catch (RuntimeException error) {
            return error.getCause().getMessage();
        }
        throw new AssertionError("expected a failure");
    }
}
