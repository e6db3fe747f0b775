/*
 * Finds where a screen ray meets the map terrain, and the terrain height at a given x and z.
 * Columns with scene detail use the bridge's exact block height, with the top face at height + 1.
 * Elsewhere the coarse visible surface grid is used: each cell is split into two triangles whose
 * corner heights are averaged from neighbouring opaque samples. pick clips the ray to the
 * pick-height slab and steps through it one block column at a time. surfaceY applies the same two
 * sources to a single point and returns NaN where neither covers it.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class MapTerrainHit {
    public static Vec3 pick(
            MapCamera camera,
            XaeroMapBridge bridge,
            NativeTerrainScene scene,
            double mouseX,
            double mouseY
    ) {
        Vector3f[] ray = camera.ray(mouseX, mouseY);
        Vec3 origin = new Vec3(
                camera.x() + ray[0].x,
                camera.y() + ray[0].y,
                camera.z() + ray[0].z
        );
        Vec3 direction = new Vec3(ray[1].x, ray[1].y, ray[1].z);
        double begin = 0.0D;
        // In street mode the range is 2000 camera units; otherwise it is twice the eye offset
        // length.
        double end = camera.mode().equals("street")
                ? 2000.0D * camera.unit()
                : camera.eyeOffset().length() * 2.0F;
        // The slab clip is skipped for near-horizontal rays. Example: origin y 100, direction y
        // -0.5, heights 0 and 64 give 200 and 72, so begin becomes 72.
        if (Math.abs(direction.y) > 1.0E-8D) {
            double slabFrom = (bridge.minPickHeight() - origin.y) / direction.y;
            double slabTo = (bridge.maxPickHeight() - origin.y) / direction.y;
            begin = Math.max(begin, Math.min(slabFrom, slabTo));
            end = Math.min(end, Math.max(slabFrom, slabTo));
        }

        NativeTerrainScene.Surface surface = scene.visibleSurface();
        // Walk the ray block column by block column.
        while (begin <= end) {
            // The small nudge puts the sample inside the current column rather than on its
            // boundary.
            Vec3 point = origin.add(direction.scale(begin + 1.0E-6D));
            int cellX = (int) Math.floor(point.x);
            int cellZ = (int) Math.floor(point.z);
            double exitX = exit(origin.x, direction.x, cellX);
            double exitZ = exit(origin.z, direction.z, cellZ);
            // The ray parameter at which the ray leaves this column or the clipped range.
            double cellEnd = Math.min(end, Math.min(exitX, exitZ));
            if (scene.hasDetailAt(cellX, cellZ)) {
                int top = bridge.heightAt(cellX, cellZ, Integer.MIN_VALUE);
                // Only a downward ray can meet a top face.
                if (top != Integer.MIN_VALUE && direction.y < -1.0E-8D) {
                    double hit = (top + 1.0D - origin.y) / direction.y;
                    if (hit <= cellEnd + 1.0E-6D) {
                        // If the ray is already below the top when it enters the column, the point
                        // is clamped to the entry, but y is still reported as top + 1.
                        Vec3 block = origin.add(direction.scale(Math.max(hit, begin + 1.0E-6D)));
                        return new Vec3(block.x, top + 1, block.z);
                    }
                }
            } else if (surface != null) {
                Vec3 hit = coarse(surface, origin, direction, point, begin, cellEnd);
                if (hit != null) {
                    return hit;
                }
            }
            // A vertical ray never leaves its column, so the walk stops after that one column.
            if (!Double.isFinite(cellEnd) || cellEnd >= end) {
                break;
            }
            begin = cellEnd + 1.0E-6D;
        }
        return null;
    }

    /**
     * Returns the ray parameter where the ray crosses the next cell boundary on one axis. Example:
     * origin 3.2, direction 0.5, cell 3 gives plane 4 and (4 - 3.2) / 0.5 = 1.6.
     */
    private static double exit(double origin, double direction, int cell) {
        if (Math.abs(direction) < 1.0E-8D) {
            return Double.POSITIVE_INFINITY;
        }
        double plane = direction > 0.0D ? cell + 1.0D : cell;
        return (plane - origin) / direction;
    }

    private static Vec3 coarse(
            NativeTerrainScene.Surface surface,
            Vec3 origin,
            Vec3 direction,
            Vec3 point,
            double begin,
            double end
    ) {
        int step = surface.step();
        int blockX = (int) Math.floor((point.x - surface.x()) / step);
        int blockZ = (int) Math.floor((point.z - surface.z()) / step);
        // Cells are step blocks wide from surface.x and surface.z; an alpha of 0 means the cell
        // has no data.
        if (blockX < 0 || blockZ < 0 || blockX >= surface.width() || blockZ >= surface.depth()
                || surface.rgba()[(blockZ * surface.width() + blockX) * 4 + 3] == 0) {
            return null;
        }
        double baseX = surface.x() + (long) blockX * step;
        double baseZ = surface.z() + (long) blockZ * step;
        double a00 = corner(surface, blockX, blockZ);
        double a01 = corner(surface, blockX, blockZ + 1);
        double a11 = corner(surface, blockX + 1, blockZ + 1);
        double a10 = corner(surface, blockX + 1, blockZ);
        double localX = (origin.x - baseX) / step;
        double localZ = (origin.z - baseZ) / step;
        // The cell is split along its diagonal into two triangles.
        for (int face = 0; face < 2; face++) {
            // Face 0 is the triangle with corners 00, 01 and 11, where local x is at most local z;
            // face 1 uses 00, 10 and 11.
            double ddx = face == 0 ? a11 - a01 : a10 - a00;
            double ddz = face == 0 ? a01 - a00 : a11 - a10;
            // Rate at which the ray's height above the triangle's plane changes per unit of
            // distance; only a negative rate can reach the plane.
            double drop = direction.y - (ddx * direction.x + ddz * direction.z) / step;
            if (drop >= -1.0E-8D) {
                continue;
            }
            // Plane height minus ray height at distance 0, so dividing by drop gives the crossing
            // distance.
            double cellDistance = a00 + localX * ddx + localZ * ddz - origin.y;
            double distance = cellDistance / drop;
            if (distance < begin - 1.0E-6D || distance > end + 1.0E-6D) {
                continue;
            }
            // Local x minus local z at the hit, which tells which side of the diagonal the hit
            // lies on.
            double triangle = localX - localZ + (direction.x - direction.z) * distance / step;
            if (face == 0 ? triangle <= 1.0E-6D : triangle >= -1.0E-6D) {
                return origin.add(direction.scale(distance));
            }
        }
        return null;
    }

    /**
     * Averages the top heights of the up to four cells touching vertex (x, z), ignoring
     * transparent ones and clamping at the grid edge, which can count an edge cell twice. Callers
     * have already checked that the cell itself is opaque, and it touches all four of its corners,
     * so count is never zero.
     */
    private static double corner(NativeTerrainScene.Surface surface, int x, int z) {
        double total = 0.0D;
        int count = 0;
        for (int dz = -1; dz <= 0; dz++) {
            for (int dx = -1; dx <= 0; dx++) {
                int sampleX = Math.max(0, Math.min(surface.width() - 1, x + dx));
                int sampleZ = Math.max(0, Math.min(surface.depth() - 1, z + dz));
                int index = (sampleZ * surface.width() + sampleX) * 4 + 3;
                if (surface.rgba()[index] != 0) {
                    total += surface.topHeight(sampleZ * surface.width() + sampleX);
                    count++;
                }
            }
        }
        return total / count;
    }

    public static double surfaceY(
            XaeroMapBridge bridge,
            NativeTerrainScene scene,
            double blockX,
            double blockZ
    ) {
        int x = (int) Math.floor(blockX);
        int z = (int) Math.floor(blockZ);
        if (scene.hasDetailAt(x, z)) {
            int top = bridge.heightAt(x, z, Integer.MIN_VALUE);
            // Returns the top face at height + 1, or NaN when the bridge has no height for the
            // column.
            return top == Integer.MIN_VALUE ? Double.NaN : top + 1.0D;
        }

        NativeTerrainScene.Surface surface = scene.visibleSurface();
        if (surface == null) {
            return Double.NaN;
        }
        double surfaceX = (blockX - surface.x()) / surface.step();
        double surfaceZ = (blockZ - surface.z()) / surface.step();
        int left = (int) Math.floor(surfaceX);
        int top = (int) Math.floor(surfaceZ);
        if (left < 0 || top < 0 || left >= surface.width() || top >= surface.depth()
                || surface.rgba()[(top * surface.width() + left) * 4 + 3] == 0) {
            return Double.NaN;
        }

        surfaceX -= left;
        surfaceZ -= top;
        double a00 = corner(surface, left, top);
        double a01 = corner(surface, left, top + 1);
        double a11 = corner(surface, left + 1, top + 1);
        double a10 = corner(surface, left + 1, top);
        // Uses the same triangle split as pick. Example: corners 00 = 10, 01 = 12, 11 = 14 at
        // local (0.25, 0.75) give 10 + 0.25 * 2 + 0.75 * 2 = 12.
        return surfaceX <= surfaceZ
                ? a00 + surfaceX * (a11 - a01) + surfaceZ * (a01 - a00)
                : a00 + surfaceX * (a10 - a00) + surfaceZ * (a11 - a10);
    }

    private MapTerrainHit() {
    }
}
