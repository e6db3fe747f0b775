/*
 * Saves and restores shader-storage-buffer bindings around a pass, and can replay bindings
 * captured earlier. enter() first preserves the current buffer, start and size for each listed
 * index plus the generic binding, then, once remember() has run, rebinds the buffers it recorded.
 * remember() reads the indexed bindings after the pass has bound its own buffers, so the next
 * enter() reproduces them. close() puts the preserved bindings back.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL32;
import org.lwjgl.opengl.GL44;

final class MapPackStorageBindings implements AutoCloseable {
	private final int[] indices;
	private final int[] buffers;
	private final int[] previousBuffers;
	private final long[] previousStarts;
	private final long[] previousSizes;
	private int previousGeneric;
	private boolean initialized;

	/**
	 * The index array is kept by reference, and each per-index array is sized to match it, so slot
	 * i always refers to indices[i].
	 */
	MapPackStorageBindings(int[] indices) {
		this.indices = indices;
		this.buffers = new int[indices.length];
		this.previousBuffers = new int[indices.length];
		this.previousStarts = new long[indices.length];
		this.previousSizes = new long[indices.length];
	}

	MapPackStorageBindings preserve() {
		this.previousGeneric = GL11.glGetInteger(GL44.GL_SHADER_STORAGE_BUFFER_BINDING);
		for (int i = 0; i < this.indices.length; i++) {
			int index = this.indices[i];
			this.previousBuffers[i] = GL30.glGetIntegeri(GL44.GL_SHADER_STORAGE_BUFFER_BINDING, index);
			// Start and size are queried only for bound slots; for an unbound slot they keep older
			// values, which close() ignores because it checks the buffer first.
			if (this.previousBuffers[i] != 0) {
				this.previousStarts[i] = GL32.glGetInteger64i(GL44.GL_SHADER_STORAGE_BUFFER_START, index);
				this.previousSizes[i] = GL32.glGetInteger64i(GL44.GL_SHADER_STORAGE_BUFFER_SIZE, index);
			}
		}
		return this;
	}

	MapPackStorageBindings enter() {
		this.preserve();
		// Before the first remember() the buffers array holds zeros, so rebinding is skipped
		// instead of unbinding every index.
		if (this.initialized) {
			for (int i = 0; i < this.indices.length; i++) {
				GL30.glBindBufferBase(GL44.GL_SHADER_STORAGE_BUFFER, this.indices[i], this.buffers[i]);
			}
		}
		return this;
	}

	void remember() {
		for (int i = 0; i < this.indices.length; i++) {
			this.buffers[i] = GL30.glGetIntegeri(GL44.GL_SHADER_STORAGE_BUFFER_BINDING, this.indices[i]);
		}
		this.initialized = true;
	}

	@Override
	public void close() {
		for (int i = 0; i < this.indices.length; i++) {
			int index = this.indices[i];
			// A size of zero means the slot was bound whole, so the base binding is restored;
			// otherwise the exact range is rebound, e.g. buffer 7 at start 256 with size 1024.
			if (this.previousBuffers[i] == 0 || this.previousSizes[i] <= 0L) {
				GL30.glBindBufferBase(GL44.GL_SHADER_STORAGE_BUFFER, index, this.previousBuffers[i]);
			} else {
				GL30.glBindBufferRange(
					GL44.GL_SHADER_STORAGE_BUFFER,
					index,
					this.previousBuffers[i],
					this.previousStarts[i],
					this.previousSizes[i]
				);
			}
		}
		// The generic binding is restored last because glBindBufferBase and glBindBufferRange also
		// set the generic binding point, which would otherwise be left on the last indexed buffer.
		GL15.glBindBuffer(GL44.GL_SHADER_STORAGE_BUFFER, this.previousGeneric);
	}
}
