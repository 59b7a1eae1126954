/*
 * Shows a ban notice with its title, a fixed explanation and the given reason centred on screen,
 * plus one Back button; both that button and closing return to the screen it was opened from.
 */
package com.dalnorex.multimcconnect.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class BannedScreen extends Screen {
    private final Screen parent;
    private final String reason;

    public BannedScreen(Screen parent, String reason) {
        super(Component.m_237113_("Banned from MultiMC"));
        this.parent = parent;
        // A null reason becomes empty text, so rendering always has a string to draw.
        this.reason = reason == null ? "" : reason;
    }

    @Override
    protected void m_7856_() {
        // The button is 106 wide, so x = width/2 - 53 centres it, 18 pixels below the middle.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 53, this.f_96544_ / 2 + 18, 106, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.f_96544_ / 2 - 52, 0xFFFFFF);
        guiGraphics.m_280137_(this.f_96547_, "You are banned from MultiMC and cannot use its worlds or friends.", this.f_96543_ / 2, this.f_96544_ / 2 - 36, 0xB9B2A2);
        guiGraphics.m_280137_(this.f_96547_, this.reason, this.f_96543_ / 2, this.f_96544_ / 2 - 14, 0xFF6B6B);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Going back reopens the parent instead of clearing the screen; the check skips this when
        // the screen was never initialised.
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
