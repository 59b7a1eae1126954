// Stand-in for Minecraft's MutableComponent: a literal text with a style.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    private final String text;
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> styler) {
        this.style = styler.apply(this.style);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        // Returns only this text, since this stub keeps no appended siblings, unlike Minecraft,
        // whose getString joins the text of the component and all its siblings.
        return text;
    }
}
