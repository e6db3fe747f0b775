/*
 * Gives access to the private static vertex format field FORMAT of KuiNativeTerrainRenderer.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = KuiNativeTerrainRenderer.class, remap = false)
public interface NativePackTerrainFormat {
    /**
     * Mixin supplies the body, so the AssertionError is never thrown when the accessor is applied.
     */
    @Accessor("FORMAT")
    static VertexFormat earth$format() {
        throw new AssertionError();
    }
}
