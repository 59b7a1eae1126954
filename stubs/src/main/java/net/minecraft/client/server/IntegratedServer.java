// Stand-in for Minecraft's IntegratedServer: the singleplayer world's server, opened to LAN as a plain TCP listener.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer extends MinecraftServer {
    private final GameProfile owner;
    private final WorldData worldData;
    private volatile ServerSocket lanSocket;

    public IntegratedServer(String worldName, String ownerName) {
        super(ownerName + " - " + worldName);
        this.owner = profileOf(ownerName);
        this.worldData = new WorldData(worldName);
        join(owner);
    }

    public static GameProfile profileOf(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    public int m_7010_() {
        return lanSocket == null ? -1 : lanSocket.getLocalPort();
    }

    public boolean m_7386_(GameType gameType, boolean cheats, int port) {
        try {
            // Binds only to the loopback address and ignores the game mode and cheats arguments,
            // whereas Minecraft's own LAN hosting listens on all interfaces and applies both to
            // the players.
            lanSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException error) {
            return false;
        }
        Thread acceptor = new Thread(this::acceptLoop, "LAN listener");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Local game hosted on port " + port);
        return true;
    }

    public GameProfile m_236731_() {
        return owner;
    }

    public WorldData m_129910_() {
        return worldData;
    }

    private void join(GameProfile profile) {
        m_6846_().add(new ServerPlayer(profile));
        m_129927_().add(profile);
    }

    private void acceptLoop() {
        ServerSocket listener = lanSocket;
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread connection = new Thread(() -> serve(socket), "LAN connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            // Guests speak plain UTF-8 text lines (one name line in, the MOTD line back) with none
            // of the login, authentication or game protocol that Minecraft's LAN connections use.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String name = in.readLine();
            if (name == null || name.isBlank()) {
                return;
            }
            join(profileOf(name.trim()));
            System.out.println(name.trim() + " joined " + worldData.m_5462_());
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.println(m_129916_());
            while (in.readLine() != null) {
                // the guest stays until it closes the connection
            }
            m_6846_().remove(name.trim());
            System.out.println(name.trim() + " left " + worldData.m_5462_());
        } catch (IOException ignored) {
        }
    }

    @Override
    public void stop() {
        ServerSocket listener = lanSocket;
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException ignored) {
            }
        }
        super.stop();
    }
}
