// Stand-in for Minecraft's client: the screen, the world the player is in, and the main thread's task queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class Minecraft {
    private static Minecraft instance;

    public Screen f_91080_;
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public final Font f_91062_ = new Font();
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    public final MouseHandler f_91067_ = new MouseHandler();
    private final User user;
    private final Window window = new Window(1280, 720, 2);
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private IntegratedServer integratedServer;
    private ServerData currentServer;
    private Socket serverConnection;

    public Minecraft(String username) {
        this.user = new User(username);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public User m_91094_() {
        return user;
    }

    /**
     * The screen being replaced gets no removed call here, unlike Minecraft, which calls it before
     * switching.
     */
    public void m_91152_(Screen screen) {
        // A dead player gets no death screen here, unlike Minecraft, which shows one when the
        // screen is cleared.
        if (screen == null && f_91073_ == null) {
            screen = new TitleScreen();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
        }
    }

    public boolean m_91091_() {
        return integratedServer != null;
    }

    public IntegratedServer m_91092_() {
        return integratedServer;
    }

    public ServerData m_91089_() {
        return currentServer;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public Window m_91268_() {
        return window;
    }

    /**
     * Tasks are always queued here; Minecraft runs a task at once when called on its main thread
     * outside another task.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs what was queued for the main thread. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    /** Enters a singleplayer world. */
    public void startWorld(IntegratedServer server) {
        integratedServer = server;
        enterWorld();
    }

    /** Enters a remote world over an open connection, leaving the world the player is in. */
    public void joinRemote(ServerData data, Socket connection) {
        if (f_91073_ != null) {
            leaveWorld();
        }
        currentServer = data;
        serverConnection = connection;
        enterWorld();
    }

    private void enterWorld() {
        f_91073_ = new ClientLevel();
        f_91074_ = new LocalPlayer();
        m_91152_(null);
    }

    /** The remote world closed the connection. */
    public void lostConnection(Socket connection) {
        if (connection == serverConnection) {
            System.out.println("Lost connection to " + currentServer.f_105362_);
            leaveWorld();
        }
    }

    /** Leaves the world for the title screen. */
    public void leaveWorld() {
        if (f_91073_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
        if (integratedServer != null) {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(integratedServer));
            integratedServer.stop();
        }
        if (serverConnection != null) {
            try {
                serverConnection.close();
            } catch (IOException ignored) {
            }
        }
        integratedServer = null;
        currentServer = null;
        serverConnection = null;
        f_91073_ = null;
        f_91074_ = null;
        m_91152_(new TitleScreen());
    }
}
