/*
 * Maps world positions seen by an orthographic camera to screen pixels and splits that projected
 * plane into 256-pixel cells, each drawn as an image with a one-pixel gutter. The constructor
 * folds the combined projection-view matrix into per-axis pixel and clip-depth coefficients plus
 * screen anchors. covering, visible and contributesTo turn world boxes and the viewport into cell
 * ranges, while tileProjection and clip map one cell to its render matrix and its target pixel
 * rectangle. Two grids whose matrices differ only in x/y screen translation have equal View
 * values, which depthOffsetFrom requires before it measures the depth shift between their camera
 * positions.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;

public final class ProjectedGrid {
    public static final int TILE_PIXELS = 256;
    public static final int GUTTER = 1;
    public static final int IMAGE_PIXELS = TILE_PIXELS + GUTTER * 2;

    /**
     * Row 0 of the combined matrix scaled by half the width: pixel x per world unit along each
     * axis, without translation.
     */
    private final double ux, uy, uz;
    /**
     * Row 1 scaled by minus half the height, so pixel y grows downward.
     */
    private final double vx, vy, vz;
    /**
     * Row 2, unscaled: clip-space depth per world unit along each axis.
     */
    private final double zx, zy, zz;
    private final double cameraX, cameraY, cameraZ;
    private final double depthOrigin;
    /**
     * View-space depth contributed by world x and z, used only to sort tiles.
     */
    private final double orderX;
    private final double orderZ;
    /**
     * Pixel offsets added to worldX/worldY so the camera lands at ((m30 + 1) * width / 2, (1 -
     * m31) * height / 2); cells stay fixed in the unanchored worldX/worldY plane.
     */
    private final double anchorX, anchorY;
    private final int width, height;
    private final View view;
    private final Matrix4f projection;

    public record Cell(long x, long y) {
    }

    public record Bounds(long minX, long minY, long maxX, long maxY) {
    }

    /**
     * Clip-space depth interval; include returns the span covering both intervals.
     */
    record Depth(double near, double far) {
        Depth include(Depth other) {
            return new Depth(Math.min(near, other.near), Math.max(far, other.far));
        }
    }

    /**
     * Equal values mean the same orientation, scale and viewport size; copyOf keeps later edits to
     * the caller's list out of the record.
     */
    public record View(List<Integer> matrixBits, int width, int height) {
        public View {
            matrixBits = List.copyOf(matrixBits);
        }
    }

    public ProjectedGrid(MapCamera camera, int width, int height) {
        // Street mode is rejected along with non-positive camera or target sizes; the coefficients
        // below treat the transform as affine, as an orthographic projection is.
        if (camera.mode().equals("street") || camera.width() <= 0 || camera.height() <= 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Projected image tiles require an orthographic viewport");
        }
        Matrix4f cameraView = camera.viewMatrix();
        Matrix4f transform = camera.projectionMatrix().mul(cameraView);
        float[] values = transform.get(new float[16]);
        // Matrix bits with the x/y translation entries cleared
        ArrayList<Integer> bits = new ArrayList<>(values.length);
        // Indices 12 and 13 are the column-major x/y translation, which changes as the camera
        // pans, so grids differing only there still compare equal.
        for (int i = 0; i < values.length; i++) bits.add(Float.floatToIntBits(i == 12 || i == 13 ? 0.0F : values[i]));
        this.view = new View(bits, width, height);
        this.projection = camera.projectionMatrix();
        double xScale = width * 0.5;
        double yScale = height * -0.5;
        ux = transform.m00() * xScale;
        uy = transform.m10() * xScale;
        uz = transform.m20() * xScale;
        vx = transform.m01() * yScale;
        vy = transform.m11() * yScale;
        vz = transform.m21() * yScale;
        zx = transform.m02();
        zy = transform.m12();
        zz = transform.m22();
        depthOrigin = transform.m32();
        orderX = cameraView.m02();
        orderZ = cameraView.m22();
        cameraX = camera.x();
        cameraY = camera.y();
        cameraZ = camera.z();
        // Example: width 800 and m30 = 0 put the camera at pixel x 400.
        anchorX = (transform.m30() + 1.0) * xScale - worldX(camera.x(), camera.y(), camera.z());
        anchorY = (1.0 - transform.m31()) * height * 0.5 - worldY(camera.x(), camera.y(), camera.z());
        this.width = width;
        this.height = height;
    }

    public double worldX(double x, double y, double z) {
        return ux * x + uy * y + uz * z;
    }

    public double worldY(double x, double y, double z) {
        return vx * x + vy * y + vz * z;
    }

    public double screenX(double x, double y, double z) {
        return worldX(x, y, z) + anchorX;
    }

    public double screenY(double x, double y, double z) {
        return worldY(x, y, z) + anchorY;
    }

    /**
     * Left pixel edge of a cell column; cell 2 with anchorX -100 starts at pixel 412.
     */
    public double cellScreenX(long x) {
        return x * (double) TILE_PIXELS + anchorX;
    }

    public double cellScreenY(long y) {
        return y * (double) TILE_PIXELS + anchorY;
    }

    public View view() {
        return view;
    }

    /**
     * Both grids must share a View, so only the camera position can differ.
     */
    public double depthOffsetFrom(ProjectedGrid baked, boolean reverseZ) {
        if (!view.equals(baked.view)) {
            throw new IllegalArgumentException("Projected views differ");
        }
        return depthOffsetFrom(baked.cameraX, baked.cameraY, baked.cameraZ, reverseZ);
    }

    public double depthOffsetFrom(double bakedX, double bakedY, double bakedZ, boolean reverseZ) {
        double delta = zx * (bakedX - cameraX) + zy * (bakedY - cameraY) + zz * (bakedZ - cameraZ);
        // Clip depth spans 2 while window depth spans 1, hence the half; reverse-Z flips the sign.
        return delta * (reverseZ ? -0.5 : 0.5);
    }

    double drawOrder(ChunkTiles.Tile tile) {
        // View-space depth of the tile's centre, taking tiles as 32 world units wide.
        return orderX * (tile.x() * 32.0 + 16.0) + orderZ * (tile.z() * 32.0 + 16.0);
    }

    Depth depthRange(ChunkTiles.Tile tile, DetailedGeometry.Bounds bounds) {
        // Clip depth of the tile corner at y 0; bounds are offsets from that corner on x and z but
        // absolute on y.
        double origin = zx * tile.x() * 32.0 + zz * tile.z() * 32.0 + depthOrigin;
        double x0 = zx * bounds.minX();
        double x1 = zx * bounds.maxX();
        double y0 = zy * bounds.minY();
        double y1 = zy * bounds.maxY();
        double z0 = zz * bounds.minZ();
        double z1 = zz * bounds.maxZ();
        // A linear function over a box reaches its extremes on each axis independently, so summing
        // each axis's smaller or larger term gives the exact near and far.
        double near = origin + Math.min(x0, x1) + Math.min(y0, y1) + Math.min(z0, z1);
        double far = origin + Math.max(x0, x1) + Math.max(y0, y1) + Math.max(z0, z1);
        return new Depth(near, far);
    }

    double depthTranslation(double x, double y, double z) {
        return zx * x + zy * y + zz * z;
    }

    static boolean containsDepth(Depth range, double translation) {
        // Once shifted, the whole range must lie strictly inside the -1 to 1 clip depth with a
        // 1e-5 margin; near 0.2, far 0.9 and translation -0.2 fail because 1.1 exceeds 0.99999.
        return range.near() - translation > -0.99999 && range.far() - translation < 0.99999;
    }

    public Matrix4f tileProjection(Cell cell) {
        // Pixel corner of the gutter, one pixel above and left of the cell.
        double x = cellScreenX(cell.x()) - GUTTER;
        double y = cellScreenY(cell.y()) - GUTTER;
        // Maps that IMAGE_PIXELS square onto the full clip range; with width and height 258 and
        // corner 0,0 the translation is 0 and the scale 1, leaving the projection unchanged.
        return new Matrix4f().translation(
                        (float) ((width - 2.0 * x - IMAGE_PIXELS) / (double) IMAGE_PIXELS),
                        (float) ((IMAGE_PIXELS - height + 2.0 * y) / (double) IMAGE_PIXELS), 0.0F)
                .scale(width / (float) IMAGE_PIXELS, height / (float) IMAGE_PIXELS, 1.0F)
                .mul(projection);
    }

    /**
     * Cells holding the centres of the first and last pixels; y uses cellAbove, so a centre
     * exactly on a row boundary counts toward the lower row: 256 gives row 0 where cell would give
     * 1.
     */
    public Bounds visible() {
        return new Bounds(
                cell(0.5 - anchorX),
                cellAbove(0.5 - anchorY),
                cell(width - 0.5 - anchorX),
                cellAbove(height - 0.5 - anchorY));
    }

    public boolean contributesTo(ChunkTiles.Tile tile, DetailedGeometry.Bounds bounds, Bounds cells) {
        double x = tile.x() * 32.0;
        double z = tile.z() * 32.0;
        Bounds area = covering(
                x + bounds.minX(), bounds.minY(), z + bounds.minZ(),
                x + bounds.maxX(), bounds.maxY(), z + bounds.maxZ());
        // Inclusive overlap test of the tile's cell range against the requested range.
        return area.minX() <= cells.maxX() && area.maxX() >= cells.minX()
                && area.minY() <= cells.maxY() && area.maxY() >= cells.minY();
    }

    ProjectedDrawCoverage.Clip clip(Cell cell) {
        return clip(cell, 1.0F, 1.0F, 0.0F, 0.0F);
    }

    /**
     * Target pixels whose centres fall inside the cell after scale and offset, clamped to the
     * grid's width and height; y counts from the bottom, so the edge of row y + 1 sets y0, and
     * null means nothing is left.
     */
    public ProjectedDrawCoverage.Clip clip(Cell cell, float scaleX, float scaleY, float offsetX, float offsetY) {
        int x0 = Math.max(0, pixelBegin(cellScreenX(cell.x()), scaleX, offsetX));
        int x1 = Math.min(width, pixelBegin(cellScreenX(cell.x() + 1), scaleX, offsetX));
        int y0 = Math.max(0, pixelBegin(height - cellScreenY(cell.y() + 1), scaleY, offsetY));
        int y1 = Math.min(height, pixelBegin(height - cellScreenY(cell.y()), scaleY, offsetY));
        return x0 < x1 && y0 < y1 ? new ProjectedDrawCoverage.Clip(x0, y0, x1 - x0, y1 - y0) : null;
    }

    private static int pixelBegin(double coordinate, float scale, float offset) {
        // First pixel whose centre is at or past the coordinate: 10.5 gives 10, 10.6 gives 11.
        return (int) Math.ceil(coordinate * scale + offset - 0.5);
    }

    public Bounds covering(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("Invalid world bounds");
        }
        double left = Double.POSITIVE_INFINITY;
        double top = Double.POSITIVE_INFINITY;
        double right = Double.NEGATIVE_INFINITY;
        double bottom = Double.NEGATIVE_INFINITY;
        // Each bit of i picks min or max on one axis, visiting all eight corners, which bound the
        // box after a linear mapping.
        for (int i = 0; i < 8; i++) {
            double x = (i & 1) == 0 ? minX : maxX;
            double y = (i & 2) == 0 ? minY : maxY;
            double z = (i & 4) == 0 ? minZ : maxZ;
            double px = worldX(x, y, z);
            double py = worldY(x, y, z);
            left = Math.min(left, px);
            right = Math.max(right, px);
            top = Math.min(top, py);
            bottom = Math.max(bottom, py);
        }
        // Each side is widened by GUTTER pixels before flooring, so a box within one pixel of a
        // boundary also claims the neighbouring cell.
        return new Bounds(cell(left - GUTTER), cell(top - GUTTER), cell(right + GUTTER), cell(bottom + GUTTER));
    }

    private static long cell(double coordinate) {
        // Floor rounds toward negative infinity, so -1 maps to cell -1 rather than 0.
        return (long) Math.floor(coordinate / TILE_PIXELS);
    }

    private static long cellAbove(double coordinate) {
        return (long) Math.ceil(coordinate / TILE_PIXELS) - 1;
    }
}
