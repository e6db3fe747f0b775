/*
 * Checks two terrain rules. The first is the distance field that ExploredBoundary grows outward
 * from unexplored pixels. The second is DetailedGeometry's round trip from baked faces to bytes
 * and back, where four-corner faces are stored compactly and are expanded into two triangles each
 * only when assembled.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.jupiter.api.Test;

class TerrainRulesTest {
    @Test
    void boundaryDistancesGrowByStepAndDiagonalAndSaturate() {
        // 4 x 2 pixels; only the first is unexplored.
        byte[] rgba = new byte[4 * 2 * 4];
        // Only the alpha byte is set, and it is set on pixels 1 to 7, so pixel 0 is the single
        // unexplored one.
        for (int pixel = 1; pixel < 8; pixel++) rgba[pixel * 4 + 3] = (byte) 255;
        // Straight steps cost 5 and a diagonal step costs 7. The top row is 0, 5, 10, 15. Below
        // it, pixel 4 is one step down (5), pixel 5 is one diagonal (7), and pixels 6 and 7 add
        // one straight step each (12, 17).
        assertArrayEquals(new byte[] {0, 5, 10, 15, 5, 7, 12, 17}, ExploredBoundary.distances(rgba, 4, 2, 5));
        // With a step of 100 the far corner's distance no longer fits in a byte, so it is held at
        // 255.
        byte[] far = ExploredBoundary.distances(rgba, 4, 2, 100);
        assertEquals(255, far[7] & 255);
    }

    @Test
    void facesEncodeAndDecodeAsQuadsThatExpandToTheirTwoTriangles() throws Exception {
        // Two faces of four corners, the first opaque; each corner's x is its index.
        ByteBuffer vertices = ByteBuffer.allocate(8 * 32).order(ByteOrder.LITTLE_ENDIAN);
        // Each corner takes 32 bytes. Its x is the corner index, and the float after x is 60 +
        // corner % 3, which gives the values 60 to 62 that the bounds below expect.
        for (int corner = 0; corner < 8; corner++) vertices.putFloat(corner * 32, corner).putFloat(corner * 32 + 4, 60 + corner % 3);
        KuiChunkMeshBaker.Mesh faces = new KuiChunkMeshBaker.Mesh(vertices, 8, new KuiNativeMesh.Range(4), 60, 62);
        try (DetailedGeometry geometry = DetailedGeometry.decode(DetailedGeometry.encode(faces));
             KuiNativeMesh triangles = geometry.assembleOnCpu()) {
            // compact() being true means the decoded data is still the four-corner form.
            assertTrue(geometry.compact());
            // The bounds span the corners: x runs from 0 to 7 and the second coordinate from 60 to
            // 62. Every z is 0 because those bytes were never written.
            assertEquals(new DetailedGeometry.Bounds(0, 60, 0, 7, 62, 0), geometry.bounds());
            assertEquals(12, triangles.vertexCount());
            assertEquals(6, triangles.opaque().count());
            float[] x = new float[12];
            for (int vertex = 0; vertex < 12; vertex++) x[vertex] = triangles.vertices().getFloat(vertex * 32);
            // Each quad a, b, c, d becomes a, b, c, c, d, a. Corners 0 to 3 give 0, 1, 2, 2, 3, 0,
            // and only the first quad's six vertices count as opaque.
            assertArrayEquals(new float[] {0, 1, 2, 2, 3, 0, 4, 5, 6, 6, 7, 4}, x);
        }
        // Data in kltytonui's own form stays triangles.
        ByteBuffer empty = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).putInt(1296651585).putInt(1).putInt(24, 32);
        // This buffer is only 32 bytes, with header values and a field at offset 24, and it
        // decodes without being taken as quads.
        assertFalse(DetailedGeometry.decode(empty.array()).compact());
    }
}
