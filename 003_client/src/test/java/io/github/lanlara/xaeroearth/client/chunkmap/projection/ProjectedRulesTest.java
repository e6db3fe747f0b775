/*
 * Checks the screen-space grid that projected terrain is split into, the index of which tile
 * meshes reach each grid cell, and how draws are grouped by clip rectangle. ProjectedGrid maps
 * world points to screen pixels exactly as the camera does. ProjectedTileIndex keeps a contributor
 * mask and a revision per cell. ProjectedDrawCoverage batches unclipped draws together and runs
 * clipped ones once per clip, publishing the active clip through currentClip.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ProjectedRulesTest {
    /**
     * A top-mode camera whose viewport fills the whole 800 by 600 screen, with only the focus x
     * varying so that panning can be compared.
     */
    private static MapCamera camera(double x) {
        return new MapCamera(x, 64, -50, 2, 0.4, 0.6, "top", 800, 600, 1, 70, 800, 600, 0, 0, 0, false, false);
    }

    /**
     * Turns a screen pixel into a cell index by measuring from cell 0's corner in whole tiles.
     * Math.floor sends a pixel left of or above that corner to cell -1, where a plain cast would
     * round it to cell 0.
     */
    private static ProjectedGrid.Cell cellAt(ProjectedGrid grid, double x, double y) {
        return new ProjectedGrid.Cell((long) Math.floor((x - grid.cellScreenX(0)) / ProjectedGrid.TILE_PIXELS),
                (long) Math.floor((y - grid.cellScreenY(0)) / ProjectedGrid.TILE_PIXELS));
    }

    @Test
    void gridPutsPointsWhereTheCameraDoesAndKeepsItsViewWhenPanned() {
        ProjectedGrid grid = new ProjectedGrid(camera(100), 800, 600);
        Vector3f pixel = camera(100).project(110, 70, -45);
        assertEquals(pixel.x, grid.screenX(110, 70, -45), 0.01);
        assertEquals(pixel.y, grid.screenY(110, 70, -45), 0.01);
        // A pan of 37.5 blocks along x must leave the grid's view unchanged, so cells keep their
        // meaning while the map scrolls.
        assertEquals(grid.view(), new ProjectedGrid(camera(137.5), 800, 600).view());
        // The cell's clip holds the pixel, in GL rows from the bottom.
        ProjectedDrawCoverage.Clip clip = grid.clip(cellAt(grid, pixel.x, pixel.y));
        assertTrue(clip.x() <= pixel.x && pixel.x < clip.x() + clip.width());
        // The clip counts rows from the bottom, so screen row y becomes 600 - y before it is
        // compared.
        assertTrue(clip.y() <= 600 - pixel.y && 600 - pixel.y < clip.y() + clip.height());
    }

    @Test
    void indexListsTheTileInTheCellsItCoversAndMarksAChangedMask() {
        ProjectedGrid grid = new ProjectedGrid(camera(100), 800, 600);
        ChunkTiles.Tile tile = new ChunkTiles.Tile(3, -2);
        DetailedGeometry.Bounds bounds = new DetailedGeometry.Bounds(0, 60, 0, 32, 70, 32);
        ProjectedTileIndex index = new ProjectedTileIndex();
        // The bounds are a 32 by 32 block box from height 60 to 70, and the point at (112, 65,
        // -48) is expected to fall in a cell it covers.
        index.update(grid, List.of(new ProjectedTileIndex.Mesh(tile, "a", 15, bounds, false)));
        ProjectedGrid.Cell cell = cellAt(grid, grid.screenX(112, 65, -48), grid.screenY(112, 65, -48));
        ProjectedTileIndex.Source source = new ProjectedTileIndex.Source(tile, "a");
        assertEquals(Map.of(source, 15), index.contributorMasks(cell));
        // The revision is read before the mask changes from 15 to 3, so that the increase can be
        // checked.
        long revision = index.revision(cell);
        index.update(grid, List.of(new ProjectedTileIndex.Mesh(tile, "a", 3, bounds, false)));
        assertEquals(Map.of(source, 3), index.contributorMasks(cell));
        assertTrue(index.revision(cell) > revision);
        // An image of the cell with only one of the two chunks leaves the cell to the live draw.
        assertTrue(index.missingPictureCells(Map.of(cell, Map.of(source, 1)), Set.of(source)).get(source).contains(cell));
        // Animated tiles stay out of images.
        index.update(grid, List.of(new ProjectedTileIndex.Mesh(tile, "a", 3, bounds, true)));
        // Once the mesh is marked animated, the cell lists no contributors at all.
        assertEquals(Map.of(), index.contributorMasks(cell));
    }

    @Test
    void coverageDrawsUnclippedDrawsTogetherAndEachClipOnItsOwn() {
        KuiNativeTerrainRenderer.Draw whole = new KuiNativeTerrainRenderer.Draw(null, new Matrix4f(), 15, 1);
        KuiNativeTerrainRenderer.Draw part = new KuiNativeTerrainRenderer.Draw(null, new Matrix4f(), 3, 1);
        ProjectedDrawCoverage.Clip left = new ProjectedDrawCoverage.Clip(0, 0, 10, 10), right = new ProjectedDrawCoverage.Clip(10, 0, 10, 10);
        List<Object> batches = new ArrayList<>();
        // The consumer records each batch together with the clip active while it ran, so the order
        // of batches and clips can be compared in one list.
        new ProjectedDrawCoverage(Map.of(part, List.of(left, right))).draw(List.of(whole, part), batch -> {
            batches.add(batch);
            batches.add(String.valueOf(ProjectedDrawCoverage.currentClip()));
        });
        // The unclipped draw comes first with no clip. The draw that has two clips then runs
        // twice, once under each clip in the order it was listed.
        assertEquals(List.of(List.of(whole), "null", List.of(part), left.toString(), List.of(part), right.toString()), batches);
        // The clip is cleared after the last batch, so later drawing runs without one.
        assertEquals(null, ProjectedDrawCoverage.currentClip());
    }
}
