// Stand-in for Minecraft's MinecraftServer: players, ops, commands and a server thread.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> new Thread(task, "Server thread"));
    private final PlayerList playerList = new PlayerList();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final String motd;

    public MinecraftServer(String motd) {
        this.motd = motd;
    }

    public String m_129916_() {
        return motd;
    }

    public String m_129786_() {
        // Returns a fixed string, while Minecraft reports the version of the running game.
        return "1.20.1";
    }

    public void execute(Runnable task) {
        thread.execute(task);
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public GameProfileCache m_129927_() {
        return profileCache;
    }

    public CommandDispatcher<CommandSourceStack> getCommands() {
        return commands;
    }

    /** Runs a command on the server thread as the given player and waits for it. */
    public void runCommand(String playerName, int opLevel, String input) throws Exception {
        CommandSourceStack source = new CommandSourceStack(playerName, opLevel, this);
        thread.submit(() -> {
            try {
                commands.execute(input, source);
            } catch (CommandSyntaxException error) {
                System.out.println("Error: " + error.getMessage());
            }
        }).get();
    }

    public void stop() {
        thread.shutdown();
    }
}
