/*
 * Reference-counted pair of lazily created objects, one for minimap cameras and one for
 * full-screen maps. Each retain() must be matched by release(); the last release hands every
 * created object to the release callback and clears both, so a later forMap() creates fresh ones.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.util.function.Consumer;
import java.util.function.Supplier;

public final class MapShaderPasses<T> {
	private final Supplier<T> create;
	private final Consumer<T> release;
	private T fullscreen;
	private T hud;
	private int owners;

	public MapShaderPasses(Supplier<T> create, Consumer<T> release) {
		this.create = create;
		this.release = release;
	}

	public void retain() {
		this.owners++;
	}

	public T forMap(MapCamera camera) {
		if (camera.minimap()) {
			if (this.hud == null) {
				this.hud = this.create.get();
			}
			return this.hud;
		}
		if (this.fullscreen == null) {
			this.fullscreen = this.create.get();
		}
		return this.fullscreen;
	}

	public void release() {
		if (--owners != 0) {
			return;
		}
		if (fullscreen != null) {
			release.accept(fullscreen);
		}
		if (hud != null) {
			release.accept(hud);
		}
		hud = null;
		fullscreen = null;
	}
}
