// Stand-in for the game's light map, handed to the level's render: a full-bright 16x16 map, the shader texture of
// unit 2 while the light layer is on.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.texture.DynamicTexture;

public class LightTexture {
    private DynamicTexture map;

    public void m_109896_() {
        if (map == null) {
            map = new DynamicTexture(16, 16, false);
            for (int i = 0; i < 256; i++) map.m_117991_().m_84988_(i % 16, i / 16, -1);
            map.m_117985_();
        }
        RenderSystem.setShaderTexture(2, map.m_117963_());
    }

    public void m_109891_() {
        RenderSystem.setShaderTexture(2, 0);
    }
}
