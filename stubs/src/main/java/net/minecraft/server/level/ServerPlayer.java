// Stand-in for Minecraft's ServerPlayer: a player on a server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

public class ServerPlayer {
    private final GameProfile profile;

    public ServerPlayer(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile m_36316_() {
        return profile;
    }
}
