/*
 * Works out the vertical range for the map by falling back through sources in a fixed order: the
 * models session, then the client level's dimension type, then observed terrain bounds, then
 * DimensionType constants.
 */
package io.github.lanlara.xaeroearth.client.bridge;

import io.github.lanlara.xaeroearth.client.chunkmap.NativeTileSession;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.dimension.DimensionType;

import xaero.map.MapProcessor;
import xaero.map.world.MapDimension;

record MapHeightBounds(double min, double max) {
    static MapHeightBounds resolve(final MapProcessor processor, final NativeTileSession models,
            final int terrainMinY, final int terrainMaxY) {
        final MapDimension dimension = processor.getMapWorld().getCurrentDimension();
        final ClientLevel world = processor.getWorld();
        // type stays null when there is no level or the level belongs to a dimension other than
        // the map's current one.
        final DimensionType type = world != null && world.m_46472_().equals(dimension.getDimId())
                ? world.m_6042_() : null;
        // Integer.MAX_VALUE in terrainMinY and Integer.MIN_VALUE in terrainMaxY mark terrain
        // bounds as unknown.
        final double min = models != null ? models.minY()
                : type != null ? type.m_156732_()
                        : terrainMinY != Integer.MAX_VALUE ? terrainMinY : DimensionType.f_156653_;
        // The terrain and constant branches add one, so terrainMaxY 319 yields max 320.
        final double max = models != null ? models.maxY()
                : type != null ? type.m_156732_() + type.m_156733_()
                        : terrainMaxY != Integer.MIN_VALUE ? terrainMaxY + 1 : DimensionType.f_156652_ + 1;
        return new MapHeightBounds(min, max);
    }
}
