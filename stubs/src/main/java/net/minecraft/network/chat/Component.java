// Stand-in for Minecraft's Component: a chat or screen text.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text);
    }

    Style getStyle();
}
