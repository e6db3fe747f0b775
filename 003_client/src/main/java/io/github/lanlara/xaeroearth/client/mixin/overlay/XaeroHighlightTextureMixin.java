/*
 * Keeps, for each leaf region texture, the chunk highlights captured the last time Xaero applied
 * highlights to it, and exposes them through PublishedHighlights.Texture. When the tile chunk
 * reports highlights, the original application runs while a PublishedHighlights publication is
 * open, and that publication's snapshot is stored afterwards. Otherwise the original still runs
 * and the stored list is reset to empty.
 */
package io.github.lanlara.xaeroearth.client.mixin.overlay;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.lanlara.xaeroearth.client.integration.xaero.highlight.PublishedHighlights;

import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import xaero.map.highlight.DimensionHighlighterHandler;
import xaero.map.pool.buffer.PoolTextureDirectBufferUnit;
import xaero.map.region.texture.LeafRegionTexture;

@Mixin(value = LeafRegionTexture.class, remap = false)
abstract class XaeroHighlightTextureMixin implements PublishedHighlights.Texture {
    /// Highlights captured during the last highlight application of this texture.
    @Unique private volatile List<PublishedHighlights.Chunk> earth$highlights = List.of();

    @WrapMethod(method = "applyHighlights")
    private PoolTextureDirectBufferUnit earth$captureHighlights(
            DimensionHighlighterHandler handler, PoolTextureDirectBufferUnit slot, boolean fullReupload,
            Operation<PoolTextureDirectBufferUnit> original) {
        if (!((LeafRegionTexture)(Object)this).getTileChunk().hasHighlights()) {
            var result = original.call(handler, slot, fullReupload);
            earth$highlights = List.of();
            return result;
        }
        // Try-with-resources closes the publication even if the original throws, and in that case
        // the stored list keeps its previous value.
        try (var publication = new PublishedHighlights()) {
            var result = original.call(handler, slot, fullReupload);
            earth$highlights = publication.snapshot();
            return result;
        }
    }

    @Override public List<PublishedHighlights.Chunk> earth$publishedHighlights() { return earth$highlights; }
}
