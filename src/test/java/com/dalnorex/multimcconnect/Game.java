package com.dalnorex.multimcconnect;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import com.dalnorex.multimcconnect.net.HostTunnelRelay;

import multimc.site.MultiMCSite;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

/** One game stand-in with the mod loaded, pointed at a site replacement on free loopback ports. */
final class Game {
    /**
     * All game output goes here. Marks are byte offsets into it.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static Main host;
    static MultiMCSite site;
    static Path gameDir;

    private Game() {
    }

    /**
     * The game and site start once per JVM on free ports, with "dev" as the dev password. The
     * config is written before the game starts so it reads the site URL. Later calls only reset
     * state between tests.
     */
    static synchronized void start() throws Exception {
        if (host == null) {
            site = new MultiMCSite(0, 0, "dev");
            site.start();
            gameDir = Files.createTempDirectory("multimcconnect");
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(config(), "[website]\nwebsiteUrl = \"" + site.url() + "\"\n");
            // Set before the game starts, so its earliest prints are captured too.
            System.setOut(new PrintStream(OUTPUT, true, StandardCharsets.UTF_8));
            host = Main.start("Player", gameDir);
        }
        if (Minecraft.m_91087_().f_91073_ != null) {
            host.run("leave");
        }
        HostTunnelRelay.stopAll();
        onMain(() -> Minecraft.m_91087_().m_91152_(null));
    }

    static Path config() {
        return gameDir.resolve("config/multimcconnect-common.toml");
    }

    static int mark() {
        return OUTPUT.size();
    }

    static String since(int mark) {
        byte[] bytes = OUTPUT.toByteArray();
        return new String(bytes, mark, bytes.length - mark, StandardCharsets.UTF_8);
    }

    /** Runs typed lines and returns what the game printed meanwhile. */
    static String run(String... lines) throws Exception {
        int mark = mark();
        for (String line : lines) {
            host.run(line);
        }
        return since(mark);
    }

    /** Runs the lines again until the game has printed the text since the mark; returns that output. */
    static String until(int mark, String text, String... lines) throws Exception {
        // Screen text is only printed on "look", so the lines are rerun, up to 100 times with 100
        // ms sleeps.
        for (int tries = 0; tries < 100 && !since(mark).contains(text); tries++) {
            run(lines);
            Thread.sleep(100);
        }
        String output = since(mark);
        if (!output.contains(text)) {
            fail("Expected \"" + text + "\" in:\n" + output);
        }
        return output;
    }

    /** Runs the lines, then looks until the text is shown; returns what was printed. */
    static String step(String text, String... lines) throws Exception {
        int mark = mark();
        run(lines);
        return until(mark, text, "look");
    }

    /** Runs the call under a Turkish default locale, where "I" lower-cases to a dotless i. */
    static <T> T inTurkish(Callable<T> call) throws Exception {
        // The previous locale is restored even when the call throws.
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            return call.call();
        } finally {
            Locale.setDefault(previous);
        }
    }

    /**
     * Blocks until the task has run on the game thread. A failure comes back wrapped by get.
     */
    static void onMain(Runnable task) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Minecraft.m_91087_().execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable error) {
                done.completeExceptionally(error);
            }
        });
        done.get();
    }
}
