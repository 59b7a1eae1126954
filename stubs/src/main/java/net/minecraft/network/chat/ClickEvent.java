// Stand-in for Minecraft's ClickEvent: what clicking a chat text does.
package net.minecraft.network.chat;

public class ClickEvent {
    private final String value;

    /**
     * The action is dropped here; Minecraft's ClickEvent keeps it.
     */
    public ClickEvent(Action action, String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public enum Action {
        OPEN_URL
    }
}
