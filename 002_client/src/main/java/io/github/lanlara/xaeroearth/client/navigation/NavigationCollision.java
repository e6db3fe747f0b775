/*
 * Decides whether a box shaped like `footprint` can travel in a straight line between two points
 * without touching block collision shapes, outside unloaded chunks and the world border. `clear`
 * splits long moves into spans of at most 6 blocks so each collision query covers a small volume;
 * a 14-block move becomes 3 spans.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

final class NavigationCollision {
    static boolean clear(ClientLevel level, Entity mover, AABB footprint, Vec3 from, Vec3 to) {
        int parts = Math.max(1, (int) Math.ceil(from.distanceTo(to) / 6));
        Vec3 start = from;
        for (int i = 1; i <= parts; i++) {
            // The last span ends exactly at `to`, avoiding interpolation rounding.
            Vec3 end = i == parts ? to : from.lerp(to, i / (double) parts);
            if (!clearSpan(level, mover, footprint, start, end)) return false;
            start = end;
        }
        return true;
    }

    private static boolean clearSpan(ClientLevel level, Entity mover, AABB footprint, Vec3 from, Vec3 to) {
        AABB start = footprint.move(from);
        // The query box covers the footprint at both ends of the span.
        AABB sweep = start.minmax(footprint.move(to));
        if (!loaded(level, sweep)) return false;
        for (VoxelShape shape : level.getBlockCollisions(mover, sweep)) for (AABB block : shape.toAabbs()) {
            // Each block box is grown by the footprint, so the moving box becomes a moving point
            // tested against the grown box.
            AABB occupied = new AABB(block.minX - footprint.maxX, block.minY - footprint.maxY, block.minZ - footprint.maxZ,
                    block.maxX - footprint.minX, block.maxY - footprint.minY, block.maxZ - footprint.minZ);
            // Endpoint containment is checked separately from the segment clip, catching spans
            // that start or end inside a block.
            if (occupied.contains(from) || occupied.contains(to) || occupied.clip(from, to).isPresent()) return false;
        }
        return true;
    }

    static boolean loaded(ClientLevel level, AABB box) {
        int y = Mth.floor(box.minY);
        // Build height is tested only at the minimum corner.
        if (level.isOutsideBuildHeight(new BlockPos(Mth.floor(box.minX), y, Mth.floor(box.minZ))) || !NavigationPlatform.withinBorder(level, box)) return false;
        // Shifting by 4 turns block coordinates into chunk coordinates, rounding down for
        // negatives too.
        for (int x = Mth.floor(box.minX) >> 4; x <= Mth.floor(box.maxX) >> 4; x++)
            for (int z = Mth.floor(box.minZ) >> 4; z <= Mth.floor(box.maxZ) >> 4; z++) if (!level.getChunkSource().hasChunk(x, z)) return false;
        return true;
    }

    private NavigationCollision() {}
}
