/*
 * Sorts terrain draws for a shader pack pass. select walks the draws once: every kept draw goes
 * into terrain, and those with opaque geometry also go into solid or cutout depending on whether
 * the caller's set holds them. Draws whose partial chunk mask can't be used go into remaining.
 * withShadowCasters runs the same selection over extra caster draws and appends the results.
 * Membership tests use Set.contains, so sets from identitySet compare draws by reference.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Splits terrain draws into the full terrain stream, opaque batches and draws left for masked rendering. */
public record MapPackDraws(
    List<KuiNativeTerrainRenderer.Draw> terrain,
    List<KuiNativeTerrainRenderer.Draw> solid,
    List<KuiNativeTerrainRenderer.Draw> cutout,
    List<KuiNativeTerrainRenderer.Draw> remaining) {

	/**
	 * Backed by an IdentityHashMap, so contains matches only the same Draw instance, not an equal
	 * one.
	 */
	public static Set<KuiNativeTerrainRenderer.Draw> identitySet() {
		return Collections.newSetFromMap(new IdentityHashMap<>());
	}

	/** Determines whether every map cell touched by the bounds is enabled in the mask. */
	public static boolean contained(DetailedGeometry.Bounds bounds, int mask) {
		if (bounds == null) return false;
		// Bit 1 means the bounds reach below 16 on that axis and bit 2 means they reach 16 or
		// more; x from 4 to 20 gives 3.
		final int x = (bounds.minX() < 16.0F ? 1 : 0) | (bounds.maxX() >= 16.0F ? 2 : 0);
		final int z = (bounds.minZ() < 16.0F ? 1 : 0) | (bounds.maxZ() >= 16.0F ? 2 : 0);
		// The x bits go to bits 0-1 for the low z row and bits 2-3 for the high row, so each bit
		// index is xCell + 2*zCell, the numbering the fragment masks use. Example: x 4..20 and z
		// 2..10 give coverage 3, which mask 3 contains but mask 1 does not.
		final int coverage = ((z & 1) != 0 ? x : 0) | ((z & 2) != 0 ? x << 2 : 0);
		// Zero coverage, as with inverted bounds, counts as not contained.
		return coverage != 0 && (coverage & ~mask) == 0;
	}

	public static MapPackDraws select(List<KuiNativeTerrainRenderer.Draw> draws,
	                                  Set<KuiNativeTerrainRenderer.Draw> solidDetails,
	                                  Set<KuiNativeTerrainRenderer.Draw> allowedFullChunks,
	                                  boolean partialMasks) {
		final ArrayList<KuiNativeTerrainRenderer.Draw> terrain = new ArrayList<>(draws.size());
		final ArrayList<KuiNativeTerrainRenderer.Draw> solid = new ArrayList<>();
		final ArrayList<KuiNativeTerrainRenderer.Draw> cutout = new ArrayList<>();
		final ArrayList<KuiNativeTerrainRenderer.Draw> remaining = new ArrayList<>();
		for (KuiNativeTerrainRenderer.Draw draw : draws) {
			KuiNativeTerrainRenderer.Draw selected = draw;
			// A partial mask can only be honoured by partial masking; otherwise the draw is
			// either promoted to full-chunk (mask 15) or left for masked rendering.
			if (!partialMasks && selected.chunkMask() != 15) {
				// The lookup uses the original draw, not the rebuilt copy below, so identity sets
				// still match it.
				if (!allowedFullChunks.contains(draw)) {
					remaining.add(draw);
					continue;
				}
				// The copy keeps mesh, matrix and sky factor; only the mask becomes 15.
				selected = new KuiNativeTerrainRenderer.Draw(draw.mesh(), draw.modelView(), 15,
				                                            draw.skyLightFactor());
			}
			terrain.add(selected);
			// Draws with no opaque count stay in terrain but join neither batch; solidDetails is
			// checked with the original draw for the same identity reason.
			if (selected.mesh().opaqueCount() > 0) {
				(solidDetails.contains(draw) ? solid : cutout).add(selected);
			}
		}
		return new MapPackDraws(terrain, solid, cutout, remaining);
	}

	/** Adds the selected caster draws to the terrain, solid and cutout lists. */
	MapPackDraws withShadowCasters(List<KuiNativeTerrainRenderer.Draw> reflectiveDetailedTerrain,
	                               Set<KuiNativeTerrainRenderer.Draw> solidDetails,
	                               Set<KuiNativeTerrainRenderer.Draw> allowedFullChunks,
	                               boolean partialMasks) {
		// With no casters this instance is returned, with no list copies.
		if (reflectiveDetailedTerrain.isEmpty()) return this;
		final MapPackDraws extra = select(reflectiveDetailedTerrain, solidDetails, allowedFullChunks,
		                                  partialMasks);
		// Only this instance's remaining list is kept; casters that select leaves unplaced are
		// dropped.
		return new MapPackDraws(join(terrain, extra.terrain), join(solid, extra.solid),
		                        join(cutout, extra.cutout), remaining);
	}

	private static List<KuiNativeTerrainRenderer.Draw> join(List<KuiNativeTerrainRenderer.Draw> visible,
	                                                        List<KuiNativeTerrainRenderer.Draw> casters) {
		// Returns the visible list itself when there is nothing to add; otherwise casters follow
		// the visible draws.
		if (casters.isEmpty()) return visible;
		final ArrayList<KuiNativeTerrainRenderer.Draw> combined =
			new ArrayList<>(visible.size() + casters.size());
		combined.addAll(visible);
		combined.addAll(casters);
		return combined;
	}
}
