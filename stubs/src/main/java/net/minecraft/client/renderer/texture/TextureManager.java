// Stand-in for the game's texture manager: a texture per location; one it has no image for is plain white, as the
// stand-in has no texture files.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    public DynamicTexture m_118506_(ResourceLocation location) {
        return textures.computeIfAbsent(location, key -> {
            DynamicTexture texture = new DynamicTexture(1, 1, false);
            texture.m_117991_().m_84988_(0, 0, -1);
            texture.m_117985_();
            return texture;
        });
    }
}
