// Stand-in for Minecraft's GameProfileCache: the profiles of names seen before.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class GameProfileCache {
    private final Map<String, GameProfile> profiles = new ConcurrentHashMap<>();

    /**
     * A name that was never added gives an empty result here, unlike Minecraft's cache, which asks
     * the profile repository for a name it does not hold.
     */
    public Optional<GameProfile> m_10996_(String name) {
        return Optional.ofNullable(profiles.get(name.toLowerCase()));
    }

    public void add(GameProfile profile) {
        profiles.put(profile.getName().toLowerCase(), profile);
    }
}
