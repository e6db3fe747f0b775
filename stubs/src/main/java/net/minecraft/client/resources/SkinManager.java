// Stand-in for the game's skin manager: skins are registered by the game (here the example or a test) and handed to the callbacks waiting for them.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class SkinManager {
    private final Map<UUID, List<SkinTextureCallback>> waiting = new HashMap<>();

    /**
     * requireSecure is ignored here; the game's manager passes it on when reading the profile's
     * textures.
     */
    public void m_118817_(GameProfile profile, SkinTextureCallback callback, boolean requireSecure) {
        waiting.computeIfAbsent(profile.getId(), id -> new ArrayList<>()).add(callback);
    }

    /** A skin download finished: every callback waiting for the player hears of it. */
    public void deliver(UUID player, ResourceLocation location, MinecraftProfileTexture texture) {
        for (SkinTextureCallback callback : waiting.getOrDefault(player, List.of()))
            callback.m_118856_(MinecraftProfileTexture.Type.SKIN, location, texture);
    }

    public interface SkinTextureCallback {
        void m_118856_(MinecraftProfileTexture.Type type, ResourceLocation location, MinecraftProfileTexture texture);
    }
}
