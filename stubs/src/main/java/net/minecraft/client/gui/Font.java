// Stand-in for Minecraft's Font: 6 units a character, word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int m_92895_(String text) {
        // Every character is 6 units wide here, whereas Minecraft's Font measures each glyph.
        return text.length() * 6;
    }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String line = "";
        for (String word : text.getString().split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (m_92895_(next) > width && !line.isEmpty()) {
                lines.add(new FormattedCharSequence(line));
                next = word;
            }
            line = next;
        }
        lines.add(new FormattedCharSequence(line));
        return lines;
    }
}
