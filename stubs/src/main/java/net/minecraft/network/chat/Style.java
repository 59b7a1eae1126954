// Stand-in for Minecraft's Style: a text's colour and click action.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Style {
    public static final Style EMPTY = new Style(null, null);

    private final ChatFormatting color;
    private final ClickEvent clickEvent;

    private Style(ChatFormatting color, ClickEvent clickEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
    }

    public Style m_131140_(ChatFormatting formatting) {
        return new Style(formatting, clickEvent);
    }

    public Style m_131142_(ClickEvent event) {
        return new Style(color, event);
    }

    public ChatFormatting getColor() {
        return color;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
