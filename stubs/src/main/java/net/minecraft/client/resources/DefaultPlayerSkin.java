// Stand-in for the game's default skins, chosen from the player's UUID.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {}

    private static boolean slim(UUID uuid) {
        return (uuid.hashCode() & 1) == 1;
    }

    public static ResourceLocation m_118627_(UUID uuid) {
        return new ResourceLocation("minecraft", slim(uuid) ? "textures/entity/alex.png" : "textures/entity/steve.png");
    }

    public static String m_118629_(UUID uuid) {
        return slim(uuid) ? "slim" : "default";
    }
}
