// Stand-in for Minecraft's Style: a text's click action (colours are not drawn).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    public static final Style EMPTY = new Style(null);

    private final ClickEvent clickEvent;

    private Style(ClickEvent clickEvent) {
        this.clickEvent = clickEvent;
    }

    public Style m_131140_(ChatFormatting formatting) {
        return this;
    }

    public Style m_131142_(ClickEvent event) {
        return new Style(event);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
