/*
 * Uploads one terrain geometry's vertex bytes to a GPU buffer in bounded steps, then turns the
 * finished buffer into a renderer mesh. `prepare` wraps the geometry in a `Transfer`. Each
 * `advance` call writes the next slice, rounded down to whole 32-byte vertices, and creates the
 * full-size buffer on the first step that writes anything. Once the cursor reaches the end of the
 * data, the buffer is handed to the mesh factory and the transfer stops owning it. After that,
 * `close` only releases a buffer that is still being filled.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.geometry;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.mixin.terrain.NativeTerrainMeshFactory;

import java.nio.ByteBuffer;

public final class NativeTerrainBake {
    private NativeTerrainBake() {
    }

    public static GeometryUpload prepare(DetailedGeometry geometry) {
        return new Transfer(geometry);
    }

    private static final class Transfer implements GeometryUpload {
        private final DetailedGeometry geometry;
        private final ByteBuffer source;
        private GpuBuffer buffer;
        private int cursor;

        Transfer(DetailedGeometry geometry) {
            this.geometry = geometry;
            // Compact geometry supplies its quad bytes; otherwise the vertices of the older mesh
            // form are uploaded.
            this.source = geometry.compact() ? geometry.quads() : geometry.oldMesh().vertices();
        }

        @Override
        public Progress advance(int byteLimit) {
            // Both slices below are taken relative to the source's current position, so `dataSize`
            // is the byte count from there to the limit.
            int dataSize = this.source.remaining();
            // For example, with a limit of 100 at cursor 0 this gives 100, trimmed to 96. With a
            // limit of 100, 256 bytes and cursor 192 it gives 64. A limit below 32 writes nothing
            // in that step.
            int bytes = Math.min(byteLimit, dataSize - this.cursor);
            // Only whole 32-byte vertices are uploaded per step
            bytes -= bytes % 32;
            if (bytes != 0) {
                GpuDevice device = RenderSystem.getDevice();
                // The buffer is sized for all of `dataSize` once, so later steps only fill slices
                // of it.
                if (this.buffer == null) {
                    this.buffer = device.createBuffer(
                            () -> "Earth terrain faces",
                            40,
                            dataSize
                    );
                }
                device.createCommandEncoder().writeToBuffer(
                        this.buffer.slice(this.cursor, bytes),
                        this.source.slice(this.cursor, bytes)
                );
                this.cursor += bytes;
            }
            // A partial upload reports the bytes written with no mesh; callers keep calling until
            // a mesh appears.
            if (this.cursor < dataSize) return new Progress(bytes, null);
            // The opaque triangle size is passed twice, and the remaining triangle vertices after
            // it are given as the second range.
            int opaque = this.geometry.opaqueTrianglesSize();
            KuiNativeTerrainRenderer.GpuMesh mesh = NativeTerrainMeshFactory.earth$mesh(
                    this.buffer,
                    opaque,
                    opaque,
                    this.geometry.triangleVertices() - opaque,
                    dataSize,
                    this.geometry.minY(),
                    this.geometry.maxY()
            );
            // For compact geometry the mesh is switched to indexed drawing.
            if (this.geometry.compact()) ((IndexedDetailedMesh) (Object) mesh).earth$enableIndices();
            // The mesh now owns the buffer, so clearing the field stops `close` from destroying a
            // buffer in use.
            this.buffer = null;
            return new Progress(bytes, mesh);
        }

        @Override
        public void close() {
            // Only an unfinished upload still holds a buffer here; closing again does nothing.
            if (this.buffer != null) {
                this.buffer.close();
                this.buffer = null;
            }
        }
    }
}
