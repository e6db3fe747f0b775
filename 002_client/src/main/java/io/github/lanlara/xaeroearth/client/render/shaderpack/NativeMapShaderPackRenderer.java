/*
 * Renders map terrain through the currently selected Iris shader pack into an offscreen color
 * target, then composites that image into the caller's render target. render() checks the
 * preference, the level, the target type and the selection. It rebuilds the target, pipeline and
 * storage bindings when the selection, level or map scope changes, then calls draw(), which runs
 * the shadow passes and then the solid, cutout and water layers before the composite uniforms are
 * written. While drawLayer runs, per-thread state is installed that the terrain renderer reads
 * back through the static hooks (vertex buffer swap, chunk mask uniforms, material submission),
 * and it is removed afterwards. A failed frame marks the selection as rejected so it is not
 * retried until the selection changes, and release() tears down all GPU state.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeUniformFrameScope;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedGrid;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileIndex;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.world.level.block.Block;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/** Draws the current raw Iris selection into the map-owned color target and composites its backdrop. */
public final class NativeMapShaderPackRenderer implements AutoCloseable {
    /**
     * Set only inside drawLayer, so terrainVertexBuffer swaps in the light geometry buffer for map
     * terrain draws and passes every other buffer through unchanged.
     */
    private static final ThreadLocal<NativePackLightGeometry> ACTIVE_VERTICES = new ThreadLocal<>();
    /**
     * Mask uniform slices prepared for the layer being drawn; bindChunkMask reads them during the
     * renderer's per-draw callbacks.
     */
    private static final ThreadLocal<MaskPass> ACTIVE_MASK = new ThreadLocal<>();
    /**
     * Set by withMaterial around a draw so bindChunkMask and submitMaterial route through the
     * material pass; when unset, submissions run directly.
     */
    private static final ThreadLocal<NativeMapMaterialPass> ACTIVE_MATERIAL = new ThreadLocal<>();
    /**
     * The selection the current pipeline was built for; render compares it with the desired
     * selection to decide whether to rebuild.
     */
    private NativeIrisAccess.Selection selection;
    /**
     * The selection that last threw during rendering; while it is still the desired one, render
     * returns NONE without trying again.
     */
    private NativeIrisAccess.Selection rejected;
    private TextureTarget target;
    /**
     * Opaque pipeline handle from iris.create, passed back to every Iris call and destroyed in
     * release.
     */
    private Object pipeline;
    private String materialProfile;
    /**
     * Result of registerMasks, forwarded to MapPackDraws.select and withShadowCasters when draws
     * are split into batches.
     */
    private boolean partial;
    private MapPackStorageBindings storage;
    /**
     * Set when the target is resized in place, so storage.remember runs again after iris.start on
     * the next drawn frame.
     */
    private boolean storageResized;
    /**
     * Level and scope the pipeline belongs to; a change of either forces a full rebuild in render.
     */
    private ClientLevel level;
    private MapScope mapScope;
    /**
     * rendered tells the caller whether pack output was composited; remaining holds the draws the
     * pack batch did not take, left for the caller to draw.
     */
    public record Result(boolean rendered, List<KuiNativeTerrainRenderer.Draw> remaining) {
        private static final Result NONE = new Result(false, List.of());
    }
    public static boolean available() {
        return NativeIrisAccess.get() != null;
    }
    /**
     * A thrown check counts as selected (returns true), so the caller does not treat a broken
     * selection as no pack; the warning is logged once and re-armed after the next successful
     * check.
     */
    public static boolean packSelected() {
        NativeIrisAccess iris = NativeIrisAccess.get();
        if (iris == null) return false;
        try {
            boolean selected = iris.selection() != null;
            selectionFailureReported = false;
            return selected;
        } catch (Throwable failure) {
            if (failure instanceof VirtualMachineError critical) throw critical;
            if (failure instanceof ThreadDeath threadDeath) throw threadDeath;
            if (!selectionFailureReported) {
                LogUtils.getLogger().warn("Cannot check the active map shader pack", failure);
            }
            selectionFailureReported = true;
            return true;
        }
    }
    /**
     * Calls NativeIrisAccess.get() without a null check, so it is only usable when available() is
     * true.
     */
    public static Matrix4f shadowMatrix(float radius, float near, float far, Float fov) {
        return NativeIrisAccess.get().shadowMatrix(radius, near, far, fov);
    }
    public static Matrix4f shadowUniformProjection(Matrix4f raster) {
        return NativeMapPackDevice.shadowUniformProjection(raster);
    }
    /**
     * Maps the layer index currently set on MapPackTarget to a device pipeline; any index outside
     * 0 to 4 yields null.
     */
    public static RenderPipeline terrainPipeline() {
        return switch (MapPackTarget.terrainLayer()) {
            case 0 -> NativeMapPackDevice.OPAQUE;
            case 1 -> NativeMapPackDevice.TRANSLUCENT;
            case 2 -> NativeMapPackDevice.SHADOW_OPAQUE;
            case 3 -> NativeMapPackDevice.SHADOW_TRANSLUCENT;
            case 4 -> NativeMapPackDevice.SOLID;
            default -> null;
        };
    }
    /**
     * Binds the level lightmap as Sampler2 with linear clamp-to-edge sampling; when the game has
     * no lightmap, nothing is bound.
     */
    public static void bindLightmap(RenderPass pass) {
        GpuTextureView light = Minecraft.getInstance().gameRenderer.levelLightmap();
        if (light != null) {
            pass.bindTexture("Sampler2", light, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        }
    }
    public static GpuBuffer terrainVertexBuffer(GpuBuffer data, boolean indexed) {
        NativePackLightGeometry pass = ACTIVE_VERTICES.get();
        return pass == null ? data : pass.buffer(data, indexed);
    }

    /**
     * The material pass is told about every draw before the mask is set. Draws whose mask is 0xF
     * (all four bits) share the full slice; any other mask looks up its own slice by identity, so
     * the draw must be the same instance passed to prepareMasks.
     */
    public static void bindChunkMask(RenderPass pass, KuiNativeTerrainRenderer.Draw draw) {
        NativeMapMaterialPass material = ACTIVE_MATERIAL.get();
        if (material != null) material.draw(draw);
        MaskPass active = ACTIVE_MASK.get();
        if (active == null) return;
        pass.setUniform("EarthMaskParams", draw.chunkMask() == 0xF
                ? active.full() : active.partial().get(draw));
    }

    public static void submitMaterial(Runnable draw) {
        NativeMapMaterialPass active = ACTIVE_MATERIAL.get();
        if (active == null) {
            draw.run();
        } else {
            active.submit(draw);
        }
    }
    /**
     * Static, so the once-only warning in packSelected is shared by all instances.
     */
    private static boolean selectionFailureReported;
    private record MaskPass(GpuBufferSlice full, Map<KuiNativeTerrainRenderer.Draw, GpuBufferSlice> partial) {
    }
    private final NativePackLightGeometry vertices = new NativePackLightGeometry();
    /**
     * 112 bytes is the 28 floats MaskParameters.write emits (16 matrix, 4 viewport, 4
     * depth/mask/flag, 4 origin/padding); 144 is the 36 floats written by CompositeParameters.
     */
    private final DynamicUniformStorage<MaskParameters> maskParameters = new DynamicUniformStorage<>("Earth Iris chunk mask", 112, 1024);
    private final DynamicUniformStorage<CompositeParameters> compositeParameters = new DynamicUniformStorage<>("Earth Iris composition", 144, 4);

    /**
     * Refreshed after every non-shadow layer from the active GL program and handed to each
     * material pass.
     */
    private final MapPackDepthMapping.Reader rasterReader = new MapPackDepthMapping.Reader();
    private final MapPackMaterialTiles materialTiles = new MapPackMaterialTiles();
    /**
     * Material tile programs keyed by GL program id; cleared on release.
     */
    private final HashMap<Integer, MapPackMaterialTileProgram> materialPrograms = new HashMap<>();
    /**
     * GL program id of the last solid pass; the next frame looks it up to decide whether tile
     * capture can run, so capture is never attempted before one solid pass has drawn.
     */
    private int solidProgram;
    /**
     * Vertex array created lazily for tile capture and deleted in release; zero means none exists.
     */
    private int replayArray;
    /**
     * Once a tile capture throws, capture stays off until release clears this flag.
     */
    private boolean captureFailed;
    /**
     * Depth mapping read back after each successful draw and written into the composite uniforms;
     * FULL_SIZE is used until the first frame completes.
     */
    private MapPackDepthMapping raster = MapPackDepthMapping.FULL_SIZE;

    /**
     * Frame-to-frame pack history, reset on resize and release because earlier frames no longer
     * match the target.
     */
    private final MapPackTemporalState temporal = new MapPackTemporalState();

    public Result render(RenderTarget destination, MapCamera camera, Matrix4f projection,
                         List<KuiNativeTerrainRenderer.Draw> draws, List<KuiNativeTerrainRenderer.Draw> casters,
                         Set<KuiNativeTerrainRenderer.Draw> solids, Set<KuiNativeTerrainRenderer.Draw> contained,
                         List<KuiNativeTerrainRenderer.Draw> sources, List<ProjectedTileIndex.Mesh> meshes,
                         KuiNativeTerrainRenderer renderer,
                         ChunkTileSource source, MapScope currentScope,
                         MapPackLodTransition<GpuTextureView> transition) {
        // With the preference off, no level, or a color texture that is not a GL texture,
        // everything is torn down and the rejection is forgotten, so a later valid frame starts
        // fresh.
        Minecraft minecraft = Minecraft.getInstance();
        if (!EarthPreferences.SHADER_PACK.get() || minecraft.level == null
                || !(destination.getColorTexture() instanceof GlTexture)) {
            release();
            rejected = null;
            return Result.NONE;
        }
        NativeIrisAccess iris = NativeIrisAccess.get();
        // With Iris unavailable, resources are kept and nothing is drawn.
        if (iris == null) return Result.NONE;
        try {
            NativeIrisAccess.Selection desired = iris.selection();
            if (desired == null) {
                release();
                rejected = null;
                return Result.NONE;
            }
            // Empty input and a rejected selection both return early without releasing, so the
            // existing pipeline is kept for later frames.
            if (draws.isEmpty()) return Result.NONE;
            if (desired.equals(rejected)) return Result.NONE;
            MapPackRegion region = MapPackRegion.of(camera, destination.width, destination.height);
            MapCamera packView = region.camera();
            // Only a change between two known scopes counts; a null currentScope never forces a
            // rebuild.
            boolean scopeChanged = mapScope != null && currentScope != null && !currentScope.equals(mapScope);
            // Selection, missing target, level or scope change rebuilds everything; a size-only
            // change resizes in place below.
            if (!desired.equals(selection) || target == null || level != minecraft.level || scopeChanged) {
                release();
                selection = desired;
                level = minecraft.level;
                target = NativeMapPackDevice.target(destination, region.width(), region.height());
                storage = iris.storage(desired);
            } else if (target.width != region.width() || target.height != region.height()) {
                target.resize(region.width(), region.height());
                temporal.reset();
                storageResized = true;
            }
            if (currentScope != null) mapScope = currentScope;
            vertices.beginFrame();
            Result result;
            // The uniform frame scope and the storage bindings are closed right after draw, before
            // compositing reads the target.
            try (NativeUniformFrameScope frame = NativeUniformFrameScope.open();
                 MapPackStorageBindings buffers = storage == null ? null : storage.enter()) {
                result = draw(iris, desired, packView, region.projection(camera, projection), draws, casters,
                        solids, contained, sources, meshes, renderer, source);
            }
            // When nothing was rendered, the destination is left untouched and no composite
            // uniforms are written.
            if (!result.rendered()) {
                return result;
            }
            // The composite storage is advanced before the new uniform is written, once per
            // composited frame.
            compositeParameters.endFrame();
            MapPackLodTransition.View blend = transition == null ? MapPackLodTransition.View.DISABLED : transition.view();
            NativeMapPackDevice.composite(target, destination,
                    compositeParameters.writeUniform(new CompositeParameters(raster, region, blend)), transition);
            return result;
        } catch (Throwable error) {
            if (error instanceof VirtualMachineError critical) throw critical;
            if (error instanceof ThreadDeath threadDeath) throw threadDeath;
            rejected = selection;
            LogUtils.getLogger().warn("Earth could not draw the current Iris pack", error);
            release();
            return Result.NONE;
        }
    }

    private Result draw(NativeIrisAccess iris, NativeIrisAccess.Selection desired, MapCamera camera, Matrix4f projection,
                        List<KuiNativeTerrainRenderer.Draw> draws, List<KuiNativeTerrainRenderer.Draw> casters,
                        Set<KuiNativeTerrainRenderer.Draw> solids, Set<KuiNativeTerrainRenderer.Draw> contained,
                        List<KuiNativeTerrainRenderer.Draw> sources, List<ProjectedTileIndex.Mesh> meshes,
                        KuiNativeTerrainRenderer renderer, ChunkTileSource source) throws Throwable {
        // Only the "street" camera mode draws with a perspective projection; every other mode is
        // treated as orthographic.
        boolean perspective = camera.mode().equals("street");
        Matrix4f view = camera.viewMatrix();
        MapPackProjection packCamera = MapPackProjection.of(camera, view, projection);
        // Same view and view scale as the pack camera, with the projection converted by the device
        // for the pack's uniforms; this copy is what Iris and temporal state see.
        MapPackProjection shaderCamera = new MapPackProjection(packCamera.view(),
                NativeMapPackDevice.packUniformProjection(packCamera.projection()), packCamera.viewScale());
        try (MapPackTarget scope = new MapPackTarget(target, new Vector3d(camera.x(), camera.y(), camera.z()))) {
            temporal.begin(scope, camera, shaderCamera, matrix -> matrix);
            scope.sampleEye(camera, level, source);
            scope.renderDistance(MapPackProjection.renderDistance(camera, source));
            scope.shadowDistance(iris.shadowDistance());
            // The previous Iris camera is restored in the finally block, including on the early
            // NONE return, so the game's own rendering is not left with the map camera.
            NativeIrisAccess.CameraState previous = iris.camera();
            try {
                NativeMapPackDevice.clear(target);
                iris.camera(shaderCamera.view(), shaderCamera.projection());
                // First frame after a release: build the pipeline, then fill a buffer with one
                // material id per block state and free it even when a call throws.
                if (pipeline == null) {
                    initialize(iris, desired, scope);
                    if (storage != null) storage.remember();
                    IntBuffer ids = MemoryUtil.memAllocInt(Block.BLOCK_STATE_REGISTRY.size());
                    try {
                        iris.materialIds(ids);
                        // Waving data is passed only when a material profile exists.
                        materialTiles.materials(ids, 1, materialProfile == null ? null : scope.materialWaving());
                        vertices.materials(ids);
                    } finally {
                        MemoryUtil.memFree(ids);
                    }
                }
                MapPackDraws batch = MapPackDraws.select(draws, solids, contained, partial);
                if (batch.terrain().isEmpty()) return Result.NONE;
                // withShadowCasters may return the same batch; in that case the water caster list
                // reuses waterDraws instead of filtering again.
                MapPackDraws casterBatch = batch.withShadowCasters(casters, solids, contained, partial);
                maskParameters.endFrame();
                List<KuiNativeTerrainRenderer.Draw> solidDraws = batch.solid();
                List<KuiNativeTerrainRenderer.Draw> cutoutDraws = batch.cutout();
                // Water draws are the terrain draws whose mesh has translucent geometry, drawn
                // after the cutout layer once iris.water has switched phases.
                List<KuiNativeTerrainRenderer.Draw> waterDraws = batch.terrain().stream()
                    .filter(draw -> draw.mesh().translucentCount() > 0).toList();
                List<KuiNativeTerrainRenderer.Draw> waterCasters = casterBatch == batch
                    ? waterDraws
                    : casterBatch.terrain().stream().filter(draw -> draw.mesh().translucentCount() > 0).toList();
                scope.pipeline(pipeline);
                // fromMap is shadowView times the inverse map view, so prepending it to each
                // model-view moves map-space draws into shadow space. The transparent call draws
                // only water casters; the opaque call draws solid casters and then cutout casters.
                scope.shadows((shadowView, shadowProjection, transparent) -> {
                Matrix4f fromMap = new Matrix4f(shadowView).mul(new Matrix4f(view).invert());
                if (transparent) {
                    drawShadow(iris, scope, renderer, shadowProjection, shadowView,
                        transform(waterCasters, model -> new Matrix4f(fromMap).mul(model)), true, false);
                } else {
                    drawShadow(iris, scope, renderer, shadowProjection, shadowView,
                        transform(casterBatch.solid(), model -> new Matrix4f(fromMap).mul(model)), false, true);
                    drawShadow(iris, scope, renderer, shadowProjection, shadowView,
                        transform(casterBatch.cutout(), model -> new Matrix4f(fromMap).mul(model)), false, false);
                }
            });
            // Order matters: start, re-record storage after a resize, prepare, then solids,
            // cutout, the water phase switch, water, and finish.
            iris.start(pipeline);
            if (storage != null && storageResized) storage.remember();
            storageResized = false;
            iris.prepare(pipeline, NativeMapPackDevice.camera(Minecraft.getInstance()));
            materialTiles.scope(source, mapScope, materialProfile);
            drawSolids(iris, scope, renderer, camera, packCamera, perspective, solidDraws, sources, meshes);
                drawPackLayer(iris, scope, renderer, packCamera, perspective, cutoutDraws, false);
                iris.water(pipeline);
                drawPackLayer(iris, scope, renderer, packCamera, perspective, waterDraws, true);
                iris.finish(pipeline);
                // Depth mapping is read only after all layers have drawn; temporal state is
                // finished with the same cameras passed to begin.
                raster = scope.raster();
                temporal.finish(camera, shaderCamera);
                return new Result(true, batch.remaining());
            } finally {
                iris.restore(previous);
            }
        }
    }

    /**
     * Material tile support is announced before the pipeline is created. If creation fails while a
     * material profile is active, the partial pipeline is destroyed, material tiles are disabled
     * and creation is retried once; without a profile the failure is rethrown. The fallback leaves
     * materialProfile unset.
     */
    private void initialize(NativeIrisAccess iris, NativeIrisAccess.Selection desired,
                            MapPackTarget scope) throws Throwable {
        scope.materialTiles(MapPackMaterialTileTextures.available());
        try {
            pipeline = iris.create(desired);
            scope.pipeline(pipeline);
            partial = iris.registerMasks(pipeline);
            materialProfile = scope.materialProfile();
        } catch (RuntimeException materialFailure) {
            if (scope.materialProfile() == null) throw materialFailure;
            if (pipeline != null) {
                iris.destroy(pipeline);
                pipeline = null;
                scope.pipeline(null);
            }
            scope.materialTiles(false);
            LogUtils.getLogger().warn(
                "Cannot compile Iris material capture for this shader pack", materialFailure);
            pipeline = iris.create(desired);
            scope.pipeline(pipeline);
            partial = iris.registerMasks(pipeline);
        }
    }

    private void drawPackLayer(NativeIrisAccess iris, MapPackTarget scope,
                               KuiNativeTerrainRenderer renderer, MapPackProjection camera,
                               boolean perspective, List<KuiNativeTerrainRenderer.Draw> draws,
                               boolean transparent) throws Throwable {
        // Cutout and water layers skip tile capture: the material pass has no frame, no inverse
        // matrix and framebuffer 0.
        if (draws.isEmpty()) return;
        iris.phase(pipeline, transparent, false);
        List<KuiNativeTerrainRenderer.Draw> projected =
            camera.viewScale() == 1F ? draws : transform(draws, camera::scaleModelView);
        withMaterial(materialPass(null, null, 0),
                () -> drawLayer(scope, renderer, camera.projection(), camera.view(), perspective,
                        projected, transparent, false, false));
    }

    private void drawSolids(NativeIrisAccess iris, MapPackTarget scope,
                            KuiNativeTerrainRenderer renderer, MapCamera camera, MapPackProjection optics,
                            boolean perspective, List<KuiNativeTerrainRenderer.Draw> solids,
                            List<KuiNativeTerrainRenderer.Draw> sources,
                            List<ProjectedTileIndex.Mesh> meshes) throws Throwable {
        // Tile capture needs an orthographic view, no earlier capture failure, a known supported
        // program from the previous solid pass, and projected meshes; otherwise frame stays null
        // and solids draw normally.
        if (solids.isEmpty()) return;
        iris.phase(pipeline, false, true);
        MapPackMaterialTiles.Frame frame = null;
        MapPackMaterialTileProgram previous = materialPrograms.get(solidProgram);
        if (!perspective && !captureFailed && previous != null && previous.supported() && !meshes.isEmpty()) {
            if (replayArray == 0) replayArray = GL30.glGenVertexArrays();
            try {
                frame = materialTiles.prepare(camera, target.width, target.height, solids, sources, meshes,
                        NativeMapPackDevice.reverseDepth(), (framebuffer, grid, cell, contributors) -> {
                    Matrix4f crop = NativeMapPackDevice.materialProjection(grid.tileProjection(cell))
                            .scale(1F / optics.viewScale());
                    NativeMapMaterialPass capturePass = materialPass(null, null, framebuffer);
                    withMaterial(capturePass, () -> drawLayer(scope, renderer, crop, optics.view(),
                            false, scale(contributors, optics), false, false, true));
                    if (!capturePass.submitted()) {
                        throw new IllegalStateException(
                                "Iris material capture did not submit a solid draw");
                    }
                });
            } catch (RuntimeException failure) {
                captureFailed = true;
                materialTiles.clear();
                LogUtils.getLogger().warn("Cannot record the current Iris material tiles", failure);
            }
        }
        // The pass gets the inverse of projection times view so it can map screen positions back
        // to map space.
        NativeMapMaterialPass pass = materialPass(frame, new Matrix4f(optics.projection())
                .mul(optics.view()).invert(), 0);
        List<KuiNativeTerrainRenderer.Draw> visible = solids;
        // Draws whose captured cells cover them completely are skipped; a draw missing from
        // uncovered or with cells left is kept. If every draw is covered, the first is kept so the
        // solid pass still runs and reports its program id.
        if (frame != null && !frame.pictures().isEmpty()) {
            Map<KuiNativeTerrainRenderer.Draw, List<ProjectedGrid.Cell>> uncovered = frame.uncovered();
            visible = solids.stream().filter(draw -> {
                List<ProjectedGrid.Cell> cells = uncovered.get(draw);
                return cells == null || !cells.isEmpty();
            }).toList();
            if (visible.isEmpty()) visible = List.of(solids.get(0));
        }
        List<KuiNativeTerrainRenderer.Draw> projected = scale(visible, optics);
        // The unscaled draws go along so the material pass can match scaled copies to their
        // sources.
        List<KuiNativeTerrainRenderer.Draw> original = visible;
        withMaterial(pass, () -> drawLayer(scope, renderer, optics.projection(), optics.view(),
                perspective, projected, false, false, true, original));
        solidProgram = pass.programId();
    }

    private NativeMapMaterialPass materialPass(MapPackMaterialTiles.Frame frame, Matrix4f inverse,
                                               int framebuffer) {
        return new NativeMapMaterialPass(materialPrograms, rasterReader, frame, inverse,
                target.width, target.height, framebuffer, replayArray, NativeMapPackDevice.reverseDepth(),
                NativeMapPackDevice.zeroToOne());
    }

    /**
     * The thread-local is removed in finally, so a throwing draw cannot leave a stale pass for
     * later renderer calls.
     */
    private static void withMaterial(NativeMapMaterialPass pass, Runnable draw) {
        ACTIVE_MATERIAL.set(pass);
        try {
            draw.run();
        } finally {
            ACTIVE_MATERIAL.remove();
        }
    }

    private static List<KuiNativeTerrainRenderer.Draw> scale(
            List<KuiNativeTerrainRenderer.Draw> draws, MapPackProjection camera) {
        return camera.viewScale() == 1F ? draws : transform(draws, camera::scaleModelView);
    }

    /**
     * Builds new Draw instances that keep mesh, chunk mask and sky light factor and replace only
     * the model-view; mask lookups then key on these new instances.
     */
    private static List<KuiNativeTerrainRenderer.Draw> transform(List<KuiNativeTerrainRenderer.Draw> draws,
            UnaryOperator<Matrix4f> transform) {
        return draws.stream().map(draw -> new KuiNativeTerrainRenderer.Draw(draw.mesh(),
                transform.apply(draw.modelView()), draw.chunkMask(), draw.skyLightFactor())).toList();
    }

    /**
     * The Iris phase is saved and restored around the shadow draw. Checked throwables are wrapped
     * because this runs inside the shadow callback; runtime exceptions and errors pass through
     * unchanged.
     */
    private void drawShadow(NativeIrisAccess iris, MapPackTarget scope,
                            KuiNativeTerrainRenderer renderer, Matrix4f projection, Matrix4f view,
                            List<KuiNativeTerrainRenderer.Draw> draws, boolean transparent, boolean solid) {
        if (draws.isEmpty()) return;
        try {
            Object previous = iris.currentPhase(pipeline);
            try {
                iris.phase(pipeline, transparent, solid);
                drawLayer(scope, renderer, projection, view, false, draws, transparent, true, solid);
            } finally {
                iris.restorePhase(pipeline, previous);
            }
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("Cannot draw Iris map shadows", failure);
        }
    }

    private void drawLayer(MapPackTarget scope, KuiNativeTerrainRenderer renderer, Matrix4f projection,
                           Matrix4f view, boolean perspective,
                           List<KuiNativeTerrainRenderer.Draw> draws, boolean transparent, boolean shadow,
                           boolean solid) {
        drawLayer(scope, renderer, projection, view, perspective, draws, transparent, shadow, solid,
                draws);
    }

    private void drawLayer(MapPackTarget scope, KuiNativeTerrainRenderer renderer, Matrix4f projection,
                           Matrix4f view, boolean perspective,
                           List<KuiNativeTerrainRenderer.Draw> draws, boolean transparent, boolean shadow,
                           boolean solid, List<KuiNativeTerrainRenderer.Draw> original) {
        // scope.terrain and endTerrain bracket every layer, and the thread-locals are cleared in
        // finally, so the renderer's static hooks see this state only during the draw call.
        scope.terrain(transparent, shadow, solid);
        try {
            ACTIVE_VERTICES.set(vertices);
            NativeMapMaterialPass materials = ACTIVE_MATERIAL.get();
            ACTIVE_MASK.set(prepareMasks(projection, view, draws, shadow, materials));
            // Draws and their unscaled originals are given to the material pass in matching order.
            if (materials != null) materials.sources(draws, original);
            if (transparent) {
                renderer.drawTransparent(target, projection, perspective, draws);
            } else {
                renderer.drawOpaque(target, projection, perspective, draws);
            }
            // 35725 is GL_CURRENT_PROGRAM
            if (!shadow) MapPackTarget.captureRaster(rasterReader, GL11.glGetInteger(35725));
        } finally {
            ACTIVE_VERTICES.remove();
            ACTIVE_MASK.remove();
            scope.endTerrain();
        }
    }

    /**
     * Shadow layers keep the viewport the GL state currently holds; other layers force it to the
     * full target. The material pass may adjust it afterwards.
     */
    private MaskPass prepareMasks(Matrix4f projection, Matrix4f view,
                                  List<KuiNativeTerrainRenderer.Draw> draws, boolean shadow,
                                  NativeMapMaterialPass materials) {
        MapPackViewport viewport = new MapPackViewport();
        viewport.capture();
        if (!shadow) {
            viewport.viewport[1] = 0;
            viewport.viewport[0] = 0;
            viewport.viewport[2] = target.width;
            viewport.viewport[3] = target.height;
        }
        if (materials != null) materials.adjustViewport(viewport);
        Matrix4f inverseView = new Matrix4f(view).invert();
        boolean zeroToOne = NativeMapPackDevice.zeroToOne();
        // One shared slice with mask 0xF and zeroed fields serves every fully covered draw; only
        // draws with a partial mask, such as 0b0101, get their own slice.
        GpuBufferSlice full = maskParameters.writeUniform(new MaskParameters(
            new Matrix4f(), new int[4], new double[2], 0xF, false, 0F, 0F));
        IdentityHashMap<KuiNativeTerrainRenderer.Draw, GpuBufferSlice> partial = new IdentityHashMap<>();
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            if (draw.chunkMask() == 0xF) continue;
            // Inverse of projection times model-view unprojects fragments into the draw's model
            // space; the view-inverse times model-view translation (m30, m32) gives the chunk's X
            // and Z origin.
            Matrix4f inverse = new Matrix4f(projection).mul(draw.modelView()).invert();
            Matrix4f world = new Matrix4f(inverseView).mul(draw.modelView());
            partial.put(draw, maskParameters.writeUniform(new MaskParameters(
                inverse, viewport.viewport, viewport.depth, draw.chunkMask(), zeroToOne,
                world.m30(), world.m32())));
        }
        return new MaskPass(full, partial);
    }

    /**
     * CPU and GL state is cleared even when no target exists. The pipeline is destroyed with a
     * target scope open and storage preserved, and the finally block resets every field even when
     * destroy fails.
     */
    private void release() {
        temporal.reset();
        vertices.close();
        rasterReader.clear();
        materialTiles.close();
        materialPrograms.clear();
        if (replayArray != 0) {
            GL30.glDeleteVertexArrays(replayArray);
        }
        solidProgram = 0;
        replayArray = 0;
        captureFailed = false;
        if (target == null) return;
        try (MapPackTarget scope = new MapPackTarget(target, new Vector3d());
             MapPackStorageBindings buffers = storage == null ? null : storage.preserve()) {
            // Calls NativeIrisAccess.get() unchecked; any failure, including Iris being absent, is
            // caught and logged below.
            if (pipeline != null) NativeIrisAccess.get().destroy(pipeline);
        } catch (Throwable error) {
            if (error instanceof VirtualMachineError critical) throw critical;
            if (error instanceof ThreadDeath threadDeath) throw threadDeath;
            LogUtils.getLogger().warn("Cannot release Earth Iris map pipeline", error);
        } finally {
            pipeline = null;
            materialProfile = null;
            storage = null;
            storageResized = false;
            selection = null;
            level = null;
            mapScope = null;
            target.destroyBuffers();
            target = null;
        }
    }
    @Override
    public void close() {
        // Unlike release, this also closes both uniform storages.
        release();
        maskParameters.close();
        compositeParameters.close();
    }
    private record MaskParameters(Matrix4f inverse, int[] viewport, double[] depth, int mask,
                                  boolean zeroToOne, float originX, float originZ) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer buffer) {
            for (float value : inverse.get(new float[16])) buffer.putFloat(value);
            for (int value : viewport) buffer.putFloat(value);
            buffer.putFloat((float) depth[0]).putFloat((float) depth[1]).putFloat(mask).putFloat(zeroToOne ? 1F : 0F);
            buffer.putFloat(originX).putFloat(originZ).putFloat(0F).putFloat(0F);
        }
    }

    private record CompositeParameters(MapPackDepthMapping mapping, MapPackRegion region,
                                       MapPackLodTransition.View blend)
            implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer buffer) {
            buffer.putFloat(mapping.xScale()).putFloat(mapping.yScale())
                    .putFloat(mapping.xOffset()).putFloat(mapping.yOffset());
            buffer.putFloat(region.x()).putFloat(region.bottom()).putFloat(0F).putFloat(0F);
            // JOML writes the matrix at the current position without advancing it, so the position
            // is moved past its 64 bytes by hand.
            blend.inverse().get(buffer);
            buffer.position(buffer.position() + 64);
            buffer.putFloat(blend.originX()).putFloat(blend.originZ())
                    .putFloat(blend.step()).putFloat(blend.brightness());
            buffer.putFloat(blend.coverageX()).putFloat(blend.coverageZ())
                    .putFloat(blend.width()).putFloat(blend.cameraY());
            buffer.putFloat(blend.depthScale()).putFloat(blend.depthBias())
                    .putFloat(blend.packedHeight()).putFloat(0F);
        }
    }
}
