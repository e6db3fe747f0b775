package io.github.lanlara.xaeroearth.client.chunkmap.geometry;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

/** A geometry upload to the GPU, advanced a slice at a time until it yields its mesh. */
public interface GeometryUpload extends AutoCloseable {
    /** Bytes moved by one advance, and the mesh once the upload is complete. */
    record Progress(int bytes, KuiNativeTerrainRenderer.GpuMesh mesh) {
    }

    /**
     * byteLimit bounds the bytes moved by this call. Progress carries the mesh only once the
     * upload is complete.
     */
    Progress advance(int byteLimit);

    @Override
    void close();
}
