/*
 * Wires the mod's client UI into Forge events. init registers five listeners on
 * MinecraftForge.EVENT_BUS; the screen-init listener then adds MultiMC buttons along the top right
 * of the title and pause screens. The render and mouse listeners draw SocialNotificationOverlay
 * and route clicks to it. The overlay is drawn by the HUD overlay event only when f_91080_ is
 * null, and by the screen render event otherwise. Left clicks are offered to the overlay first,
 * and the event is cancelled when the overlay claims them. The Join, Host and Friends buttons
 * check MultiMCBanState at click time.
 */
package com.dalnorex.multimcconnect.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public final class MultiMCClientHooks {
    private MultiMCClientHooks() {
    }

    /**
     * addListener takes each handler's event type from its parameter type, so each method
     * signature decides which event it receives.
     */
    public static void init() {
        MinecraftForge.EVENT_BUS.addListener(MultiMCClientHooks::onScreenInit);
        MinecraftForge.EVENT_BUS.addListener(MultiMCClientHooks::onGuiOverlayRender);
        MinecraftForge.EVENT_BUS.addListener(MultiMCClientHooks::onScreenRender);
        MinecraftForge.EVENT_BUS.addListener(MultiMCClientHooks::onScreenMousePressed);
        MinecraftForge.EVENT_BUS.addListener(MultiMCClientHooks::onWorldMousePressed);
    }

    /**
     * Uses the Post init event so the screen's own widgets already exist; the extra buttons are
     * added through event.addListener.
     */
    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof TitleScreen titleScreen) {
            addTitleButtons(event, titleScreen);
            return;
        }

        if (event.getScreen() instanceof PauseScreen pauseScreen) {
            addPauseButtons(event, pauseScreen);
        }
    }

    private static void addTitleButtons(ScreenEvent.Init.Post event, TitleScreen titleScreen) {
        int buttonWidth = 110;
        int gap = 6;
        // Buttons are laid out right to left, starting 8 pixels inside the right edge with 6-pixel
        // gaps; e.g. a 640-wide screen puts join at 522, host at 406, friends at 290 and config at
        // 174.
        int joinX = titleScreen.f_96543_ - buttonWidth - 8;
        int hostX = joinX - buttonWidth - gap;
        int friendsX = hostX - buttonWidth - gap;
        int configX = friendsX - buttonWidth - gap;
        int y = 8;

        // The ban check runs on each click, so a ban set after the title screen opened still shows
        // BannedScreen with the title screen as its parent.
        event.addListener(
                Button.m_253074_(Component.m_237113_("Join MultiMC"), button -> {
                            if (MultiMCBanState.isBanned()) {
                                Minecraft.m_91087_().m_91152_(new BannedScreen(titleScreen, MultiMCBanState.reason()));
                                return;
                            }
                            Minecraft.m_91087_().m_91152_(new JoinMultiMCScreen(titleScreen));
                        })
                        .m_252987_(joinX, y, buttonWidth, 20)
                        .m_253136_()
        );

        event.addListener(
                Button.m_253074_(Component.m_237113_("Host World"), button -> {
                            if (MultiMCBanState.isBanned()) {
                                Minecraft.m_91087_().m_91152_(new BannedScreen(titleScreen, MultiMCBanState.reason()));
                                return;
                            }
                            Minecraft.m_91087_().m_91152_(new HostWorldScreen(titleScreen));
                        })
                        .m_252987_(hostX, y, buttonWidth, 20)
                        .m_253136_()
        );

        event.addListener(
                Button.m_253074_(Component.m_237113_("Friends"), button -> {
                            if (MultiMCBanState.isBanned()) {
                                Minecraft.m_91087_().m_91152_(new BannedScreen(titleScreen, MultiMCBanState.reason()));
                                return;
                            }
                            Minecraft.m_91087_().m_91152_(new FriendsMenuScreen(titleScreen));
                        })
                        .m_252987_(friendsX, y, buttonWidth, 20)
                        .m_253136_()
        );

        // Config is the only title-screen button without a ban check, so settings stay reachable
        // while banned.
        event.addListener(
                Button.m_253074_(Component.m_237113_("Config"), button -> Minecraft.m_91087_().m_91152_(new ServerConfigScreen(titleScreen)))
                        .m_252987_(configX, y, buttonWidth, 20)
                        .m_253136_()
        );
    }

    private static void addPauseButtons(ScreenEvent.Init.Post event, PauseScreen pauseScreen) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Pause-screen buttons are added only when m_91091_ is true, the same call that gates
        // canHostCurrentWorld in HostWorldScreen.
        if (!minecraft.m_91091_()) {
            return;
        }

        int buttonWidth = 110;
        // Three buttons and no Join, laid out right to left like the title screen, with the same
        // 6-pixel gap.
        int x = pauseScreen.f_96543_ - buttonWidth - 8;
        int friendsX = x - buttonWidth - 6;
        int configX = friendsX - buttonWidth - 6;
        int y = 8;

        event.addListener(
                Button.m_253074_(Component.m_237113_("Host World"), button -> {
                            if (MultiMCBanState.isBanned()) {
                                Minecraft.m_91087_().m_91152_(new BannedScreen(pauseScreen, MultiMCBanState.reason()));
                                return;
                            }
                            Minecraft.m_91087_().m_91152_(new HostWorldScreen(pauseScreen));
                        })
                        .m_252987_(x, y, buttonWidth, 20)
                        .m_253136_()
        );

        event.addListener(
                Button.m_253074_(Component.m_237113_("Friends"), button -> {
                            if (MultiMCBanState.isBanned()) {
                                Minecraft.m_91087_().m_91152_(new BannedScreen(pauseScreen, MultiMCBanState.reason()));
                                return;
                            }
                            Minecraft.m_91087_().m_91152_(new FriendsMenuScreen(pauseScreen));
                        })
                        .m_252987_(friendsX, y, buttonWidth, 20)
                        .m_253136_()
        );

        event.addListener(
                Button.m_253074_(Component.m_237113_("Config"), button -> Minecraft.m_91087_().m_91152_(new ServerConfigScreen(pauseScreen)))
                        .m_252987_(configX, y, buttonWidth, 20)
                        .m_253136_()
        );
    }

    private static void onGuiOverlayRender(RenderGuiOverlayEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns when f_91080_ is non-null; onScreenRender is the other path that draws the
        // overlay.
        if (minecraft.f_91080_ != null) {
            return;
        }

        SocialNotificationOverlay.render(
                event.getGuiGraphics(),
                event.getWindow().m_85445_(),
                event.getWindow().m_85446_()
        );
    }

    private static void onScreenRender(ScreenEvent.Render.Post event) {
        // Uses the screen's own width and height, the same coordinate space as the mouse positions
        // handled in onScreenMousePressed.
        SocialNotificationOverlay.render(
                event.getGuiGraphics(),
                event.getScreen().f_96543_,
                event.getScreen().f_96544_
        );
    }

    private static void onScreenMousePressed(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only button 0 is offered to the overlay; other buttons pass through to the screen.
        if (event.getButton() != 0) {
            return;
        }

        if (SocialNotificationOverlay.handleClick(event.getMouseX(), event.getMouseY())) {
            // Cancelling the Pre event keeps a click the overlay consumed from also reaching the
            // screen underneath.
            event.setCanceled(true);
        }
    }

    private static void onWorldMousePressed(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only button 0 with action 1 (a GLFW press) counts, and only when f_91080_ is null;
        // otherwise onScreenMousePressed handles the click.
        if (event.getButton() != 0 || event.getAction() != 1 || minecraft.f_91080_ != null) {
            return;
        }

        // Convert raw cursor position to GUI-scaled coordinates
        double mouseX = minecraft.f_91067_.m_91589_() * minecraft.m_91268_().m_85445_() / minecraft.m_91268_().m_85443_();
        // Same ratio for Y: a raw 540 in a 1080-high window with a 360-high scaled size gives 180.
        double mouseY = minecraft.f_91067_.m_91594_() * minecraft.m_91268_().m_85446_() / minecraft.m_91268_().m_85444_();
        if (SocialNotificationOverlay.handleClick(mouseX, mouseY)) {
            // Cancelling keeps a click the overlay consumed from also being processed by the game.
            event.setCanceled(true);
        }
    }
}
