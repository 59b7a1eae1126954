/*
 * Lets the player publish the world they are in under a chosen name. The text box and buttons feed
 * hostWorld, which checks the ban state, the normalized name and the running IntegratedServer,
 * then calls openLanAndTunnel. That helper queues its work on the server with server.execute,
 * opens the world on the fixed port if needed, starts HostTunnelRelay and returns a future. The
 * result is passed back through Minecraft.m_91087_().execute, where the hosting flag and status
 * text are updated. The hosting flag and updateHostState keep the Host button disabled while a
 * request is in flight.
 */
package com.dalnorex.multimcconnect.client;

import com.dalnorex.multimcconnect.net.ConnectWebClient;
import com.dalnorex.multimcconnect.net.HostTunnelRelay;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;

public final class HostWorldScreen extends Screen {
    /**
     * Fixed port used both for opening the world and for the relay; a world already open on a
     * different port is refused rather than moved.
     */
    private static final int HOST_PORT = 25565;
    private final Screen parent;
    private EditBox serverNameBox;
    private Button hostButton;
    private String statusMessage = "";
    /**
     * True from the start of a host request until its future completes either way; while set,
     * updateHostState keeps the Host button inactive so a second click can't start a parallel
     * request.
     */
    private boolean hosting;

    public HostWorldScreen(Screen parent) {
        super(Component.m_237113_("Host World"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        int left = this.f_96543_ / 2 - 110;
        // Evaluated once per run of this method, so the hint text and the value passed to m_94186_
        // reflect the state at that moment, while the render method re-checks it on every frame.
        boolean inWorld = canHostCurrentWorld();
        this.serverNameBox = new EditBox(this.f_96547_, left, this.f_96544_ / 2 - 14, 220, 20, Component.m_237113_("Server name"));
        this.serverNameBox.m_257771_(Component.m_237113_(inWorld ? "cool-world-name" : "Open a world first"));
        this.serverNameBox.m_94199_(64);
        // Every edit re-runs updateHostState, so the Host button becomes active only once the
        // normalized name is non-blank.
        this.serverNameBox.m_94151_(value -> updateHostState());
        this.serverNameBox.m_94186_(inWorld);
        this.m_142416_(this.serverNameBox);

        this.hostButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Host World"), button -> hostWorld())
                .m_252987_(left, this.f_96544_ / 2 + 18, 106, 20)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.f_96541_.m_91152_(this.parent))
                .m_252987_(left + 114, this.f_96544_ / 2 + 18, 106, 20)
                .m_253136_());

        if (!inWorld) {
            this.statusMessage = "Open a singleplayer world first, then use Host World from the pause menu.";
        }

        // Runs after hostButton is assigned; updateHostState does nothing while hostButton is
        // null, so the responder set above is harmless before this point.
        updateHostState();
        this.m_264313_(this.serverNameBox);
    }

    private void updateHostState() {
        if (this.hostButton != null) {
            // Example: typing "  !!! " normalizes to an empty string, so the button stays inactive
            // even though the raw text is not empty.
            this.hostButton.f_93623_ = !this.hosting && canHostCurrentWorld() && this.serverNameBox != null && !normalize(this.serverNameBox.m_94155_()).isBlank();
        }
    }

    /**
     * All three conditions must hold; the first null check protects the two calls after it.
     */
    private boolean canHostCurrentWorld() {
        return this.f_96541_ != null
                && this.f_96541_.m_91091_()
                && this.f_96541_.m_91092_() != null;
    }

    private void hostWorld() {
        if (this.f_96541_ == null || this.serverNameBox == null) {
            return;
        }

        // Checked at click time rather than when the screen opens, so a ban set in the meantime
        // still redirects to BannedScreen, which keeps this screen's parent.
        if (MultiMCBanState.isBanned()) {
            this.f_96541_.m_91152_(new BannedScreen(this.parent, MultiMCBanState.reason()));
            return;
        }

        // The normalized form, not the raw text, is what gets hosted; e.g. "My World!" becomes
        // "myworld".
        String serverName = normalize(this.serverNameBox.m_94155_());
        if (serverName.isBlank()) {
            this.statusMessage = "Enter a server name first.";
            updateHostState();
            return;
        }

        // Fetched again here because the world may have closed since the screen was built.
        IntegratedServer server = this.f_96541_.m_91092_();
        if (server == null) {
            this.statusMessage = "No singleplayer world is running right now.";
            updateHostState();
            return;
        }

        // The flag is set and updateHostState runs before the asynchronous call, so the button
        // greys out before any further click can be handled.
        this.hosting = true;
        this.statusMessage = "Opening LAN world on port " + HOST_PORT + "...";
        updateHostState();
        openLanAndTunnel(server, serverName)
                .thenAccept(session -> Minecraft.m_91087_().execute(() -> {
                    this.hosting = false;
                    this.statusMessage = "Hosted " + session.serverName() + ". Share " + session.pageUrl();
                    if (this.f_96541_ != null) {
                        // The share URL is also passed to f_91068_.m_90911_, in addition to being
                        // shown in the status line.
                        this.f_96541_.f_91068_.m_90911_(session.pageUrl());
                    }
                    updateHostState();
                }))
                .exceptionally(error -> {
                    Minecraft.m_91087_().execute(() -> {
                        this.hosting = false;
                        this.statusMessage = rootMessage(error);
                        updateHostState();
                    });
                    return null;
                });
    }

    /**
     * Each branch inside the queued task completes the returned future exactly once, either with
     * the relay session or with an error.
     */
    private static CompletableFuture<ConnectWebClient.HostTunnelSession> openLanAndTunnel(IntegratedServer server, String serverName) {
        CompletableFuture<ConnectWebClient.HostTunnelSession> future = new CompletableFuture<>();
        server.execute(() -> {
            try {
                int currentPort = server.m_7010_();
                // A value of 0 or less counts as not yet open. Example: a world already open on
                // 25566 fails here with a message asking the player to reopen it.
                if (currentPort > 0 && currentPort != HOST_PORT) {
                    future.completeExceptionally(new IllegalStateException(
                            "This world is already open on port " + currentPort + ". Reopen the world to use port " + HOST_PORT + "."
                    ));
                    return;
                }

                // Skips the open call when the world is already on HOST_PORT; a false result from
                // m_7386_ is still accepted if m_7010_ afterwards reports HOST_PORT.
                boolean opened = currentPort == HOST_PORT || server.m_7386_(null, false, HOST_PORT);
                if (!opened && server.m_7010_() != HOST_PORT) {
                    future.completeExceptionally(new IllegalStateException("Could not open the world on port " + HOST_PORT + "."));
                    return;
                }

                // Falls back to "Host" when m_236731_ returns null.
                String ownerName = server.m_236731_() != null
                        ? server.m_236731_().getName()
                        : "Host";
                String motd = server.m_129916_();
                String version = server.m_129786_();

                // The relay's future is bridged into the outer one, so the caller sees either the
                // session or the relay's own error.
                HostTunnelRelay.start(serverName, HOST_PORT, ownerName, motd, version)
                        .whenComplete((session, error) -> {
                            if (error != null) {
                                future.completeExceptionally(error);
                            } else {
                                future.complete(session);
                            }
                        });
            } catch (Throwable error) {
                // Catches anything thrown inside the task, including from HostTunnelRelay.start,
                // so an exception can't leave the future pending.
                future.completeExceptionally(error);
            }
        });
        return future;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Re-evaluated each frame so the help text follows the current world state even though the
        // widgets were built with an earlier value.
        boolean inWorld = canHostCurrentWorld();
        this.m_280273_(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 52, 0xFFFFFF);
        if (inWorld) {
            guiGraphics.m_280137_(this.f_96547_, "Type a short server name in the box, then click Host World.", this.f_96543_ / 2, this.f_96544_ / 2 - 36, 0xB9B2A2);
            guiGraphics.m_280137_(this.f_96547_, "MultiMC will open your world to LAN on port " + HOST_PORT + " and copy the share link for you.", this.f_96543_ / 2, this.f_96544_ / 2 - 24, 0xB9B2A2);
        } else {
            guiGraphics.m_280137_(this.f_96547_, "You are not inside a world yet.", this.f_96543_ / 2, this.f_96544_ / 2 - 36, 0xB9B2A2);
            guiGraphics.m_280137_(this.f_96547_, "Go into a singleplayer world first, then open this screen again to host it.", this.f_96543_ / 2, this.f_96544_ / 2 - 24, 0xB9B2A2);
        }
        if (!this.statusMessage.isBlank()) {
            guiGraphics.m_280137_(this.f_96547_, this.statusMessage, this.f_96543_ / 2, this.f_96544_ / 2 + 48, 0xD6CAA9);
        }
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }

    /**
     * Null becomes empty; otherwise the value is trimmed, lowercased with Locale.ROOT so the
     * result doesn't depend on the system locale, and stripped of everything outside a-z, 0-9 and
     * hyphen, e.g. "Cool_World-2" gives "coolworld-2".
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "");
    }

    /**
     * Unwraps one CompletionException layer, which the thenAccept chain adds, so the player sees
     * the underlying message; falls back to the exception's simple class name when there is no
     * message.
     */
    private static String rootMessage(Throwable error) {
        Throwable current = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }
}
