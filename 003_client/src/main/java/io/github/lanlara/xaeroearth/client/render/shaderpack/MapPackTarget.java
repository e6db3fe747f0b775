/*
 * Holds the thread-local state of one map render pass through a shader pack, reachable from static
 * accessors while the pass is open. The constructor installs the instance and rejects nesting;
 * close() restores remembered image bindings and clears the slot, so it belongs in
 * try-with-resources on the rendering thread. The owning code sets values through instance
 * methods, while code deeper in rendering reads them through static methods that fall back to
 * null, 0, -1, false or FULL_SIZE when no pass is open. Camera and matrices are copied on the way
 * in or out so callers cannot change stored values.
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
	 * One scope per thread; a second constructor call on the same thread before close() throws.
	 */
	private static final ThreadLocal<MapPackTarget> CURRENT = new ThreadLocal<>();
	/**
	 * Shared across threads and never reset, so each compilation window gets a suffix distinct
	 * from every earlier one.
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
	 * Starts as FULL_SIZE and is replaced by captureRaster.
	 */
	private MapPackDepthMapping raster = MapPackDepthMapping.FULL_SIZE;
	private boolean materialTiles;
	private IntPredicate materialWaving;
	/**
	 * Sorted, so materialProfile() joins fingerprints in the same order whatever order they
	 * arrived in.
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
		if (CURRENT.get() != null) {
			throw new IllegalStateException("Nested map shader pack pass");
		}
		this.target = target;
		this.camera = camera;
		CURRENT.set(this);
	}

	public static RenderTarget current() {
		MapPackTarget scope = CURRENT.get();
		return scope == null ? null : scope.target;
	}

	public static Vector3d camera() {
		MapPackTarget scope = CURRENT.get();
		// Returns a copy, so callers cannot move the camera stored for the pass.
		return scope == null ? null : new Vector3d(scope.camera);
	}

	void previousMatrices(
		MapPackProjection previous,
		Function<Matrix4f, ?> adapter,
		boolean clear
	) {
		this.previousView = previous.view();
		this.previousProjection = previous.projection();
		this.previousMatrixAdapter = adapter;
		this.clearTemporalTargets = clear;
	}

	public static boolean clearTemporalTargets() {
		MapPackTarget scope = CURRENT.get();
		return scope != null && scope.clearTemporalTargets;
	}

	public static Object previousMatrix(boolean projection) {
		MapPackTarget scope = CURRENT.get();
		if (scope == null || scope.previousMatrixAdapter == null) {
			return null;
		}
		Matrix4f previous = projection ? scope.previousProjection : scope.previousView;
		// Both matrices come from the projection passed to previousMatrices, and the stored one is
		// copied before the adapter sees it, so the adapter may mutate its argument.
		return scope.previousMatrixAdapter.apply(new Matrix4f(previous));
	}

	public static void beforeImageBinding(int unit) {
		MapPackTarget scope = CURRENT.get();
		if (scope == null) {
			return;
		}
		// Created lazily, so close() restores image bindings only if at least one unit was
		// recorded during the pass.
		if (scope.images == null) {
			scope.images = new MapPackImageBindings();
		}
		scope.images.remember(unit);
	}

	public void sampleEye(MapCamera map, ClientLevel level, ChunkTileSource source) {
		this.eye = MapPackEye.at(map, level, source);
	}

	public static MapPackEye eye() {
		MapPackTarget scope = CURRENT.get();
		return scope == null ? null : scope.eye;
	}

	public void pipeline(Object pipeline) {
		this.pipeline = pipeline;
	}

	public void beginLegacyShaderCompilation() {
		// Between begin and end, legacyShaderName appends this suffix; generation 3 turns
		// "terrain" into "terrain_xaeroearth_3", and outside that window names pass through
		// unchanged.
		this.shaderSuffix = "_xaeroearth_" + SHADER_GENERATIONS.incrementAndGet();
	}

	public static String legacyShaderName(String name) {
		MapPackTarget scope = CURRENT.get();
		return scope == null || scope.shaderSuffix == null ? name : name + scope.shaderSuffix;
	}

	public void endLegacyShaderCompilation() {
		this.shaderSuffix = null;
	}

	public void shadows(ShadowPass pass) {
		this.shadows = pass;
	}

	public void renderDistance(int blocks) {
		this.renderDistance = blocks;
	}

	public void shadowDistance(int distance) {
		this.shadowDistance = distance;
	}

	public static int shadowDistance() {
		// Unlike renderDistance(), which returns 0 without a pass, this throws, so it may only be
		// called while a scope is open.
		MapPackTarget scope = CURRENT.get();
		if (scope == null) {
			throw new IllegalStateException("No active map shader pass");
		}
		return scope.shadowDistance;
	}

	public static int renderDistance() {
		MapPackTarget scope = CURRENT.get();
		return scope == null ? 0 : scope.renderDistance;
	}

	public void terrain(boolean transparent, boolean shadow, boolean solid) {
		this.nativeTerrain = true;
		this.transparent = transparent;
		this.shadowTerrain = shadow;
		this.solidTerrain = solid;
	}

	public void endTerrain() {
		this.nativeTerrain = false;
	}

	// -1 outside native terrain, 4 for solid non-shadow terrain, otherwise shadow/transparent bit flags
	public static int terrainLayer() {
		// Worked cases: shadow and transparent give 2 + 1 = 3; solid with shadow also set falls
		// through to the bit flags, giving 2 or 3.
		MapPackTarget scope = CURRENT.get();
		return scope == null || !scope.nativeTerrain
			? -1
			: scope.solidTerrain && !scope.shadowTerrain
				? 4
				: (scope.shadowTerrain ? 2 : 0) + (scope.transparent ? 1 : 0);
	}

	public static Object pipeline() {
		MapPackTarget scope = CURRENT.get();
		return scope == null ? null : scope.pipeline;
	}

	public static ShadowPass shadows() {
		MapPackTarget scope = CURRENT.get();
		return scope == null ? null : scope.shadows;
	}

	public static void shadowMatrices(Matrix4f view, Matrix4f projection) {
		MapPackTarget scope = CURRENT.get();
		// Throws without an open pass; copies are stored so later changes to the caller's matrices
		// do not leak into the pass.
		if (scope == null) {
			throw new IllegalStateException("No active map shader pass");
		}
		scope.shadowView = new Matrix4f(view);
		scope.shadowProjection = new Matrix4f(projection);
	}

	public static Matrix4f shadowView() {
		MapPackTarget scope = CURRENT.get();
		return scope == null || scope.shadowView == null ? null : new Matrix4f(scope.shadowView);
	}

	public static Matrix4f shadowProjection() {
		MapPackTarget scope = CURRENT.get();
		return scope == null || scope.shadowProjection == null
			? null
			: new Matrix4f(scope.shadowProjection);
	}

	public static void captureRaster(MapPackDepthMapping.Reader reader, int program) {
		MapPackTarget scope = CURRENT.get();
		// Only calls while raster is still FULL_SIZE read the mapping, so the first differing
		// result sticks for the pass; if the reader returns FULL_SIZE, the next call reads again.
		if (scope == null || scope.raster != MapPackDepthMapping.FULL_SIZE) {
			return;
		}
		scope.raster = reader.read(program, scope.target.f_83915_, scope.target.f_83916_);
	}

	public MapPackDepthMapping raster() {
		return this.raster;
	}

	static MapPackDepthMapping activeRaster() {
		MapPackTarget scope = CURRENT.get();
		return scope == null ? MapPackDepthMapping.FULL_SIZE : scope.raster;
	}

	public void materialTiles(boolean enabled) {
		this.materialTiles = enabled;
	}

	public static boolean buildsMaterialTiles() {
		MapPackTarget scope = CURRENT.get();
		return scope != null && scope.materialTiles;
	}

	static void materialProfile(String fingerprint, IntPredicate waving) {
		MapPackTarget scope = CURRENT.get();
		// A fingerprint already seen is ignored together with its predicate; a new fingerprint
		// with a null predicate is still recorded for materialProfile().
		if (scope == null || !scope.materialProfiles.add(fingerprint) || waving == null) {
			return;
		}
		// Predicates are OR-combined, so a value counts as waving if any recorded profile accepts
		// it.
		scope.materialWaving = scope.materialWaving == null
			? waving
			: scope.materialWaving.or(waving);
	}

	String materialProfile() {
		// Null rather than an empty string when nothing was recorded; {"b", "a"} yields "a,b".
		return this.materialProfiles.isEmpty()
			? null
			: String.join(",", this.materialProfiles);
	}

	IntPredicate materialWaving() {
		return this.materialWaving;
	}

	@Override
	public void close() {
		// The finally block clears the thread-local even if restoring images throws, so the next
		// pass on this thread is not rejected as nested.
		try {
			if (this.images != null) {
				this.images.restore();
			}
		} finally {
			CURRENT.remove();
		}
	}

	@FunctionalInterface
	public interface ShadowPass {
		void draw(Matrix4f view, Matrix4f projection, boolean transparent);
	}
}
