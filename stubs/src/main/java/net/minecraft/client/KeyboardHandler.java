// Stand-in for Minecraft's KeyboardHandler: the clipboard, printed when set.
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String clipboard = "";

    public void m_90911_(String text) {
        clipboard = text;
        System.out.println("Clipboard: " + text);
    }

    public String m_90876_() {
        return clipboard;
    }
}
