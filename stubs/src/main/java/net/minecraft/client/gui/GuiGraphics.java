// Stand-in for Minecraft's GuiGraphics: draws nothing, records each text and widget with its on-screen place.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<Drawn> drawn = new ArrayList<>();

    public record Drawn(String kind, String text, int x, int y, int width, int height) {
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    public void widget(String kind, String text, int x, int y, int width, int height) {
        drawn.add(new Drawn(kind, text, x, y, width, height));
    }

    /**
     * Fills paint and record nothing here, while Minecraft's GuiGraphics fills the rectangle.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280488_(font, text, centerX - font.m_92895_(text) / 2, y, color);
    }

    /**
     * The colour is not kept here, unlike Minecraft, which draws the text in it.
     */
    public int m_280488_(Font font, String text, int x, int y, int color) {
        int width = font.m_92895_(text);
        drawn.add(new Drawn("text", text, pose.x(x), pose.y(y), pose.x(x + width) - pose.x(x), pose.y(y + 9) - pose.y(y)));
        return x + width;
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280488_(font, text.text(), x, y, color);
    }

    public PoseStack m_280168_() {
        return pose;
    }
}
