// Stand-in for Blaze3D's PoseStack: the translate and scale applied to what is drawn.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float[] pose = {0f, 0f, 1f, 1f};

    public void m_85836_() {
        stack.push(pose.clone());
    }

    /**
     * z is ignored here, unlike Blaze3D's PoseStack, which also translates along z.
     */
    public void m_252880_(float x, float y, float z) {
        pose[0] += x * pose[2];
        pose[1] += y * pose[3];
    }

    public void m_85841_(float x, float y, float z) {
        pose[2] *= x;
        pose[3] *= y;
    }

    public void m_85849_() {
        pose = stack.pop();
    }

    public int x(int x) {
        return Math.round(pose[0] + x * pose[2]);
    }

    public int y(int y) {
        return Math.round(pose[1] + y * pose[3]);
    }
}
