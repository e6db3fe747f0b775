/*
 * Finds where a screen-space ray from the map camera first meets terrain, and gives the terrain
 * height under a world point. pick clips the ray to the bridge's pick height range and walks it
 * one block column at a time. Columns where the scene has detail are tested against the bridge's
 * per-block height; other columns are tested against the scene's coarse visible surface. That
 * surface is two triangles per cell, with corner heights averaged from neighbouring opaque cells,
 * and surfaceY interpolates over the same triangles so that both answers agree.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class MapTerrainHit {
    public static Vec3 pick(MapCamera camera, XaeroMapBridge bridge, NativeTerrainScene scene, double screenX, double screenY) {
        Vector3f[] resolvedRay = camera.ray(screenX, screenY);
        Vec3 origin = new Vec3(camera.x() + resolvedRay[0].x, camera.y() + resolvedRay[0].y, camera.z() + resolvedRay[0].z);
        Vec3 direction = new Vec3(resolvedRay[1].x, resolvedRay[1].y, resolvedRay[1].z);
        double entry = 0.0D;
        // Far limit of the search: 2000 times camera.unit() in street mode, otherwise twice the
        // length of the eye offset.
        double exit = camera.mode().equals("street") ? 2000.0D * camera.unit() : camera.eyeOffset().length() * 2.0F;
        // A near-horizontal ray skips slab clipping and keeps the whole range from 0 to exit.
        // Otherwise lower and upper are where the ray crosses the min and max pick heights; e.g.
        // origin y 100, direction y -0.5 and heights 0 and 80 give 200 and 40, so the search runs
        // from 40 to at most 200.
        if (Math.abs(direction.f_82480_) > 1.0E-8D) {
            double lower = (bridge.minPickHeight() - origin.f_82480_) / direction.f_82480_;
            double upper = (bridge.maxPickHeight() - origin.f_82480_) / direction.f_82480_;
            entry = Math.max(entry, Math.min(lower, upper));
            exit = Math.min(exit, Math.max(lower, upper));
        }
        NativeTerrainScene.Surface surface = scene.visibleSurface();
        while (entry <= exit) {
            // Nudging past entry puts the sample inside the next column, so floor does not pick
            // the column just left when entry sits exactly on a boundary.
            double sampleDistance = entry + 1.0E-6D;
            Vec3 point = origin.m_82549_(direction.m_82490_(sampleDistance));
            int blockX = (int) Math.floor(point.f_82479_);
            int blockZ = (int) Math.floor(point.f_82481_);
            // cellExit is where the ray leaves this block column on x or z, capped at exit.
            double cellExit = Math.min(exit, Math.min(exitDistance(origin.f_82479_, direction.f_82479_, blockX), exitDistance(origin.f_82481_, direction.f_82481_, blockZ)));
            if (scene.hasDetailAt(blockX, blockZ)) {
                int height = bridge.heightAt(blockX, blockZ, Integer.MIN_VALUE);
                if (height != Integer.MIN_VALUE && direction.f_82480_ < -1.0E-8D) {
                    // Distance at which the ray reaches the column's top face at height + 1; only
                    // descending rays are tested.
                    double distance = (height + 1.0D - origin.f_82480_) / direction.f_82480_;
                    if (distance <= cellExit + 1.0E-6D) {
                        // If the top plane is crossed before the ray enters this column, the hit
                        // is clamped to the column entry, which is the column's side, while y is
                        // still reported as the top.
                        Vec3 hit = origin.m_82549_(direction.m_82490_(Math.max(distance, sampleDistance)));
                        return new Vec3(hit.f_82479_, height + 1, hit.f_82481_);
                    }
                }
            } else if (surface != null) {
                Vec3 coarse = coarse(surface, origin, direction, point, entry, cellExit);
                if (coarse != null) return coarse;
            }
            // Stops once the column boundary reaches the search limit or is infinite, so a
            // vertical ray is handled in one pass.
            if (!Double.isFinite(cellExit) || cellExit >= exit) break;
            entry = cellExit + 1.0E-6D;
        }
        return null;
    }

    /**
     * Ray distance to the far face of block on one axis; e.g. origin 5.3, direction 0.5 and block
     * 5 give (6 - 5.3) / 0.5 = 1.4. Infinite when the ray does not move on that axis.
     */
    private static double exitDistance(double origin, double direction, int block) {
        if (Math.abs(direction) < 1.0E-8D) return Double.POSITIVE_INFINITY;
        return ((direction > 0.0D ? block + 1.0D : block) - origin) / direction;
    }

    /**
     * Intersects the ray with the coarse cell that contains hitXZ, accepting only distances
     * between entry and exit. Returns null for a cell outside the grid, an empty cell or a miss.
     */
    private static Vec3 coarse(NativeTerrainScene.Surface surface, Vec3 origin, Vec3 direction, Vec3 hitXZ, double entry, double exit) {
        int step = surface.step();
        int cellX = (int) Math.floor((hitXZ.f_82479_ - surface.x()) / step);
        int cellZ = (int) Math.floor((hitXZ.f_82481_ - surface.z()) / step);
        if (cellX < 0 || cellZ < 0 || cellX >= surface.width() || cellZ >= surface.depth()) return null;
        int base = (cellZ * surface.width() + cellX) * 4;
        if (surface.rgba()[base + 3] == 0) return null;
        // The long cast keeps cellX * step from overflowing int.
        double worldX = surface.x() + (long) cellX * step;
        double worldZ = surface.z() + (long) cellZ * step;
        double c00 = corner(surface, cellX, cellZ);
        double c01 = corner(surface, cellX, cellZ + 1);
        double c11 = corner(surface, cellX + 1, cellZ + 1);
        double c10 = corner(surface, cellX + 1, cellZ);
        double localX = (origin.f_82479_ - worldX) / step;
        double localZ = (origin.f_82481_ - worldZ) / step;
        // Triangle 0 covers localX <= localZ with corners c00, c01, c11; triangle 1 covers the
        // rest with c00, c10, c11. height10 and height01 are the plane's rise per cell along x and
        // z.
        for (int triangle = 0; triangle < 2; triangle++) {
            double height10 = triangle == 0 ? c11 - c01 : c10 - c00;
            double height01 = triangle == 0 ? c01 - c00 : c11 - c10;
            double slope = direction.f_82480_ - (height10 * direction.f_82479_ + height01 * direction.f_82481_) / step;
            // slope is the ray's vertical speed relative to the plane; rays not descending onto it
            // are skipped.
            if (slope >= -1.0E-8D) continue;
            double distance = (c00 + localX * height10 + localZ * height01 - origin.f_82480_) / slope;
            if (distance < entry - 1.0E-6D || distance > exit + 1.0E-6D) continue;
            // localX - localZ at the hit tells which side of the diagonal it lies on, so a plane
            // hit outside its triangle is rejected.
            double localSlope = localX - localZ + (direction.f_82479_ - direction.f_82481_) * distance / step;
            if (triangle == 0 ? localSlope <= 1.0E-6D : localSlope >= -1.0E-6D) return origin.m_82549_(direction.m_82490_(distance));
        }
        return null;
    }

    /**
     * Height at a cell corner, taken as the mean top height of the opaque cells among the up to
     * four around it. Indices clamp to the grid, so at x = 0 the same column is counted twice.
     * Every caller's corners include the opaque cell itself, so count is never zero there.
     */
    private static double corner(NativeTerrainScene.Surface surface, int x, int z) {
        double total = 0.0D;
        int count = 0;
        for (int dz = -1; dz <= 0; dz++) {
            int sampleZ = Math.max(0, Math.min(surface.depth() - 1, z + dz));
            for (int dx = -1; dx <= 0; dx++) {
                int sampleX = Math.max(0, Math.min(surface.width() - 1, x + dx));
                int index = sampleZ * surface.width() + sampleX;
                if (surface.rgba()[index * 4 + 3] == 0) continue;
                total += surface.topHeight(index);
                count++;
            }
        }
        return total / count;
    }

    /**
     * Terrain y at a world point: the detailed block height + 1 where the scene has detail,
     * otherwise the coarse surface's triangle interpolation; NaN when neither gives a height.
     */
    public static double surfaceY(XaeroMapBridge bridge, NativeTerrainScene scene, double worldX, double worldZ) {
        int blockX = (int) Math.floor(worldX);
        int blockZ = (int) Math.floor(worldZ);
        if (scene.hasDetailAt(blockX, blockZ)) {
            int height = bridge.heightAt(blockX, blockZ, Integer.MIN_VALUE);
            return height == Integer.MIN_VALUE ? Double.NaN : height + 1.0D;
        }
        NativeTerrainScene.Surface surface = scene.visibleSurface();
        if (surface == null) return Double.NaN;
        double gridX = (worldX - surface.x()) / surface.step();
        double gridZ = (worldZ - surface.z()) / surface.step();
        int cellX = (int) Math.floor(gridX);
        int cellZ = (int) Math.floor(gridZ);
        if (cellX < 0 || cellZ < 0 || cellX >= surface.width() || cellZ >= surface.depth()) return Double.NaN;
        int index = (cellZ * surface.width() + cellX) * 4;
        if (surface.rgba()[index + 3] == 0) return Double.NaN;
        gridX -= cellX;
        gridZ -= cellZ;
        double c00 = corner(surface, cellX, cellZ);
        double c01 = corner(surface, cellX, cellZ + 1);
        double c11 = corner(surface, cellX + 1, cellZ + 1);
        double c10 = corner(surface, cellX + 1, cellZ);
        // Same split as coarse; e.g. gridX 0.25 and gridZ 0.75 use the c00, c01, c11 triangle,
        // giving c00 + 0.25 * (c11 - c01) + 0.75 * (c01 - c00).
        return gridX <= gridZ ? c00 + gridX * (c11 - c01) + gridZ * (c01 - c00) : c00 + gridX * (c10 - c00) + gridZ * (c11 - c10);
    }

    private MapTerrainHit() {
    }
}
