/*
 * Decides each frame whether temporal shader data from the previous map frame may be reused.
 * begin() compares the new camera with the one saved by the last finish() and gives the scope
 * either the previous projection or, when resetting, the current one with the clear flag set.
 * finish() must run after every frame to save camera, projection and time, and reset() makes the
 * next begin() clear.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.util.function.Function;

import org.joml.Matrix4f;

final class MapPackTemporalState {
	/**
	 * Half a second; a longer gap between finish() and the next begin() counts as a fresh start.
	 */
	private static final long IDLE_GAP_NS = 500_000_000L;
	private MapCamera previousCamera;
	private MapPackProjection previousProjection;
	private long lastFrame;

	void begin(
		MapPackTarget scope,
		MapCamera camera,
		MapPackProjection projection,
		Function<Matrix4f, ?> adapter
	) {
		// The null check comes first, so previousCamera is not dereferenced before any frame has
		// finished.
		boolean clear = this.previousProjection == null
			|| System.nanoTime() - this.lastFrame > IDLE_GAP_NS
			|| !camera.mode().equals(this.previousCamera.mode())
			|| this.viewChanged(camera)
			|| this.beyondPreviousView(camera);
		scope.previousMatrices(
			clear ? projection : this.previousProjection,
			adapter,
			clear
		);
	}

	private boolean viewChanged(MapCamera camera) {
		// Zoom counts as changed past a 4% move, e.g. 10 to 10.5 pixels per block clears but 10 to
		// 10.3 does not; angles use an absolute 0.001 tolerance.
		return Math.abs(camera.pixelsPerBlock() - this.previousCamera.pixelsPerBlock())
			> this.previousCamera.pixelsPerBlock() * 0.04
			|| Math.abs(camera.yaw() - this.previousCamera.yaw()) > 0.001
			|| Math.abs(camera.angle() - this.previousCamera.angle()) > 0.001
			|| Math.abs(camera.roll() - this.previousCamera.roll()) > 0.001;
	}

	private boolean beyondPreviousView(MapCamera camera) {
		double x = camera.x() - this.previousCamera.x();
		double y = camera.y() - this.previousCamera.y();
		double z = camera.z() - this.previousCamera.z();
		// Squared distance is compared with (span/2)²: a 400×300 view at 2 pixels per block spans
		// 150 blocks, so moving more than 75 blocks clears.
		double span = Math.min(camera.viewWidth(), camera.viewHeight())
			/ Math.max(camera.pixelsPerBlock(), this.previousCamera.pixelsPerBlock());
		return x * x + y * y + z * z > span * span * 0.25;
	}

	void finish(MapCamera camera, MapPackProjection projection) {
		this.previousCamera = camera;
		this.previousProjection = projection;
		this.lastFrame = System.nanoTime();
	}

	void reset() {
		this.previousCamera = null;
		this.previousProjection = null;
		this.lastFrame = 0L;
	}
}
