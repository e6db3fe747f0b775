/*
 * Holds the state of one map shader-pack pass on the current thread: the constructor registers the
 * instance in a thread-local and close removes it, so it suits try-with-resources and nested
 * passes are refused. Map rendering sets camera, eye, pipeline, shadow, terrain and material
 * settings through the instance methods, while the static accessors let other rendering code read
 * them without a reference, yielding null, 0, false or a default when no pass is active, except
 * shadowDistance and shadowMatrices, which throw. Matrices handed out are copies, so callers
 * cannot alter the stored ones.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.IntPredicate;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix4f;
import org.joml.Vector3d;

public final class MapPackTarget implements AutoCloseable {
    /**
     * One active pass per thread; every static accessor reads it.
     */
    private static final ThreadLocal<MapPackTarget> CURRENT = new ThreadLocal<>();
    /**
     * Shared across threads so each legacy compilation gets a distinct suffix.
     */
    private static final AtomicLong SHADER_GENERATIONS = new AtomicLong();
    private final RenderTarget target;
    private final Vector3d camera;
    private MapPackImageBindings images;
    private MapPackEye eye;
    private Object pipeline;
    private ShadowPass shadows;
    private Matrix4f shadowView;
    private Matrix4f shadowProjection;
    /**
     * Stays FULL_SIZE until captureRaster records the first depth mapping of the pass.
     */
    private MapPackDepthMapping raster = MapPackDepthMapping.FULL_SIZE;
    private boolean materialTiles;
    private IntPredicate materialWaving;
    /**
     * Sorted set: duplicate fingerprints are dropped and the joined profile string does not depend
     * on registration order.
     */
    private final TreeSet<String> materialProfiles = new TreeSet<>();
    private int renderDistance;
    private int shadowDistance;
    private boolean nativeTerrain;
    private boolean transparent;
    private boolean shadowTerrain;
    private boolean solidTerrain;
    private String shaderSuffix;
    private Matrix4f previousView;
    private Matrix4f previousProjection;
    private Function<Matrix4f, ?> previousMatrixAdapter;
    private boolean clearTemporalTargets;

    public MapPackTarget(RenderTarget target, Vector3d camera) {
        // Checked before storing, so a rejected nested pass leaves the outer one registered.
        if (CURRENT.get() != null) throw new IllegalStateException("Nested map shader pack pass");
        this.target = target;
        this.camera = camera;
        CURRENT.set(this);
    }

    public static RenderTarget current() {
        MapPackTarget current = CURRENT.get();
        return current == null ? null : current.target;
    }

    public static Vector3d camera() {
        MapPackTarget current = CURRENT.get();
        return current == null ? null : new Vector3d(current.camera);
    }

    /**
     * Stores last frame's view and projection plus an adapter that converts them for callers of
     * previousMatrix; clearHistory is what clearTemporalTargets reports.
     */
    void previousMatrices(MapPackProjection projection, Function<Matrix4f, ?> adapter, boolean clearHistory) {
        previousView = projection.view();
        previousProjection = projection.projection();
        previousMatrixAdapter = adapter;
        clearTemporalTargets = clearHistory;
    }

    public static boolean clearTemporalTargets() {
        MapPackTarget current = CURRENT.get();
        return current != null && current.clearTemporalTargets;
    }

    public static Object previousMatrix(boolean projection) {
        MapPackTarget current = CURRENT.get();
        if (current == null || current.previousMatrixAdapter == null) return null;
        Matrix4f matrix = projection ? current.previousProjection : current.previousView;
        // The adapter receives a copy, so nothing it does can change the stored matrix.
        return current.previousMatrixAdapter.apply(new Matrix4f(matrix));
    }

    public static void beforeImageBinding(int claimedUnit) {
        MapPackTarget current = CURRENT.get();
        if (current == null) return;
        // Bindings are created on the first claim, so close restores only if some unit was
        // claimed.
        if (current.images == null) current.images = new MapPackImageBindings();
        current.images.remember(claimedUnit);
    }

    public void sampleEye(MapCamera map, ClientLevel level, ChunkTileSource terrain) {
        eye = MapPackEye.at(map, level, terrain);
    }

    public static MapPackEye eye() {
        MapPackTarget current = CURRENT.get();
        return current == null ? null : current.eye;
    }

    public void pipeline(Object pipeline) {
        this.pipeline = pipeline;
    }

    public void beginLegacyShaderCompilation() {
        // The counter makes each compilation name unique, e.g. the third gives "_xaeroearth_3";
        // legacyShaderName appends it until endLegacyShaderCompilation clears it.
        shaderSuffix = "_xaeroearth_" + SHADER_GENERATIONS.incrementAndGet();
    }

    public static String legacyShaderName(String shaderPackName) {
        MapPackTarget current = CURRENT.get();
        return current == null || current.shaderSuffix == null
                ? shaderPackName
                : shaderPackName + current.shaderSuffix;
    }

    public void endLegacyShaderCompilation() {
        shaderSuffix = null;
    }

    public void shadows(ShadowPass pass) {
        shadows = pass;
    }

    public void renderDistance(int radius) {
        renderDistance = radius;
    }

    public void shadowDistance(int radius) {
        shadowDistance = radius;
    }

    public static int renderDistance() {
        MapPackTarget current = CURRENT.get();
        return current == null ? 0 : current.renderDistance;
    }

    public static int shadowDistance() {
        MapPackTarget current = CURRENT.get();
        // Unlike renderDistance, which falls back to 0, this requires an active pass.
        if (current == null) throw new IllegalStateException("No active map shader pass");
        return current.shadowDistance;
    }

    public void terrain(boolean translucent, boolean shadow, boolean terrainTemplate) {
        // Until endTerrain, terrainLayer reports a layer from these flags.
        nativeTerrain = true;
        transparent = translucent;
        shadowTerrain = shadow;
        solidTerrain = terrainTemplate;
    }

    public void endTerrain() {
        nativeTerrain = false;
    }

    public static int terrainLayer() {
        MapPackTarget current = CURRENT.get();
        if (current == null || !current.nativeTerrain) return -1;
        // Layer codes: -1 outside native terrain, 4 for the solid template outside shadows,
        // otherwise 2 for shadow plus 1 for translucent, e.g. translucent shadow terrain gives 3.
        if (current.solidTerrain && !current.shadowTerrain) return 4;
        return (current.shadowTerrain ? 2 : 0) + (current.transparent ? 1 : 0);
    }

    public static Object pipeline() {
        MapPackTarget current = CURRENT.get();
        return current == null ? null : current.pipeline;
    }

    public static ShadowPass shadows() {
        MapPackTarget current = CURRENT.get();
        return current == null ? null : current.shadows;
    }

    public static void shadowMatrices(Matrix4f view, Matrix4f projection) {
        MapPackTarget current = CURRENT.get();
        if (current == null) throw new IllegalStateException("No active map shader pass");
        // Copied so later changes to the caller's matrices do not leak into the pass.
        current.shadowView = new Matrix4f(view);
        current.shadowProjection = new Matrix4f(projection);
    }

    public static Matrix4f shadowView() {
        MapPackTarget current = CURRENT.get();
        return current == null || current.shadowView == null ? null : new Matrix4f(current.shadowView);
    }

    public static Matrix4f shadowProjection() {
        MapPackTarget current = CURRENT.get();
        return current == null || current.shadowProjection == null
                ? null
                : new Matrix4f(current.shadowProjection);
    }

    public static void captureRaster(MapPackDepthMapping.Reader depth, int program) {
        MapPackTarget current = CURRENT.get();
        // Only the first read is kept; once raster differs from FULL_SIZE, later calls return
        // early. A reader that yields FULL_SIZE leaves it open to another read.
        if (current == null || current.raster != MapPackDepthMapping.FULL_SIZE) return;
        current.raster = depth.read(program, current.target.width, current.target.height);
    }

    public MapPackDepthMapping raster() {
        return raster;
    }

    static MapPackDepthMapping activeRaster() {
        MapPackTarget current = CURRENT.get();
        return current == null ? MapPackDepthMapping.FULL_SIZE : current.raster;
    }

    public void materialTiles(boolean enabled) {
        materialTiles = enabled;
    }

    public static boolean buildsMaterialTiles() {
        MapPackTarget current = CURRENT.get();
        return current != null && current.materialTiles;
    }

    static void materialProfile(String fingerprint, IntPredicate blockWaving) {
        MapPackTarget current = CURRENT.get();
        // A repeated fingerprint is ignored; a new one is recorded even when blockWaving is null.
        if (current == null || !current.materialProfiles.add(fingerprint) || blockWaving == null) return;
        // Waving predicates from distinct profiles are OR-combined, so a block waves if any
        // profile says so.
        current.materialWaving = current.materialWaving == null
                ? blockWaving
                : current.materialWaving.or(blockWaving);
    }

    String materialProfile() {
        // Null when no profile was registered, else the sorted fingerprints joined with commas.
        return materialProfiles.isEmpty() ? null : String.join(",", materialProfiles);
    }

    IntPredicate materialWaving() {
        return materialWaving;
    }

    @Override
    public void close() {
        try {
            if (images != null) images.restore();
        } finally {
            CURRENT.remove();
        }
    }

    @FunctionalInterface
    public interface ShadowPass {
        void draw(Matrix4f view, Matrix4f projection, boolean opaqueTerrain);
    }
}
