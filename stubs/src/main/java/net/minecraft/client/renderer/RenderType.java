// Stand-in for the game's render types; each knows its texture and primitive mode.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds a name, texture and mode only; the game's type also carries shader, blend and depth state.
 */
public class RenderType {
    private static final Map<ResourceLocation, RenderType> ENTITY = new ConcurrentHashMap<>();
    private static final RenderType SOLID = new RenderType("solid", null, VertexFormat.Mode.QUADS);
    private final String name;
    private final ResourceLocation texture;
    private final VertexFormat.Mode mode;

    public RenderType(String name, ResourceLocation texture, VertexFormat.Mode mode) {
        this.name = name;
        this.texture = texture;
        this.mode = mode;
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return ENTITY.computeIfAbsent(texture, t -> new RenderType("entity_translucent", t, VertexFormat.Mode.QUADS));
    }

    public static RenderType m_110451_() {
        return SOLID;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
