// Stand-in for Minecraft's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Component hint;
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /**
     * Lowering the limit leaves longer text as is here; Minecraft's EditBox cuts it and calls the
     * responder.
     */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    /**
     * Border and colour settings are dropped here; Minecraft's EditBox uses them when drawing.
     */
    public void m_94182_(boolean bordered) {
    }

    public void m_94202_(int color) {
    }

    public void m_94205_(int color) {
    }

    /** Typing replaces the text while the box is editable. */
    public void type(String text) {
        if (editable) {
            m_94144_(text);
        }
    }

    @Override
    protected void onClick() {
        focused = true;
    }

    @Override
    public void render(GuiGraphics graphics) {
        boolean showHint = value.isEmpty() && hint != null;
        graphics.widget(showHint ? "edit (hint)" : "edit", showHint ? hint.getString() : value, x, y, width, height);
    }
}
