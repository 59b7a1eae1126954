/*
 * Edits the website URL stored in ConnectConfig. The box is filled from ConnectConfig.websiteUrl
 * when the widgets are built, and Save writes the current text back with setWebsiteUrl and shows a
 * status line. Chat Settings opens ChatSettingsScreen with this screen as its parent, and Back
 * goes through m_7379_. The render method draws a bordered panel behind the widgets.
 */
package com.dalnorex.multimcconnect.client;

import com.dalnorex.multimcconnect.config.ConnectConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ServerConfigScreen extends Screen {
    private final Screen parent;
    private EditBox websiteUrlBox;
    /**
     * Stays blank until the first save, so no status line is drawn before then.
     */
    private String status = "";

    public ServerConfigScreen(Screen parent) {
        super(Component.m_237113_("Server Config"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        int left = this.f_96543_ / 2 - 120;
        int top = this.f_96544_ / 2 - 60;

        this.websiteUrlBox = new EditBox(this.f_96547_, left, top + 24, 240, 20, Component.m_237113_("Website URL"));
        // A new box is created each time this method runs and seeded from
        // ConnectConfig.websiteUrl, so text that was typed but not saved does not carry over.
        this.websiteUrlBox.m_94144_(ConnectConfig.websiteUrl());
        this.websiteUrlBox.m_257771_(Component.m_237113_("https://tunnel-host.example"));
        this.m_142416_(this.websiteUrlBox);

        this.m_142416_(Button.m_253074_(Component.m_237113_("Save"), b -> save())
                .m_252987_(left, top + 52, 76, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("Chat Settings"), b -> this.f_96541_.m_91152_(new ChatSettingsScreen(this)))
                .m_252987_(left + 82, top + 52, 92, 20).m_253136_());
        // Back reuses m_7379_, so the button and any other call to m_7379_ behave the same way.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_())
                .m_252987_(left + 180, top + 52, 60, 20).m_253136_());
    }

    private void save() {
        // Passes the raw text on without trimming or checking it, and "Saved." is shown unless
        // setWebsiteUrl throws.
        ConnectConfig.setWebsiteUrl(this.websiteUrlBox.m_94155_());
        this.status = "Saved.";
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics, mouseX, mouseY, partialTick);
        // The panel is 280 by 120, centred horizontally and starting 76 above the vertical centre;
        // e.g. on a 400x300 screen it spans x 60-340 and y 74-194, with the URL box from m_7856_
        // at y 114.
        int left = this.f_96543_ / 2 - 140;
        int top = this.f_96544_ / 2 - 76;
        int right = left + 280;
        int bottom = top + 120;

        graphics.m_280509_(left, top, right, bottom, 0xEE2B2B2B);
        // Light 2-pixel strips on the top and left edges and dark ones on the bottom and right
        // give the panel a raised border.
        graphics.m_280509_(left, top, right, top + 2, 0xFF7B7B7B);
        graphics.m_280509_(left, top, left + 2, bottom, 0xFF7B7B7B);
        graphics.m_280509_(left, bottom - 2, right, bottom, 0xFF101010);
        graphics.m_280509_(right - 2, top, right, bottom, 0xFF101010);

        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 8, 0xFFFFFFAA);
        graphics.m_280488_(this.f_96547_, "Website URL", left + 20, top + 34, 0xFFF3E7C1);
        if (!this.status.isBlank()) {
            graphics.m_280137_(this.f_96547_, this.status, this.f_96543_ / 2, top + 94, 0xFFCFE8A9);
        }
        // Called last so whatever super draws lands above the panel fills.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
