/*
 * Holds one shader program's material-tile uniform locations and two texture units reserved for
 * tile textures, and drives the program through its modes. `bind` sets the samplers to the
 * reserved units and writes mode 0; `capture` runs a recording draw in mode 1 with the
 * render-scale uniform forced to 1,1. `replay` sets one tile's placement, raster and unprojection
 * uniforms, then draws while sampling the tile. Uniform writes go to the current program, so that
 * program must be in use.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedGrid;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.BitSet;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

final class MapPackMaterialTileProgram {
    private final int mode;
    private final int rectangle;
    private final int viewport;
    private final int adjust;
    private final int unproject;
    private final int planes;
    private final int depth;
    private final int captureScale;
    /**
     * Both units stay -1 until `reserveUnits` runs on the first supported `bind`; after that they
     * are kept for this instance.
     */
    private int firstUnit = -1;
    private int secondUnit = -1;

    MapPackMaterialTileProgram(int program) {
        mode = GL20.glGetUniformLocation(program, "EarthMaterialTileMode");
        rectangle = location(program, "EarthMaterialTileRect");
        viewport = location(program, "EarthMaterialViewport");
        adjust = location(program, "EarthMaterialAdjust");
        unproject = location(program, "EarthMaterialUnproject");
        planes = location(program, "EarthMaterialPlanes");
        depth = location(program, "EarthMaterialDepth");
        // The pack's render scale, overridden while recording.
        captureScale = location(program, "fsrRenderScale");
    }

    private int location(int program, String name) {
        // When the mode uniform is absent, every other lookup is skipped and yields -1, so
        // `supported()` is false.
        return mode < 0 ? -1 : GL20.glGetUniformLocation(program, name);
    }

    boolean supported() {
        return mode >= 0 && rectangle >= 0 && viewport >= 0 && adjust >= 0
                && unproject >= 0 && planes >= 0 && depth >= 0;
    }

    /** Reserves two texture units the pack's own samplers do not use on first
     *  call, and points the material samplers at them. */
    void bind(int program) {
        if (!supported()) return;
        if (firstUnit < 0) reserveUnits(program);
        GL20.glUniform1i(planes, firstUnit);
        GL20.glUniform1i(depth, secondUnit);
        mode(0);
    }

    /**
     * A mode location of -1 makes GL ignore the write.
     */
    void mode(int value) { GL20.glUniform1i(mode, value); }

    void capture(int program, Runnable draw) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            FloatBuffer previous = stack.mallocFloat(2);
            if (captureScale >= 0) {
                // The current render scale is saved so the `finally` block can restore it even
                // when the draw throws.
                GL20.glGetUniformfv(program, captureScale, previous);
                // Record at full scale.
                GL20.glUniform2f(captureScale, 1f, 1f);
            }
            mode(1);
            try {
                MapPackMaterialTileTextures.materialWrites(draw);
            } finally {
                mode(0);
                if (captureScale >= 0) GL20.glUniform2f(captureScale,
                        previous.get(0), previous.get(1));
            }
        }
    }

    /** Sets the tile's placement, raster mapping and unprojection uniforms, then
     *  draws with the tile's textures bound. */
    void replay(MapPackMaterialTileTextures.Tile image, ProjectedGrid.Cell cell,
                ProjectedGrid grid, MapPackDepthMapping raster, Matrix4f inverse,
                int width, int height, boolean reversed, boolean zeroToOne,
                Runnable draw) {
        float tileSize = 256.0F;
        // Cell rectangle with an OpenGL bottom-left origin.
        float screenX = (float) grid.cellScreenX(cell.x());
        // For example, with height 1080 and a cell top at 100, bottom = 1080 − 100 − 256 = 724.
        float bottom = (float) (height - grid.cellScreenY(cell.y()) - tileSize);
        float biasScale = (float) grid.depthOffsetFrom(
                image.x(), image.y(), image.z(), reversed);
        GL20.glUniform4f(rectangle, screenX, bottom, tileSize, tileSize);
        GL20.glUniform4f(viewport, width, height, raster.xScale(), raster.yScale());
        // The fourth component is 1 for a zero-to-one depth range and 2 otherwise.
        GL20.glUniform4f(adjust, raster.xOffset(), raster.yOffset(),
                biasScale, zeroToOne ? 1f : 2f);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL20.glUniformMatrix4fv(unproject, false,
                    inverse.get(stack.mallocFloat(16)));
        }
        MapPackMaterialTileTextures.sample(image, firstUnit, secondUnit, draw);
    }

    /**
     * Marks the unit assigned to each element of every active sampler except the `EarthMaterial`
     * ones, then takes the two highest free units. For example, with 32 units and the pack using 0
     * to 5 and 31, `firstUnit` is 30 and `secondUnit` is 29. It throws when fewer than two units
     * are free.
     */
    private void reserveUnits(int program) {
        int count = GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
        BitSet reserved = new BitSet(count);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer size = stack.mallocInt(1);
            IntBuffer type = stack.mallocInt(1);
            int uniforms = GL20.glGetProgrami(program, GL20.GL_ACTIVE_UNIFORMS);
            for (int i = 0; i < uniforms; i++) {
                String uniform = GL20.glGetActiveUniform(program, i, size, type);
                if (!sampler(type.get(0)) || uniform.startsWith("EarthMaterial")) continue;
                for (int j = 0; j < size.get(0); j++) {
                    // Array samplers are reported under their `[0]` name, so each element's
                    // location is looked up by index.
                    String samplerName = size.get(0) == 1 ? uniform : uniform.replace("[0]", "[" + j + "]");
                    int location = GL20.glGetUniformLocation(program, samplerName);
                    // Reads the texture unit the sampler uniform currently holds.
                    if (location >= 0) reserved.set(GL20.glGetUniformi(program, location));
                }
            }
        }
        for (int unit = count - 1; unit >= 0; unit--) {
            if (reserved.get(unit)) continue;
            if (firstUnit < 0) firstUnit = unit;
            else {
                secondUnit = unit;
                return;
            }
        }
        throw new IllegalStateException("Shader pack has no independent material tile sampler units");
    }

    /** Whether a uniform type is one of the GL sampler types. */
    private static boolean sampler(int type) {
        return (type >= 35677 && type <= 35684)
                || (type >= 36288 && type <= 36312)
                || (type >= 36876 && type <= 36879)
                || (type >= 37128 && type <= 37133);
    }
}
