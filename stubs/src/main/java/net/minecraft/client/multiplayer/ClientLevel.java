// Stand-in for Minecraft's ClientLevel: the world the player is in, with its game time.
package net.minecraft.client.multiplayer;

public class ClientLevel {
    private long gameTime;

    public long m_46467_() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }
}
