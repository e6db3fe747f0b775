/*
 * Wraps the per-chunk highlight color lookup inside applyChunkHighlightColors. Each color array a
 * highlighter returns is also handed to PublishedHighlights.accept along with its chunk
 * coordinates. The caller still receives that same array.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import io.github.lanlara.xaeroearth.client.integration.xaero.highlight.PublishedHighlights;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import xaero.map.highlight.AbstractHighlighter;
import xaero.map.highlight.DimensionHighlighterHandler;

@Mixin(value = DimensionHighlighterHandler.class, remap = false)
/// Passes each chunk's highlight colors to {@link PublishedHighlights} as Xaero
/// looks them up.
abstract class XaeroHighlightColorMixin {
    @WrapOperation(method = "applyChunkHighlightColors",
                   at = @At(value = "INVOKE", target = "Lxaero/map/highlight/AbstractHighlighter;getChunkHighlitColor"))
    private int[] earth$copyHighlight(AbstractHighlighter provider, ResourceKey<Level> dimension, int chunkX,
                                      int chunkZ, Operation<int[]> original) {
        // The wrapped lookup runs first, and the very same array reference is both published and
        // returned, so Xaero and PublishedHighlights see identical colors for each chunk.
        var colors = original.call(provider, dimension, chunkX, chunkZ);
        PublishedHighlights.accept(chunkX, chunkZ, colors);
        return colors;
    }
}
