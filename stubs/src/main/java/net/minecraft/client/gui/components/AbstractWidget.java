// Stand-in for Minecraft's AbstractWidget: a clickable box on a screen.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    public boolean f_93623_ = true;
    protected boolean focused;

    protected AbstractWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A click here plays no sound and ignores visibility, unlike Minecraft's AbstractWidget.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || button != 0 || mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return false;
        }
        onClick();
        return true;
    }

    public void m_93692_(boolean focused) {
        this.focused = focused;
    }

    protected abstract void onClick();

    public abstract void render(GuiGraphics graphics);
}
