/*
 * Draws terrain meshes with a shader pack program. `draw` binds the atlas texture and sets the
 * projection and view uniforms. It then either draws each mesh from its own vertex buffers
 * (`drawBound`), or, when the program has every material-tile uniform and a `MaterialScene` is
 * given, records material tiles, replays each picture as a three-vertex draw under its cell's
 * scissor, and redraws only the terrain the tiles leave uncovered. Attribute locations, mask
 * locations and tile programs are cached per program handle, so `resetPrograms` must run when the
 * pack's programs change. `captureFailed` latches after a failed recording and keeps bound drawing
 * until that reset.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedGrid;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileIndex;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.shaderpack.MapPackTerrainMesh;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.Block;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class MapPackGeometry implements AutoCloseable {
    /** Inputs for recording and replaying the material-colour tiles of one frame. */
    record MaterialScene(MapCamera camera, int width, int height, float opticalScale,
            List<KuiNativeTerrainRenderer.Draw> sources, List<ProjectedTileIndex.Mesh> bounds,
            MapPackTarget target) {}

    /**
     * Vertex array for bound drawing, created on the first `draw`; `drawMaterials` rebinds it
     * after replay so attribute pointers are set on it and not on `replayArray`.
     */
    private int array;
    /**
     * Scratch array shared by `set`, `upload` and `applyMask` for matrix uploads, so each upload
     * allocates no array.
     */
    private final float[] matrix = new float[16];
    /**
     * Attribute locations per program handle, nine entries in the order of `locations()`, with -1
     * for an attribute the program lacks.
     */
    private final Map<Integer, int[]> attributes = new HashMap<>();
    /**
     * Mask uniform locations per program handle, five entries in the order of `maskLocations()`.
     */
    private final Map<Integer, int[]> masks = new HashMap<>();
    private final MapPackDepthMapping.Reader raster = new MapPackDepthMapping.Reader();
    private final GlPackVertexAttributes vertexAttributes = new GlPackVertexAttributes();
    private final Map<Integer, MapPackMaterialTileProgram> materialPrograms = new HashMap<>();
    private final MapPackMaterialTiles materialTiles = new MapPackMaterialTiles();
    /**
     * Vertex array bound while pictures replay; the replay draw sets no attribute arrays on it.
     */
    private int replayArray;
    /** A tile capture failed against the current shader pack. Keep drawing the
     *  whole frame bound until the programs are reset. */
    private boolean captureFailed;

    /**
     * The native buffer lives only for this call and is freed in `finally`, even when the id query
     * or either consumer throws. It is sized at twice the count that `m_13562_()` returns.
     */
    void uploadMaterials(IrisPackAccess iris, IntPredicate waving) throws Throwable {
        IntBuffer ids = MemoryUtil.memAllocInt(Block.f_49791_.m_13562_() * 2);
        try {
            iris.materialIds(ids);
            materialTiles.materials(ids, 2, waving);
            vertexAttributes.materials(ids);
        } finally {
            MemoryUtil.memFree(ids);
        }
    }

    void beginFrame() {
        vertexAttributes.beginFrame();
    }

    /** Sets this frame's material-colour tile scope. */
    void materialScope(ChunkTileSource source, MapScope scope, String profile) {
        materialTiles.scope(source, scope, profile);
    }

    /** A mask program needs the mask bits plus either the origin or the full
     *  screen-space reconstruction inputs. */
    boolean supportsMask(ShaderInstance shader) {
        // A null shader reports support. Index 3 (bits) is required, then either index 4 (origin)
        // or all of indices 0 to 2 (inverse, viewport, depth range).
        if (shader == null) return true;
        int[] locations = masks.computeIfAbsent(shader.m_108943_(), MapPackGeometry::maskLocations);
        return locations[3] >= 0 && (locations[4] >= 0
                || (locations[0] >= 0 && locations[1] >= 0 && locations[2] >= 0));
    }

    void draw(ShaderInstance shader, Matrix4f relative, Matrix4f view, Matrix4f projection,
            List<KuiNativeTerrainRenderer.Draw> draws, boolean translucent, boolean shadow, boolean regional) {
        // Without a scene the material branch is never taken, so every draw goes through
        // `drawBound`.
        draw(shader, relative, view, projection, draws, translucent, shadow, regional, null);
    }

    /** Draws the terrain meshes with the given shader pack program. */
    void draw(ShaderInstance shader, Matrix4f relative, Matrix4f view, Matrix4f projection,
            List<KuiNativeTerrainRenderer.Draw> draws, boolean translucent, boolean shadow, boolean regional,
            MaterialScene scene) {
        // Returns before any GL state changes when there is nothing to draw.
        if (shader == null || draws.isEmpty()) return;
        int[] locations = attributes.computeIfAbsent(shader.m_108943_(), MapPackGeometry::locations);
        if (array == 0) array = GL30.glGenVertexArrays();
        Minecraft minecraft = Minecraft.m_91087_();
        // The block atlas texture goes to unit 0 and `Sampler0`; `m_109896_()` here is paired with
        // `m_109891_()` in the `finally` below.
        int atlas = minecraft.m_91097_().m_118506_(TextureAtlas.f_118259_).m_117963_();
        RenderSystem.setShaderTexture(0, atlas);
        minecraft.f_91063_.m_109154_().m_109896_();
        shader.m_173350_("Sampler0", atlas);
        shader.m_173350_("Sampler2", RenderSystem.getShaderTexture(2));
        set(shader.f_173309_, projection);
        set(shader.f_173308_, view);
        // When the shader has this uniform it is set to opaque white, so vertex colours pass
        // through unchanged.
        if (shader.f_173312_ != null) shader.f_173312_.m_5805_(1.0F, 1.0F, 1.0F, 1.0F);
        // Inverse of the relative transform. Each draw's world matrix is this inverse times the
        // draw's own `modelView`, so the view matrix can then be applied separately.
        Matrix4f unproject = new Matrix4f(relative).invert();
        GlStateManager._glBindVertexArray(array);
        RenderSystem.enableDepthTest();
        // Coplanar fragments at equal depth still pass.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        // Shadow passes draw both faces; other passes cull.
        if (shadow) RenderSystem.disableCull();
        else RenderSystem.enableCull();
        try {
            shader.m_173363_();
            // The raster mapping is refreshed from the program only outside shadow passes.
            if (!shadow) MapPackTarget.captureRaster(raster, shader.m_108943_());
            MapPackMaterialTileProgram materialProgram
                    = materialPrograms.computeIfAbsent(shader.m_108943_(), MapPackMaterialTileProgram::new);
            materialProgram.bind(shader.m_108943_());
            // Material tiles need all their uniforms, a scene, and no earlier failed capture in
            // the current program set.
            if (materialProgram.supported() && scene != null && !captureFailed) {
                drawMaterials(shader, materialProgram, unproject, view, projection,
                        draws, locations, regional, scene);
            } else {
                drawBound(shader, unproject, view, projection, draws, locations, translucent, regional);
            }
        } finally {
            // Runs even when drawing throws, so the shader and the `m_109896_()` call are always
            // undone.
            shader.m_173362_();
            minecraft.f_91063_.m_109154_().m_109891_();
        }
    }

    /**
     * For each draw it builds world = unproject × draw `modelView`, uploads view × world as the
     * model-view uniform, sets the mask uniforms, points the attributes at the mesh buffers and
     * draws. Opaque passes draw from vertex 0; translucent passes start at
     * `earth$translucentStart()`.
     */
    private void drawBound(ShaderInstance shader, Matrix4f unproject, Matrix4f view, Matrix4f projection,
            List<KuiNativeTerrainRenderer.Draw> draws, int[] locations, boolean translucent, boolean regional) {
        Matrix4f modelView = new Matrix4f();
        Matrix4f world = new Matrix4f();
        MapPackViewport viewport = new MapPackViewport();
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            KuiNativeTerrainRenderer.GpuMesh mesh = draw.mesh();
            int count = translucent ? mesh.translucentCount() : mesh.opaqueCount();
            // A draw with no vertices is always skipped. A draw whose `chunkMask` is not 15 is
            // skipped unless `regional` is set.
            if (count == 0 || draw.chunkMask() != 15 && !regional) continue;
            // The cast goes through `Object`, so it succeeds only if the mesh object implements
            // `MapPackTerrainMesh` at runtime; otherwise a `ClassCastException` follows.
            MapPackTerrainMesh terrainMesh = (MapPackTerrainMesh) (Object) mesh;
            // Buffer holding the pack-specific attributes for this mesh, read by the second half
            // of `bindVertices`.
            int conversion = vertexAttributes.get(mesh, terrainMesh.earth$vertices());
            world.set(unproject).mul(draw.modelView());
            // `upload` rather than `set`, because the model-view changes per draw and `upload`
            // also calls `m_85633_()` before the draw.
            upload(shader.f_173308_, modelView.set(view).mul(world));
            applyMask(shader, projection, modelView, world, draw.chunkMask(), viewport);
            bindVertices(locations, terrainMesh.earth$vertices(), conversion);
            GL11.glDrawArrays(GL11.GL_TRIANGLES, translucent ? terrainMesh.earth$translucentStart() : 0, count);
        }
    }

    /** Records the material tiles for this frame and replays them, drawing the
     *  terrain bound where no tile covers it. Falls back to bound drawing when
     *  recording fails or yields no pictures. */
    private void drawMaterials(ShaderInstance shader, MapPackMaterialTileProgram materialProgram,
            Matrix4f unproject, Matrix4f view, Matrix4f projection,
            List<KuiNativeTerrainRenderer.Draw> draws, int[] locations, boolean regional, MaterialScene scene) {
        MapPackMaterialTiles.Frame frame;
        try {
            // The callback runs once per tile that `prepare` records, with the draws ordered for
            // that cell.
            frame = materialTiles.prepare(scene.camera(), scene.width(), scene.height(), draws, scene.sources(),
                    scene.bounds(), false, (framebuffer, grid, cell, order) -> {
                        // Record the tile with its own projection, then restore the frame's.
                        Matrix4f tileProjection = grid.tileProjection(cell).scale(1f / scene.opticalScale());
                        try {
                            upload(shader.f_173309_, tileProjection);
                            materialProgram.capture(shader.m_108943_(),
                                    () -> drawBound(shader, unproject, view, tileProjection, order,
                                            locations, false, regional));
                        } finally {
                            // Restored in `finally`, so later bound draws use the frame projection
                            // even when a capture throws.
                            upload(shader.f_173309_, projection);
                        }
                    });
        } catch (RuntimeException e) {
            captureFailed = true;
            materialTiles.clear();
            LogUtils.getLogger().warn("Cannot record the current Iris/Oculus material tiles", e);
            drawBound(shader, unproject, view, projection, draws, locations, false, regional);
            return;
        }
        // Recording that produced no pictures falls back to one bound draw of everything.
        if (frame.pictures().isEmpty()) {
            drawBound(shader, unproject, view, projection, draws, locations, false, regional);
            return;
        }
        MapPackDepthMapping targetRaster = scene.target().raster();
        // Inverse view-projection used by the replay pass to unproject screen positions.
        Matrix4f inverse = new Matrix4f(projection).mul(view).invert();
        // Draws with uncovered cells are redrawn per cell; all others are drawn whole afterwards.
        ArrayList<KuiNativeTerrainRenderer.Draw> full = new ArrayList<>();
        LinkedHashMap<ProjectedGrid.Cell, List<KuiNativeTerrainRenderer.Draw>> clipped = new LinkedHashMap<>();
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            // A draw listed under three uncovered cells is drawn three times, each under one
            // cell's scissor. `LinkedHashMap` keeps cells in first-seen order.
            List<ProjectedGrid.Cell> cells = frame.uncovered().get(draw);
            if (cells == null) full.add(draw);
            else for (ProjectedGrid.Cell cell : cells) clipped.computeIfAbsent(cell, k -> new ArrayList<>()).add(draw);
        }
        // The scissor enable flag and box are saved here and restored in `finally`, so the
        // caller's scissor state survives replay.
        boolean scissorWasEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer scissor = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            if (replayArray == 0) replayArray = GL30.glGenVertexArrays();
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
            GlStateManager._glBindVertexArray(replayArray);
            // Tile programs are put in mode 2 for replay; `bind` and `capture` use 0 and 1.
            materialProgram.mode(2);
            try {
                for (MapPackMaterialTiles.Picture picture : frame.pictures()) {
                    // A picture is skipped when `scissor` returns false for its cell.
                    if (!MapPackMaterialTiles.scissor(frame.grid(), picture.cell(), targetRaster)) continue;
                    materialProgram.replay(picture.image(), picture.cell(), frame.grid(), targetRaster,
                            inverse, scene.width(), scene.height(), false, false,
                            () -> GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3));
                }
                // Terrain a picture leaves uncovered is redrawn one cell at a time under that cell's scissor.
                materialProgram.mode(0);
                // Must happen before `drawBound`, whose `bindVertices` writes attribute pointers
                // into the bound vertex array.
                GlStateManager._glBindVertexArray(array);
                for (Map.Entry<ProjectedGrid.Cell, List<KuiNativeTerrainRenderer.Draw>> cell : clipped.entrySet()) {
                    if (!MapPackMaterialTiles.scissor(frame.grid(), cell.getKey(), targetRaster)) continue;
                    drawBound(shader, unproject, view, projection, cell.getValue(),
                            locations, false, regional);
                }
            } finally {
                materialProgram.mode(0);
                GL11.glScissor(scissor.get(0), scissor.get(1), scissor.get(2), scissor.get(3));
                if (!scissorWasEnabled) GL11.glDisable(GL11.GL_SCISSOR_TEST);
                GlStateManager._glBindVertexArray(array);
            }
        }
        // Draws with no uncovered cells are drawn whole after the scissor test is back in its
        // earlier state.
        drawBound(shader, unproject, view, projection, full, locations, false, regional);
    }

    private void set(Uniform uniform, Matrix4f value) {
        // A null uniform, meaning the program lacks it, is skipped.
        if (uniform != null) uniform.m_5941_(value.get(matrix));
    }

    private void upload(Uniform uniform, Matrix4f value) {
        if (uniform != null) {
            set(uniform, value);
            uniform.m_85633_();
        }
    }

    private void applyMask(ShaderInstance shader, Matrix4f projection, Matrix4f modelView, Matrix4f world, int mask,
                          MapPackViewport viewport) {
        int[] locations = masks.computeIfAbsent(shader.m_108943_(), MapPackGeometry::maskLocations);
        // Programs without the bits uniform get no mask inputs.
        if (locations[3] < 0) return;
        GL20.glUniform1i(locations[3], mask);
        // A full mask needs no further inputs.
        if (mask == 15) return;
        if (locations[4] >= 0) {
            // Horizontal translation of the tile in world space.
            GL20.glUniform2f(locations[4], world.m30(), world.m32());
            return;
        }
        // When any reconstruction input is missing, only the bits are written.
        if (locations[0] < 0 || locations[1] < 0 || locations[2] < 0) return;
        viewport.capture();
        // Inverse of the tile's projection and model-view.
        GL20.glUniformMatrix4fv(locations[0], false, new Matrix4f(projection).mul(modelView).invert().get(matrix));
        GL20.glUniform4f(locations[1], viewport.viewport[0], viewport.viewport[1],
                viewport.viewport[2], viewport.viewport[3]);
        GL20.glUniform2f(locations[2], (float) viewport.depth[0], (float) viewport.depth[1]);
    }

    private static int[] maskLocations(int program) {
        return new int[]{
                GL20.glGetUniformLocation(program, "EarthMaskInverse"),
                GL20.glGetUniformLocation(program, "EarthMaskViewport"),
                GL20.glGetUniformLocation(program, "EarthMaskDepthRange"),
                GL20.glGetUniformLocation(program, "EarthMaskBits"),
                GL20.glGetUniformLocation(program, "EarthMaskOrigin")
        };
    }

    /**
     * Each attribute pointer keeps the array buffer bound when it is set, so the mesh buffer feeds
     * position, UV0 and normal, and the second buffer feeds UV2, colour, mid-texture coordinates,
     * tangent, mid-block and entity data. Both buffers use a 32-byte stride. The indices match the
     * order in `locations()`.
     */
    private static void bindVertices(int[] locations, int vertices, int shaderVertices) {
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vertices);
        attribute(locations[0], 3, GL11.GL_FLOAT, false, false, 32, 0L);
        attribute(locations[2], 2, GL11.GL_FLOAT, false, false, 32, 16L);
        attribute(locations[4], 3, GL11.GL_BYTE, true, false,
                32, 28L);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, shaderVertices);
        int stride = 32;
        // UV2 is read as integer shorts, with no conversion to float.
        attribute(locations[3], 2, GL11.GL_SHORT, false, true, stride, 0L);
        attribute(locations[1], 4, GL11.GL_UNSIGNED_BYTE, true, false, stride, 4L);
        attribute(locations[6], 2, GL11.GL_FLOAT, false, false, stride,
                8L);
        attribute(locations[7], 4, GL11.GL_BYTE, true, false, stride,
                16L);
        attribute(locations[8], 4, GL11.GL_BYTE, false, false, stride,
                20L);
        attribute(locations[5], 2, GL11.GL_FLOAT, false, false, stride,
                24L);
    }

    /**
     * The order here defines the indices that `bindVertices` uses, so the two must change
     * together.
     */
    private static int[] locations(int program) {
        return new int[]{
                location(program, "Position"),
                location(program, "Color"),
                location(program, "UV0"),
                location(program, "UV2"),
                location(program, "Normal"),
                location(program, "mc_Entity"),
                location(program, "mc_midTexCoord"),
                location(program, "at_tangent"),
                location(program, "at_midBlock")
        };
    }

    private static int location(int program, String name) {
        int location = GL20.glGetAttribLocation(program, name);
        // Falls back to the name with an `iris_` prefix; the result is -1 if neither name exists.
        return location >= 0 ? location : GL20.glGetAttribLocation(program, "iris_" + name);
    }

    private static void attribute(int location, int size, int type, boolean normalized, boolean integer, int stride, long offset) {
        if (location < 0) return;
        GL20.glEnableVertexAttribArray(location);
        // Integer attributes use the `IPointer` form so the shader receives integer values.
        if (integer) GL30.glVertexAttribIPointer(location, size, type, stride, offset);
        else GL20.glVertexAttribPointer(location, size, type, normalized, stride, offset);
    }

    /**
     * Clears the failure latch and every cache keyed by program handle, so the next `draw` looks
     * up locations and reserves units again.
     */
    void resetPrograms() {
        captureFailed = false;
        vertexAttributes.clearMeshes();
        attributes.clear();
        masks.clear();
        raster.clear();
        materialPrograms.clear();
        materialTiles.clear();
    }

    @Override
    public void close() {
        vertexAttributes.close();
        materialTiles.close();
        if (array != 0) GL30.glDeleteVertexArrays(array);
        if (replayArray != 0) GL30.glDeleteVertexArrays(replayArray);
        // Zeroing the handles makes a later `draw` create fresh vertex arrays rather than use
        // deleted ones.
        array = 0;
        replayArray = 0;
    }
}
