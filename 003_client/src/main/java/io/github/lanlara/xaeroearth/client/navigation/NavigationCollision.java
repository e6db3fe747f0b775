/*
 * Tests whether a box the size of an entity can move in a straight line between two points without
 * hitting block collision shapes or entering unloaded terrain. The clear method cuts the path into
 * spans of at most about six blocks and passes each one to clearSpan. It stops at the first span
 * that is blocked. clearSpan first runs the loaded check on the box swept along the span, then
 * tests the block shapes inside that box.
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
    static boolean clear(ClientLevel level, Entity entity, AABB footprint, Vec3 from, Vec3 to) {
        // Example: a 15-block path gives ceil(2.5) = 3 spans, and a zero-length path still gets
        // one span so its endpoints are checked.
        int segments = Math.max(1, (int) Math.ceil(from.m_82554_(to) / 6.0));
        Vec3 previous = from;
        for (int i = 1; i <= segments; i++) {
            // The last span ends exactly at to, so rounding in the interpolation cannot leave the
            // true end unchecked.
            Vec3 next = i == segments ? to : from.m_165921_(to, (double) i / segments);
            if (!clearSpan(level, entity, footprint, previous, next)) return false;
            previous = next;
        }
        return true;
    }

    private static boolean clearSpan(ClientLevel level, Entity entity, AABB footprint, Vec3 from, Vec3 to) {
        AABB start = footprint.m_82383_(from); AABB end = footprint.m_82383_(to);
        AABB sweep = start.m_82367_(end);
        if (!loaded(level, sweep)) return false;
        for (VoxelShape shape : level.m_186434_(entity, sweep)) for (AABB block : shape.m_83299_()) {
            // Each block box is grown by the footprint's extents, so the footprint's origin can be
            // tested as a single moving point against it.
            AABB expanded = new AABB(block.f_82288_ - footprint.f_82291_, block.f_82289_ - footprint.f_82292_, block.f_82290_ - footprint.f_82293_,
                    block.f_82291_ - footprint.f_82288_, block.f_82292_ - footprint.f_82289_, block.f_82293_ - footprint.f_82290_);
            // The span is blocked if either endpoint lies inside the grown box or the segment
            // between them passes through it.
            if (expanded.m_82390_(from) || expanded.m_82390_(to) || expanded.m_82371_(from, to).isPresent()) return false;
        }
        return true;
    }

    static boolean loaded(ClientLevel level, AABB bounds) {
        int feetY = Mth.m_14107_(bounds.f_82289_);
        // Fails if the lowest corner is outside the level's build height or the bounds are not
        // fully inside the world border.
        if (level.m_151570_(new BlockPos(Mth.m_14107_(bounds.f_82288_), feetY, Mth.m_14107_(bounds.f_82290_))) || !NavigationPlatform.withinBorder(level, bounds)) return false;
        // Shifting block coordinates right by 4 gives 16-block chunk indices, and every chunk
        // column the bounds touch must be present in the client's chunk source.
        for (int x = Mth.m_14107_(bounds.f_82288_) >> 4; x <= Mth.m_14107_(bounds.f_82291_) >> 4; x++) for (int z = Mth.m_14107_(bounds.f_82290_) >> 4; z <= Mth.m_14107_(bounds.f_82293_) >> 4; z++) if (!level.m_7726_().m_5563_(x, z)) return false;
        return true;
    }

    private NavigationCollision() {}
}
