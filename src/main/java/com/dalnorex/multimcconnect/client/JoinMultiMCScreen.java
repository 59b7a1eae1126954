/*
 * Collects a server name or /Connect link and hands it to TunnelJoiner. The input box drives
 * updateJoinState, the Join button calls joinTunnel, and TunnelJoiner reports back later through
 * showStatus. The connecting flag is set in joinTunnel and cleared only by showStatus, and it
 * keeps the Join button disabled while a join is in progress. The ban state is checked on each
 * click and redirects to BannedScreen.
 */
package com.dalnorex.multimcconnect.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class JoinMultiMCScreen extends Screen {
    private final Screen parent;
    private EditBox serverNameBox;
    private Button joinButton;
    private String statusMessage = "";
    private boolean connecting;

    public JoinMultiMCScreen(Screen parent) {
        super(Component.m_237113_("Join MultiMC"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        int left = this.f_96543_ / 2 - 110;

        this.serverNameBox = new EditBox(this.f_96547_, left, this.f_96544_ / 2 - 14, 220, 20, Component.m_237113_("Server name or /Connect URL"));
        this.serverNameBox.m_257771_(Component.m_237113_("ServerName or tunnel-host.example/ServerName/Connect"));
        // Longer limit than the host screen's 64 because whole /Connect URLs are accepted here,
        // not just names.
        this.serverNameBox.m_94199_(256);
        this.serverNameBox.m_94151_(value -> updateJoinState());
        this.m_142416_(this.serverNameBox);

        this.joinButton = this.m_142416_(Button.m_253074_(Component.m_237113_("Join"), button -> joinTunnel())
                .m_252987_(left, this.f_96544_ / 2 + 18, 106, 20)
                .m_253136_());

        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.f_96541_.m_91152_(this.parent))
                .m_252987_(left + 114, this.f_96544_ / 2 + 18, 106, 20)
                .m_253136_());

        updateJoinState();
        this.m_264313_(this.serverNameBox);
    }

    private void updateJoinState() {
        if (this.joinButton != null) {
            // The button is enabled from TunnelJoiner.normalize, while joinTunnel uses
            // extractServerName; if the latter yields blank, the click returns without changing
            // any state.
            this.joinButton.f_93623_ = !this.connecting && this.serverNameBox != null && !TunnelJoiner.normalize(this.serverNameBox.m_94155_()).isBlank();
        }
    }

    private void joinTunnel() {
        if (this.f_96541_ == null || this.serverNameBox == null) {
            return;
        }

        if (MultiMCBanState.isBanned()) {
            this.f_96541_.m_91152_(new BannedScreen(this.parent, MultiMCBanState.reason()));
            return;
        }

        String serverName = TunnelJoiner.extractServerName(this.serverNameBox.m_94155_());
        // Returns before connecting or the status is touched, so the button and status line stay
        // exactly as they were.
        if (serverName.isBlank()) {
            return;
        }

        this.connecting = true;
        this.statusMessage = "Contacting MultiMC...";
        updateJoinState();
        // The outcome arrives later through showStatus, the only place connecting is reset.
        TunnelJoiner.joinServerName(this, serverName);
    }

    /**
     * Callback for TunnelJoiner: null is shown as no status line, and the Join button becomes
     * active again only if the box still holds usable input.
     */
    public void showStatus(String status) {
        this.connecting = false;
        this.statusMessage = status == null ? "" : status;
        updateJoinState();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 52, 0xFFFFFF);
        guiGraphics.m_280137_(this.f_96547_, "Paste a MultiMC server name or a /Connect link to join through the website tunnel.", this.f_96543_ / 2, this.f_96544_ / 2 - 36, 0xB9B2A2);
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
}
