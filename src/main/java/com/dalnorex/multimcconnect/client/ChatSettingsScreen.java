/*
 * Shows four on/off buttons for chat options kept in ConnectConfig, plus Back. Clicking a toggle
 * writes the flipped value through its setter, then clears and rebuilds every widget so the labels
 * read the config again; Back and closing return to the parent.
 */
package com.dalnorex.multimcconnect.client;

import com.dalnorex.multimcconnect.config.ConnectConfig;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ChatSettingsScreen extends Screen {
    private final Screen parent;

    public ChatSettingsScreen(Screen parent) {
        super(Component.m_237113_("Chat Settings"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Buttons are 220 wide, so left = width/2 - 110 centres them; Back, 106 wide at left + 57,
        // is centred too, since 57 + 53 = 110.
        int left = this.f_96543_ / 2 - 110;
        int top = this.f_96544_ / 2 - 60;
        addToggle("Timestamps", ConnectConfig.showTimestamps(), ConnectConfig::setShowTimestamps, left, top + 24);
        addToggle("Compact Mode", ConnectConfig.compactMode(), ConnectConfig::setCompactMode, left, top + 48);
        addToggle("Popup Notifications", ConnectConfig.popupNotifications(), ConnectConfig::setPopupNotifications, left, top + 72);
        addToggle("Notification Sound", ConnectConfig.notificationSound(), ConnectConfig::setNotificationSound, left, top + 96);
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> m_7379_())
                .m_252987_(left + 57, top + 124, 106, 20).m_253136_());
    }

    private void addToggle(String label, boolean value, Consumer<Boolean> setter, int x, int y) {
        this.m_142416_(Button.m_253074_(Component.m_237113_(label + ": " + (value ? "ON" : "OFF")), b -> {
                    // value is fixed when the button is built, so the clear-and-rebuild that
                    // follows is what lets the next click flip the new state; clearing first keeps
                    // the old buttons from staying underneath.
                    setter.accept(!value);
                    this.m_169413_();
                    this.m_7856_();
                })
                .m_252987_(x, y, 220, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics, mouseX, mouseY, partialTick);
        int left = this.f_96543_ / 2 - 140;
        int top = this.f_96544_ / 2 - 76;
        // The 280 by 160 frame spans height/2 - 76 to height/2 + 84, which is exactly where the
        // Back button ends (top + 144 in init terms).
        int right = left + 280;
        int bottom = top + 160;

        graphics.m_280509_(left, top, right, bottom, 0xEE2B2B2B);
        graphics.m_280509_(left, top, right, top + 2, 0xFF7B7B7B);
        graphics.m_280509_(left, top, left + 2, bottom, 0xFF7B7B7B);
        graphics.m_280509_(left, bottom - 2, right, bottom, 0xFF101010);
        graphics.m_280509_(right - 2, top, right, bottom, 0xFF101010);

        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 8, 0xFFFFFFAA);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_ != null) {
            this.f_96541_.m_91152_(this.parent);
        }
    }
}
