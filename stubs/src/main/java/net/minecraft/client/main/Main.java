// Stand-in for Minecraft's launcher: loads the mod as Forge would, ticks the game and plays it from typed lines.
package net.minecraft.client.main;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

public final class Main {
    private interface Task {
        void run() throws Exception;
    }

    private final Minecraft minecraft;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    private Main(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static void main(String[] args) throws Exception {
        String username = "Player";
        Path gameDir = Path.of("");
        // Only --username and --gameDir are read, as pairs; Minecraft's launcher takes many more
        // options.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--username")) {
                username = args[i + 1];
            } else if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        Main host = start(username, gameDir);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            host.run(line);
        }
        System.exit(0);
    }

    /** Starts the game with the mod loaded, on a main thread of its own. */
    public static Main start(String username, Path gameDir) throws Exception {
        Main host = new Main(new Minecraft(username));
        Thread thread = new Thread(host::loop, "Render thread");
        thread.setDaemon(true);
        thread.start();
        host.onMainThread(() -> host.loadMod(gameDir.toAbsolutePath()));
        return host;
    }

    private void loop() {
        while (true) {
            // Each pass runs one tick at least 50 ms apart, matching Minecraft's 20 ticks a
            // second, but no frames are rendered between ticks as Minecraft does.
            long next = System.currentTimeMillis() + 50;
            try {
                minecraft.runTasks();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                if (minecraft.f_91073_ != null) {
                    minecraft.f_91073_.tick();
                }
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
                Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
            } catch (InterruptedException stop) {
                return;
            } catch (RuntimeException error) {
                error.printStackTrace(System.out);
            }
        }
    }

    private void onMainThread(Task task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable error) {
                done.completeExceptionally(error);
            }
        });
        try {
            done.get();
        } catch (ExecutionException error) {
            throw error.getCause() instanceof Exception cause ? cause : error;
        }
    }

    private void loadMod(Path gameDir) throws Exception {
        ClassLoader loader = Main.class.getClassLoader();
        URI uri = loader.getResource("META-INF/mods.toml").toURI();
        if (uri.getScheme().equals("jar")) {
            FileSystems.newFileSystem(uri, Map.of());
        }
        Path modsToml = Path.of(uri);
        Path root = modsToml.getParent().getParent();
        List<Config> mods = new TomlParser().parse(Files.readString(modsToml)).get("mods");
        // Only the first mod in mods.toml is set active here; Forge loads every mod the file
        // lists.
        String modId = mods.get(0).get("modId");
        ModLoadingContext.get().setActiveMod(modId, gameDir);

        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                String name = root.relativize(file).toString().replace('/', '.');
                classes.add(Class.forName(name.substring(0, name.length() - ".class".length()), false, loader));
            }
        }
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Mod.class)) {
                type.getDeclaredConstructor().newInstance();
            }
        }
        for (Class<?> type : classes) {
            // Every class marked Mod.EventBusSubscriber goes on the Forge bus here, ignoring the
            // bus and dist choices Forge reads from that annotation.
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                MinecraftForge.EVENT_BUS.register(type);
            }
        }
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        minecraft.m_91152_(new TitleScreen());
        System.out.println("Loaded " + modId + " for " + minecraft.m_91094_().m_92546_());
    }

    /** Handles one typed line; returns when it has been done on the main thread. */
    public void run(String line) throws Exception {
        String command = line.trim();
        String word = command.split(" ", 2)[0];
        String argument = command.substring(word.length()).trim();
        if (word.equals("wait")) {
            Thread.sleep((long) (Double.parseDouble(argument) * 1000));
        } else if (!word.isEmpty()) {
            onMainThread(() -> handle(word, argument, command));
        }
    }

    private void handle(String word, String argument, String command) throws Exception {
        Screen screen = minecraft.f_91080_;
        if (command.startsWith("/")) {
            command(command.substring(1));
        } else if (word.equals("look")) {
            look();
        } else if (word.equals("click")) {
            click(argument);
        } else if (word.equals("type")) {
            type(argument);
        } else if (word.equals("play") && minecraft.f_91073_ == null && !argument.isEmpty()) {
            IntegratedServer server = new IntegratedServer(argument, minecraft.m_91094_().m_92546_());
            MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands()));
            minecraft.startWorld(server);
            System.out.println("Playing " + argument);
        } else if (word.equals("pause") && minecraft.f_91073_ != null) {
            minecraft.m_91152_(new PauseScreen(true));
        } else if (word.equals("esc") && screen != null) {
            screen.m_7379_();
        } else if (word.equals("leave") && minecraft.f_91073_ != null) {
            minecraft.leaveWorld();
        } else {
            System.out.println("Can't do that now: " + command
                    + " (look, click TEXT, type TEXT, /COMMAND, play WORLD, pause, esc, leave, wait SECONDS, quit)");
        }
    }

    private void look() {
        Screen screen = minecraft.f_91080_;
        List<GuiGraphics.Drawn> shown = render();
        System.out.println("== " + (screen != null ? screen.m_96636_().getString() : "In the world"));
        for (GuiGraphics.Drawn drawn : shown) {
            System.out.println("  " + drawn.kind() + " \"" + drawn.text() + "\" at " + drawn.x() + "," + drawn.y());
        }
    }

    /** Draws the screen, or the HUD in a world without one, and returns what was shown. */
    private List<GuiGraphics.Drawn> render() {
        GuiGraphics graphics = new GuiGraphics();
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            screen.m_88315_(graphics, 0, 0, 0f);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        } else {
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), graphics));
        }
        return graphics.drawn();
    }

    private void click(String text) {
        List<GuiGraphics.Drawn> shown = render();
        GuiGraphics.Drawn target = shown.stream().filter(drawn -> !drawn.kind().equals("text") && drawn.text().equals(text)).findFirst()
                .orElse(shown.stream().filter(drawn -> drawn.text().equals(text)).findFirst().orElse(null));
        if (target == null) {
            System.out.println("Nothing shown as \"" + text + "\".");
            return;
        }
        double x = target.x() + target.width() / 2.0;
        double y = target.y() + target.height() / 2.0;
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            if (!MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, 0))) {
                screen.m_6375_(x, y, 0);
            }
        } else {
            Window window = minecraft.m_91268_();
            minecraft.f_91067_.setPosition(x * window.m_85443_() / window.m_85445_(), y * window.m_85444_() / window.m_85446_());
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(0, 1));
        }
    }

    private void type(String text) {
        Screen screen = minecraft.f_91080_;
        List<AbstractWidget> widgets = screen == null ? List.of() : screen.widgets();
        EditBox box = screen != null && screen.focused() instanceof EditBox focused ? focused
                : widgets.stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).findFirst().orElse(null);
        if (box == null) {
            System.out.println("No text box to type in.");
        } else {
            box.type(text);
        }
    }

    private void command(String input) throws Exception {
        String name = minecraft.m_91094_().m_92546_();
        IntegratedServer server = minecraft.m_91092_();
        if (clientCommands.knows(input)) {
            try {
                clientCommands.execute(input, new CommandSourceStack(name, 0, server));
            } catch (CommandSyntaxException error) {
                System.out.println("Error: " + error.getMessage());
            }
        } else if (server != null) {
            server.runCommand(name, 4, input);
        } else {
            System.out.println("Error: Unknown command: " + input);
        }
    }
}
