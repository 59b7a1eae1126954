// Stand-in for Minecraft's ConnectScreen: joins a server by sending the player's name and reading its answer.
package net.minecraft.client.gui.screens;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private ConnectScreen() {
        super(Component.m_237113_("Connecting to the server..."));
    }

    public static void m_278792_(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay) {
        minecraft.m_91152_(new ConnectScreen());
        Thread connector = new Thread(() -> {
            Socket socket = new Socket();
            BufferedReader in;
            String answer;
            try {
                socket.connect(new InetSocketAddress(address.m_171863_(), address.m_171866_()), 5000);
                new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8).println(minecraft.m_91094_().m_92546_());
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                answer = in.readLine();
                if (answer == null) {
                    throw new IOException("Connection closed");
                }
            } catch (IOException error) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
                // A failed connection prints and reopens the parent here, while Minecraft shows a
                // disconnected screen giving the reason.
                minecraft.execute(() -> {
                    System.out.println("Failed to connect to the server: " + error.getMessage());
                    minecraft.m_91152_(parent);
                });
                return;
            }
            minecraft.execute(() -> {
                System.out.println("Joined " + answer);
                minecraft.joinRemote(data, socket);
            });
            try {
                while (in.readLine() != null) {
                    // the connection stays open until either side closes it
                }
            } catch (IOException ignored) {
            }
            minecraft.execute(() -> minecraft.lostConnection(socket));
        }, "Server connector");
        connector.setDaemon(true);
        connector.start();
    }
}
