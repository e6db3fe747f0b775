/*
 * Samples what the map camera's eye sees in the client level: block and sky light scaled to 0–240,
 * a medium code for the fluid or powder snow the eye is inside, and a biome position, falling back
 * to the terrain tile cache's biome when the live chunk is not loaded.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;

import org.joml.Vector3f;

public record MapPackEye(int blockLight, int skyLight, int medium, BlockPos biomePosition, Holder<Biome> cachedBiome) {
    static MapPackEye at(MapCamera map, ClientLevel level, ChunkTileSource terrain) {
        Vector3f offset = map.eyeOffset();
        double eyeY = map.y() + offset.y;
        BlockPos eye = new BlockPos(
                Mth.floor(map.x() + offset.x),
                Mth.floor(eyeY),
                Mth.floor(map.z() + offset.z)
        );
        // Street mode reads the biome at the offset eye; other modes use the camera point without
        // the eye offset.
        BlockPos biomePosition = map.mode().equals("street")
                ? eye
                : new BlockPos(Mth.floor(map.x()), Mth.floor(map.y()), Mth.floor(map.z()));
        boolean liveBiome = readable(level, biomePosition);
        // The cache is asked only when the live level cannot serve the position; if neither source
        // has it, the position becomes null.
        Holder<Biome> cachedBiome = liveBiome || terrain == null ? null : terrain.cachedBiome(biomePosition);
        biomePosition = liveBiome || cachedBiome != null ? biomePosition : null;
        if (!readable(level, eye)) {
            // An unloaded or out-of-height eye gets no block light and full sky light (15 × 16 =
            // 240) where the dimension has a sky.
            return new MapPackEye(0, level.dimensionType().hasSkyLight() ? 240 : 0, 0, biomePosition, cachedBiome);
        }

        FluidState fluid = level.getFluidState(eye);
        int medium = 0;
        // Medium counts only below the fluid surface: with the eye at y 64.7 in block 64 whose
        // fluid height is 0.5, 64.7 is not below 64.5, so the powder snow check runs instead.
        if (!fluid.isEmpty() && eyeY < eye.getY() + fluid.getHeight(level, eye)) {
            if (fluid.is(FluidTags.WATER)) medium = 1;
            else if (fluid.is(FluidTags.LAVA)) medium = 2;
        } else if (level.getBlockState(eye).is(Blocks.POWDER_SNOW)) {
            medium = 3;
        }
        return new MapPackEye(
                16 * level.getBrightness(LightLayer.BLOCK, eye),
                16 * level.getBrightness(LightLayer.SKY, eye),
                medium,
                biomePosition,
                cachedBiome
        );
    }

    private static boolean readable(ClientLevel level, BlockPos position) {
        return !level.isOutsideBuildHeight(position)
                && level.getChunkSource().hasChunk(position.getX() >> 4, position.getZ() >> 4);
    }
}
