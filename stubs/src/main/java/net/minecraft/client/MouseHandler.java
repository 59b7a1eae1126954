// Stand-in for Minecraft's MouseHandler: the cursor position in raw pixels.
package net.minecraft.client;

public class MouseHandler {
    private volatile double x;
    private volatile double y;

    public double m_91589_() {
        return x;
    }

    public double m_91594_() {
        return y;
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
