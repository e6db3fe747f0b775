/*
 * Renders the active Iris/Oculus shader pack's terrain for the Earth map into a private texture
 * target, then composites that image over the destination. render checks the preference, the level
 * and the pack selection, (re)creates or resizes the target, and passes control to renderScene.
 * renderScene builds the pack pipeline lazily, registers shadow passes and draws solid, cutout and
 * translucent terrain. The pipeline, target, storage bindings, temporal history and raster mapping
 * persist across frames until the selection, level or map scope changes, or a failure triggers
 * release. A selection that failed is remembered in rejected and skipped on later frames.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileIndex;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.render.shaderpack.IrisPackAccess.Selection;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/** Renders supported shader-pack map terrain into its own target, then composites it over ordinary Earth layers. */
public final class GlMapShaderPackRenderer implements AutoCloseable {
	/**
	 * How much of the terrain the pack produced. NONE means the caller should draw everything
	 * itself.
	 */
	public enum Layers {
		NONE,
		OPAQUE,
		ALL
	}

	/**
	 * remaining holds the draws the pack pass did not take, which the caller still has to render.
	 */
	public record Result(Layers layers, List<KuiNativeTerrainRenderer.Draw> remaining) {
		private static final Result NONE = new Result(Layers.NONE, List.of());
	}

	private final MapPackGeometry geometry = new MapPackGeometry();
	private final GlMapPackComposite composite = new GlMapPackComposite();
	private TextureTarget target;
	private MapPackDepthMapping raster = MapPackDepthMapping.FULL_SIZE;
	private final MapPackTemporalState temporal = new MapPackTemporalState();
	private Object pipeline;
	private String materialProfile;
	private MapPackStorageBindings storage;
	private ClientLevel level;
	private MapScope mapScope;
	private Selection selection;
	/**
	 * Selection whose last attempt threw. It stays set across release, and is cleared only when
	 * the preference or level turns off or no pack is selected.
	 */
	private Selection rejected;
	/**
	 * Static, so one warning is logged across all instances until a successful check resets it.
	 */
	private static boolean selectionFailureReported;

	public static boolean available() {
		return IrisPackAccess.get() != null;
	}

	/**
	 * A failed check answers true, so callers treat the pack as possibly active rather than
	 * silently dropping it. Virtual machine errors and ThreadDeath are rethrown, not swallowed.
	 */
	public static boolean packSelected() {
		var iris = IrisPackAccess.get();
		if (iris == null) return false;
		try {
			var selected = iris.selection() != null;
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
	 * Unchecked throwables pass through unchanged, and checked ones are wrapped in
	 * IllegalStateException. This method does not check for a missing IrisPackAccess.
	 */
	public static Matrix4f shadowMatrix(float radius, float near, float far, Float fov) {
		try {
			return IrisPackAccess.get().shadowMatrix(radius, near, far, fov);
		} catch (RuntimeException | Error failure) {
			throw failure;
		} catch (Throwable failure) {
			throw new IllegalStateException("Iris shadow projection is unavailable", failure);
		}
	}

	public Result render(
			RenderTarget destination,
			KuiMapDepthTarget depth,
			MapCamera camera,
			List<KuiNativeTerrainRenderer.Draw> draws,
			List<KuiNativeTerrainRenderer.Draw> casters,
			Set<KuiNativeTerrainRenderer.Draw> solids,
			Set<KuiNativeTerrainRenderer.Draw> contained,
			List<KuiNativeTerrainRenderer.Draw> projectionDraws,
			List<ProjectedTileIndex.Mesh> projectionMeshes,
			ChunkTileSource source,
			MapScope currentScope,
			MapPackLodTransition<Integer> transition
	) {
		var minecraft = Minecraft.m_91087_();
		// Turning the preference off, or having no level, frees the GL resources and forgets any
		// rejected selection, so re-enabling retries the pack.
		if (!EarthPreferences.SHADER_PACK.get() || minecraft.f_91073_ == null) {
			if (this.target != null) release();
			this.rejected = null;
			return Result.NONE;
		}
		var iris = IrisPackAccess.get();
		if (iris == null) return Result.NONE;
		try {
			var desired = iris.selection();
			if (desired == null) {
				if (this.target != null) release();
				this.rejected = null;
				return Result.NONE;
			}
			if (draws.isEmpty()) return Result.NONE;
			// A pack that failed is not retried every frame. It is retried only after the
			// selection changes or the rejection is cleared.
			if (desired.equals(this.rejected)) return Result.NONE;

			var region = MapPackRegion.of(camera, destination.f_83915_, destination.f_83916_);
			var packView = region.camera();
			Result rendered;
			try (var graphics = new KuiMapRenderState(null);
					var gl = new PackGlState()) {
				var resized = false;
				// A scope change counts only when both the stored and the current scope are
				// non-null. A frame with a null scope never forces a rebuild.
				var scopeChanged = this.mapScope != null
						&& currentScope != null
						&& !currentScope.equals(this.mapScope);
				// A rebuild runs when the selection differs, no target exists, the level object is
				// a different instance, or the scope changed. releaseTarget also destroys the
				// pipeline, so renderScene compiles it again.
				if (!desired.equals(this.selection)
						|| this.target == null
						|| this.level != minecraft.f_91073_
						|| scopeChanged) {
					releaseTarget();
					this.selection = desired;
					this.level = minecraft.f_91073_;
					this.target = new TextureTarget(region.width(), region.height(), true, Minecraft.f_91002_);
					this.storage = iris.storage(desired);
				} else if (this.target.f_83915_ != region.width()
						|| this.target.f_83916_ != region.height()) {
					// A pure size change keeps the pipeline but drops temporal history, because
					// history frames of the old size no longer line up. The resized flag makes
					// renderScene re-remember storage.
					this.target.m_83941_(region.width(), region.height(), Minecraft.f_91002_);
					this.temporal.reset();
					resized = true;
				}
				// A null scope leaves the previous one in place, matching the scopeChanged rule
				// above.
				if (currentScope != null) this.mapScope = currentScope;

				try (var buffers = this.storage == null ? null : this.storage.enter()) {
					rendered = renderScene(
							iris,
							desired,
							packView,
							draws,
							casters,
							solids,
							contained,
							projectionDraws,
							projectionMeshes,
							minecraft,
							resized,
							source);
				}
			}
			// The composite runs only when the scene produced layers, and it uses the raster
			// mapping that renderScene stored for this frame.
			if (rendered.layers() != Layers.NONE) {
				this.composite.render(
						this.target,
						destination,
						depth,
						this.raster,
						region,
						transition);
			}
			return rendered;
		} catch (Throwable error) {
			if (error instanceof VirtualMachineError critical) throw critical;
			if (error instanceof ThreadDeath threadDeath) throw threadDeath;
			// Every failure other than virtual machine errors and ThreadDeath rejects the current
			// selection and tears everything down. The next frame then returns NONE until the
			// selection changes.
			this.rejected = this.selection;
			LogUtils.getLogger().warn("Earth could not draw the current Iris/Oculus pack", error);
			release();
			return Result.NONE;
		}
	}

	private Result renderScene(
			IrisPackAccess iris,
			Selection desired,
			MapCamera camera,
			List<KuiNativeTerrainRenderer.Draw> draws,
			List<KuiNativeTerrainRenderer.Draw> casters,
			Set<KuiNativeTerrainRenderer.Draw> solids,
			Set<KuiNativeTerrainRenderer.Draw> contained,
			List<KuiNativeTerrainRenderer.Draw> projectionDraws,
			List<ProjectedTileIndex.Mesh> projectionMeshes,
			Minecraft minecraft,
			boolean resized,
			ChunkTileSource source
	) throws Throwable {
		var mapView = camera.viewMatrix();
		var packCamera = MapPackProjection.of(camera, mapView, camera.projectionMatrix());
		var origin = new Vector3d(camera.x(), camera.y(), camera.z());
		try (var scope = new MapPackTarget(this.target, origin)) {
			this.temporal.begin(scope, camera, packCamera, iris::historyMatrix);
			scope.sampleEye(camera, minecraft.f_91073_, source);
			scope.renderDistance(MapPackProjection.renderDistance(camera, source));
			scope.shadowDistance(iris.shadowDistance());
			// The Iris camera state is saved before setCamera overrides it, and the finally block
			// restores it even when drawing throws.
			var prior = iris.cameraState();
			try {
				RenderSystem.m_69482_();
				RenderSystem.m_69458_(true);
				// The target is cleared to fully transparent black, with its depth buffer, so
				// areas the pack leaves undrawn show the ordinary layers after compositing.
				this.target.m_83931_(0f, 0f, 0f, 0f);
				this.target.m_83954_(Minecraft.f_91002_);
				iris.setCamera(packCamera.view(), packCamera.projection());
				// First the pipeline is compiled with material tile capture. If that throws after
				// a material profile was set, it retries once without tiles, and materialProfile
				// stays null. If no profile was set, the failure propagates.
				if (this.pipeline == null) {
					scope.materialTiles(MapPackMaterialTileTextures.available());
					scope.beginLegacyShaderCompilation();
					try {
						this.pipeline = iris.create(desired);
						this.materialProfile = scope.materialProfile();
					} catch (RuntimeException materialFailure) {
						if (scope.materialProfile() == null) throw materialFailure;
						scope.materialTiles(false);
						LogUtils.getLogger().warn(
								"Cannot compile Iris/Oculus material capture for this shader pack",
								materialFailure);
						scope.beginLegacyShaderCompilation();
						this.pipeline = iris.create(desired);
					} finally {
						scope.endLegacyShaderCompilation();
					}
					if (this.storage != null) this.storage.remember();
					this.geometry.uploadMaterials(
							iris,
							this.materialProfile == null ? null : scope.materialWaving());
				}
				this.geometry.beginFrame();
				scope.pipeline(this.pipeline);
				// The boolean arguments are transparent, shadow and solid, as drawShadow passes
				// them. Solid and cutout are required, while water and shadow are not checked
				// here.
				var solid = iris.shader(this.pipeline, false, false, true);
				var cutout = iris.shader(this.pipeline, false, false, false);
				var water = iris.shader(this.pipeline, true, false, false);
				var shadow = iris.shader(this.pipeline, false, true, false);
				if (solid == null || cutout == null) {
					throw new IllegalStateException("Shader pack did not provide a terrain program");
				}
				// Partial masking is used only if every one of the four shaders supports it, so
				// all passes treat the draws the same way.
				var partial = this.geometry.supportsMask(solid)
						&& this.geometry.supportsMask(cutout)
						&& this.geometry.supportsMask(water)
						&& this.geometry.supportsMask(shadow);
				var batch = MapPackDraws.select(draws, solids, contained, partial);
				// If no terrain is selected, NONE is returned before any pipeline phase begins.
				// The caller then draws everything.
				if (batch.terrain().isEmpty()) return Result.NONE;
				var casterBatch = batch.withShadowCasters(casters, solids, contained, partial);
				var solidDraws = batch.solid();
				var cutoutDraws = batch.cutout();
				// The transparent shadow pass draws all caster terrain. The opaque pass draws
				// solid casters, then cutout casters.
				scope.shadows((view, shadowProjection, transparent) -> {
					if (transparent) {
						drawShadow(
								iris,
								mapView,
								view,
								shadowProjection,
								casterBatch.terrain(),
								true,
								false,
								partial);
					} else {
						drawShadow(
								iris,
								mapView,
								view,
								shadowProjection,
								casterBatch.solid(),
								false,
								true,
								partial);
						drawShadow(
								iris,
								mapView,
								view,
								shadowProjection,
								casterBatch.cutout(),
								false,
								false,
								partial);
					}
				});
				iris.begin(this.pipeline);
				if (this.storage != null && resized) this.storage.remember();
				iris.prepare(this.pipeline, minecraft.f_91063_.m_109153_());
				if (!solidDraws.isEmpty()) {
					iris.phase(this.pipeline, false, true);
					this.geometry.materialScope(source, this.mapScope, this.materialProfile);
					// No material scene is built in street mode or when there are no projection
					// meshes. The solid draw then receives null.
					var material = camera.mode().equals("street") || projectionMeshes.isEmpty()
							? null
							: new MapPackGeometry.MaterialScene(
									camera,
									this.target.f_83915_,
									this.target.f_83916_,
									packCamera.viewScale(),
									projectionDraws,
									projectionMeshes,
									scope);
					this.geometry.draw(
							solid,
							mapView,
							packCamera.view(),
							packCamera.projection(),
							solidDraws,
							false,
							false,
							partial,
							material);
				}
				if (!cutoutDraws.isEmpty()) {
					iris.phase(this.pipeline, false, false);
					this.geometry.draw(
							cutout,
							mapView,
							packCamera.view(),
							packCamera.projection(),
							cutoutDraws,
							false,
							false,
							partial);
				}
				iris.translucent(this.pipeline);
				iris.phase(this.pipeline, true, false);
				this.geometry.draw(
						water,
						mapView,
						packCamera.view(),
						packCamera.projection(),
						batch.terrain(),
						true,
						false,
						partial);
				iris.finish(this.pipeline);
				this.raster = scope.raster();
				this.temporal.finish(camera, packCamera);
				// When the pack has a translucent terrain shader, it reports ALL layers; otherwise
				// it reports OPAQUE, so the caller still draws translucent terrain.
				return new Result(
						water != null ? Layers.ALL : Layers.OPAQUE,
						batch.remaining());
			} finally {
				iris.restore(prior);
			}
		}
	}

	private void drawShadow(
			IrisPackAccess iris,
			Matrix4f camera,
			Matrix4f view,
			Matrix4f projection,
			List<KuiNativeTerrainRenderer.Draw> draws,
			boolean transparent,
			boolean solid,
			boolean partial
	) {
		// An empty list skips the pass entirely, so the phase is never switched. Otherwise the
		// previous phase is restored after drawing, even on failure.
		if (draws.isEmpty()) return;
		try {
			var previous = iris.currentPhase(this.pipeline);
			try {
				iris.phase(this.pipeline, transparent, solid);
				this.geometry.draw(
						iris.shader(this.pipeline, transparent, true, solid),
						camera,
						view,
						projection,
						draws,
						transparent,
						true,
						partial);
			} finally {
				iris.restorePhase(this.pipeline, previous);
			}
		} catch (RuntimeException | Error failure) {
			throw failure;
		} catch (Throwable failure) {
			throw new IllegalStateException("Cannot draw shader pack map shadows", failure);
		}
	}

	/**
	 * Wraps the teardown in the same render-state and pack GL scopes used while rendering, so
	 * destroying the pipeline does not leave changed GL state behind.
	 */
	private void release() {
		try (var graphics = new KuiMapRenderState(null);
				var gl = new PackGlState()) {
			releaseTarget();
		}
	}

	private void releaseTarget() {
		// Temporal history is reset even when there is no target.
		this.temporal.reset();
		if (this.target == null) return;
		try {
			try (var scope = new MapPackTarget(this.target, new Vector3d());
					var buffers = this.storage == null ? null : this.storage.preserve()) {
				// The pipeline is destroyed while the target scope is active and the storage
				// bindings are preserved. A null storage skips preservation.
				if (this.pipeline != null) IrisPackAccess.get().destroy(this.pipeline);
			}
		} catch (Throwable failure) {
			// Errors propagate, and other failures are only logged. The finally block always
			// clears the cached state and destroys the target, so the next render starts from
			// scratch.
			if (failure instanceof Error error) throw error;
			LogUtils.getLogger().warn("Cannot release Earth shader pack pipeline", failure);
		} finally {
			this.pipeline = null;
			this.materialProfile = null;
			this.storage = null;
			this.selection = null;
			this.level = null;
			this.mapScope = null;
			this.geometry.resetPrograms();
			this.target.m_83930_();
			this.target = null;
		}
	}

	@Override
	public void close() {
		if (this.target != null) release();
		this.geometry.close();
		this.composite.close();
	}

}
