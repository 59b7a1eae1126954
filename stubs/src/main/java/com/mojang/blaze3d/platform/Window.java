// Stand-in for Blaze3D's Window: its size in pixels and in GUI units.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width;
    private final int height;
    private final int scale;

    public Window(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public int m_85445_() {
        return width / scale;
    }

    public int m_85446_() {
        return height / scale;
    }

    public int m_85443_() {
        return width;
    }

    public int m_85444_() {
        return height;
    }
}
