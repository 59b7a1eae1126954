// Stand-in for Minecraft's PlayerList: the online players and the ops.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<String, ServerPlayer> players = new ConcurrentHashMap<>();
    private final Set<GameProfile> ops = ConcurrentHashMap.newKeySet();

    public boolean m_11303_(GameProfile profile) {
        return ops.contains(profile);
    }

    public void m_5749_(GameProfile profile) {
        // Records only membership, whereas Minecraft's op list also stores a permission level for
        // each entry and refreshes that player's permissions.
        ops.add(profile);
    }

    public void m_5750_(GameProfile profile) {
        ops.remove(profile);
    }

    public ServerPlayer m_11255_(String name) {
        return players.get(name.toLowerCase());
    }

    public void add(ServerPlayer player) {
        players.put(player.m_36316_().getName().toLowerCase(), player);
    }

    public void remove(String name) {
        players.remove(name.toLowerCase());
    }
}
