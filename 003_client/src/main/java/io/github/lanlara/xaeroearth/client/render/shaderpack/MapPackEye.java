/*
 * Samples the camera's eye for a shader pack: at builds a block position from camera plus eye
 * offset, reads block and sky light and a medium code there, and picks a biome position. Positions
 * whose chunk can't be read fall back to fixed light or the tile source's biome cache.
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

/** Eye light, medium and biome, read from loaded chunks or the renderer's cached biomes. */
public record MapPackEye(int blockLight, int skyLight, int medium,
                         BlockPos biomePosition, Holder<Biome> cachedBiome) {
	static MapPackEye at(final MapCamera camera, final ClientLevel level, final ChunkTileSource source) {
		final Vector3f eyeOffset = camera.eyeOffset();
		final double eyeY = camera.y() + eyeOffset.y;
		final BlockPos eye = new BlockPos(Mth.m_14107_(camera.x() + eyeOffset.x),
		                                  Mth.m_14107_(eyeY),
		                                  Mth.m_14107_(camera.z() + eyeOffset.z));
		// Street mode samples the biome at the eye; other modes use the camera position without
		// the offset.
		final BlockPos biomePosition = camera.mode().equals("street")
			? eye
			: new BlockPos(Mth.m_14107_(camera.x()), Mth.m_14107_(camera.y()),
			               Mth.m_14107_(camera.z()));
		final boolean live = readable(level, biomePosition);
		// The cache is used only when the level can't be read there; with neither, the biome
		// position is null.
		final Holder<Biome> cached = !live && source != null ? source.cachedBiome(biomePosition) : null;
		final BlockPos analyzedBiome = live || cached != null ? biomePosition : null;
		if (!readable(level, eye)) {
			// Unreadable eye: block light and medium are 0, sky light is 240 or 0 by the dimension
			// flag.
			return new MapPackEye(0, level.m_6042_().f_223549_() ? 240 : 0, 0,
			                      analyzedBiome, cached);
		}
		final FluidState fluid = level.m_6425_(eye);
		int medium = 0;
		// A fluid counts only while eyeY is below eye.m_123342_() plus the fluid's m_76155_ value.
		if (!fluid.m_76178_() && eyeY < eye.m_123342_() + fluid.m_76155_(level, eye)) {
			if (fluid.m_205070_(FluidTags.f_13131_)) medium = 1;
			else if (fluid.m_205070_(FluidTags.f_13132_)) medium = 2;
		} else if (level.m_8055_(eye).m_60713_(Blocks.f_152499_)) {
			medium = 3;
		}
		// Readings are scaled by 16, so 15 becomes 240, the scale of the fallback above.
		return new MapPackEye(16 * level.m_45517_(LightLayer.BLOCK, eye),
		                      16 * level.m_45517_(LightLayer.SKY, eye), medium, analyzedBiome,
		                      cached);
	}

	private static boolean readable(ClientLevel level, BlockPos position) {
		// The >> 4 shift floors to the 16-block column, so -1 maps to -1 and 17 to 1.
		return !level.m_151570_(position)
			&& level.m_7726_().m_5563_(position.m_123341_() >> 4, position.m_123343_() >> 4);
	}
}
