/*
 * Holds one chunk's terrain geometry in one of two forms: a compact body of 32-byte quad vertices
 * in native memory, or a triangle mesh decoded by KuiNativeMesh when the blob lacks the compact
 * magic value. encode writes the compact header and body. decode and decodeOwned read it back,
 * validate the header and lower leaf cutoffs on the way. Opaque vertices come first and any others
 * follow, so face scans stop at the opaque count, and partition splits that range into two new
 * geometries using a face bit set. close releases whichever native allocation or old mesh an
 * instance holds, and does so only once.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.geometry;

import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.AnimatedAtlas;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.lwjgl.system.MemoryUtil;

public final class DetailedGeometry implements AutoCloseable {

    /**
     * Magic first int that marks a compact quad blob; decode sends any other first int to
     * KuiNativeMesh.
     */
    private static final int QUADS = 1_363_432_005;
    /**
     * Magic first int written into headers that are passed to KuiNativeMesh.decode.
     */
    private static final int KUI = 1_296_651_585;
    /**
     * Header size in bytes: eight 4-byte fields, as written by header.
     */
    private static final int HEADER = 32;
    /**
     * Corner order that turns one quad into two triangles, 0,1,2 and then 2,3,0.
     */
    private static final int[] INDICES = {0, 1, 2, 2, 3, 0};
    /**
     * Bytes per vertex: position floats at 0, 4 and 8, texture floats at 16 and 20, a packed short
     * at 26 and a material byte at 31.
     */
    public static final int STRIDE = 32;
    /**
     * Byte offset within a vertex of the short whose bits 4 to 11 hold the alpha cutoff.
     */
    private static final int SKY_AND_CUTOUT = 26;
    /**
     * Offset of each corner's byte of the quad's 32-bit material value; corner 0 gives the low
     * byte.
     */
    private static final int MATERIAL_BYTE = 31;
    /**
     * Used as the byte step from one quad to the next: four vertices of 32 bytes.
     */
    private static final int MIPPED_CUTOUT = 128;
    /**
     * Highest cutoff that preserveLeafCoverage leaves on leaf quads.
     */
    private static final int LEAF_CUTOUT = 26;

    /**
     * Triangle mesh for the non-compact form; it is null whenever quads is set.
     */
    private final KuiNativeMesh old;
    private final ByteBuffer quads;
    /**
     * Native memory that close frees in the compact form; it is either quads itself or the whole
     * owned blob, header included.
     */
    private final ByteBuffer allocation;
    private final int vertices;
    /**
     * Number of leading vertices that belong to opaque faces; all other vertices follow them.
     */
    private final int opaque;
    private final float minY;
    private final float maxY;
    /**
     * Computed lazily by bounds. It is volatile so a box built on one thread is seen by others,
     * and a race only recomputes the same value.
     */
    private volatile Bounds bounds;
    /**
     * Guarded by the synchronized close so that memory is released once.
     */
    private boolean closed;

    /**
     * Used when the decoded body buffer is also the allocation it owns.
     */
    private DetailedGeometry(
            KuiNativeMesh old,
            ByteBuffer quads,
            int vertices,
            int opaque,
            float minY,
            float maxY) {
        this(old, quads, quads, vertices, opaque, minY, maxY);
    }

    private DetailedGeometry(
            KuiNativeMesh old,
            ByteBuffer quads,
            ByteBuffer allocation,
            int vertices,
            int opaque,
            float minY,
            float maxY) {
        this.old = old;
        this.quads = quads;
        this.vertices = vertices;
        this.opaque = opaque;
        this.allocation = allocation;
        this.minY = minY;
        this.maxY = maxY;
    }

    /**
     * Prefixes the baker's vertex bytes with a compact header; decode rejects the result unless
     * the body is exactly vertexCount * 32 bytes.
     */
    public static byte[] encode(KuiChunkMeshBaker.Mesh faces) {
        ByteBuffer input = faces.vertices();
        ByteBuffer out = ByteBuffer.allocate(HEADER + input.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        header(out, QUADS, faces.vertexCount(), faces.opaque().count(), faces.minY(), faces.maxY());
        return out.put(input).array();
    }

    public static DetailedGeometry decode(byte[] data) throws IOException {
        return decode(ByteBuffer.wrap(data));
    }

    public static DetailedGeometry decode(ByteBuffer data) throws IOException {
        // Slicing leaves the caller's position unchanged and puts the magic value at offset 0.
        ByteBuffer input = data.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (input.remaining() < HEADER) {
            throw new IOException("Truncated Earth terrain geometry");
        }
        if (input.getInt() != QUADS) {
            // Rewinds so that KuiNativeMesh.decode receives the whole blob, starting at its first
            // int.
            input.position(0);
            byte[] encoded = new byte[input.remaining()];
            input.get(encoded);
            KuiNativeMesh old = KuiNativeMesh.decode(encoded);
            return new DetailedGeometry(old, null, old.vertexCount(), old.opaque().count(), old.minY(), old.maxY());
        }
        Header header = readCompactHeader(input);
        // Copies the body into native memory owned by the result. At least one byte is allocated,
        // so an empty body still gets a buffer that close can free.
        ByteBuffer quads = MemoryUtil.memAlloc(Math.max(1, input.remaining())).order(ByteOrder.nativeOrder());
        try {
            quads.put(input).flip();
            preserveLeafCoverage(quads, header.opaque());
            return new DetailedGeometry(null, quads, header.vertices(), header.opaque(), header.minY(), header.maxY());
        } catch (RuntimeException | Error failure) {
            MemoryUtil.memFree(quads);
            throw failure;
        }
    }

    /**
     * Takes ownership of data, a direct buffer at position zero. The compact result keeps it and
     * frees it on close; the other path copies it through decode and frees it at once.
     */
    public static DetailedGeometry decodeOwned(ByteBuffer data) throws IOException {
        if (!data.isDirect() || data.position() != 0) {
            throw new IllegalArgumentException(
                    "Owned geometry requires a position-zero native allocation");
        }
        ByteBuffer input = data.slice().order(ByteOrder.LITTLE_ENDIAN);
        if (input.remaining() < HEADER) {
            throw new IOException("Truncated Earth terrain geometry");
        }
        if (input.getInt() != QUADS) {
            DetailedGeometry decoded = decode(data);
            MemoryUtil.memFree(data);
            return decoded;
        }
        Header header = readCompactHeader(input);
        // Views the body in place, so preserveLeafCoverage edits the caller's memory and no copy
        // is made.
        ByteBuffer quads = input.slice().order(ByteOrder.nativeOrder());
        preserveLeafCoverage(quads, header.opaque());
        return new DetailedGeometry(
                null,
                quads,
                data,
                header.vertices(),
                header.opaque(),
                header.minY(),
                header.maxY());
    }

    private record Header(int vertices, int opaque, float minY, float maxY) {
    }

    /**
     * Reads the seven fields after the magic value: version 1, vertex and opaque counts, the Y
     * range, stride 32 and a zero field.
     */
    private static Header readCompactHeader(ByteBuffer input) throws IOException {
        if (input.getInt() != 1) {
            throw new IOException("Unsupported Earth face format");
        }
        int vertices = input.getInt();
        int opaque = input.getInt();
        float minY = input.getFloat();
        float maxY = input.getFloat();
        // Counts must be whole quads, opaque may not exceed the total, and the body must be
        // exactly vertices * 32 bytes. The size is computed in long so a large count cannot wrap;
        // for example, 8 vertices need 256 body bytes.
        if (input.getInt() != STRIDE || input.getInt() != 0
                || vertices < 0 || vertices % 4 != 0
                || opaque < 0 || opaque > vertices || opaque % 4 != 0
                || input.remaining() != vertices * (long) STRIDE
                || !Float.isFinite(minY) || !Float.isFinite(maxY)
                || minY > maxY) {
            throw new IOException("Invalid Earth face ranges");
        }
        return new Header(vertices, opaque, minY, maxY);
    }

    /**
     * Lowers the alpha cutoff of opaque leaf quads to {@code LEAF_CUTOUT} when it is higher,
     * keeping the other bits of each corner's packed sky/cutoff value.
     */
    private static void preserveLeafCoverage(ByteBuffer faces, int opaqueVertices) {
        // Steps one quad at a time over the opaque range and reads the cutoff from the first
        // corner only.
        for (int face = 0; face < opaqueVertices * STRIDE; face += MIPPED_CUTOUT) {
            int first = Short.toUnsignedInt(faces.getShort(face + SKY_AND_CUTOUT));
            int cutoff = (first >>> 4) & 0xFF;
            if (cutoff <= LEAF_CUTOUT) {
                continue;
            }
            // Rebuilds the quad's material from byte 31 of its four corners, with corner 0 lowest;
            // bytes 0x0A,0,0,0 give 10.
            int material = 0;
            for (int corner = 0; corner < 4; corner++) {
                int part = Byte.toUnsignedInt(faces.get(face + corner * STRIDE + MATERIAL_BYTE));
                material |= part << corner * 8;
            }
            // A zero value, or one with bit 0 set, is skipped. Otherwise the state id is value / 2
            // - 1, so 10 gives id 4.
            if (material == 0 || (material & 1) != 0) {
                continue;
            }
            BlockState state = Block.stateById((material >>> 1) - 1);
            // Leaves are recognised either by block class or by the leaves tag.
            if (!(state.getBlock() instanceof LeavesBlock) && !state.is(BlockTags.LEAVES)) {
                continue;
            }
            for (int corner = 0; corner < 4; corner++) {
                int offset = face + corner * STRIDE + SKY_AND_CUTOUT;
                int light = Short.toUnsignedInt(faces.getShort(offset));
                // Keeps bits 0-3 and 12-15 and writes 26 into bits 4-11 on every corner; 0x0FF5
                // (cutoff 255) becomes 0x01A5.
                faces.putShort(offset, (short) ((light & 0xF00F) | LEAF_CUTOUT << 4));
            }
        }
    }

    public boolean compact() {
        return quads != null;
    }

    /**
     * Compact body size, vertices times 32, computed in long.
     */
    public long bytes() {
        return vertices * (long) STRIDE;
    }

    public int triangleVertices() {
        // Compact quads expand to six triangle vertices per four, so 8 vertices give 12; the old
        // mesh already counts triangle vertices.
        return compact() ? vertices / 4 * 6 : vertices;
    }

    public int opaqueTrianglesSize() {
        return compact() ? opaque / 4 * 6 : opaque;
    }

    public float minY() {
        return minY;
    }

    public float maxY() {
        return maxY;
    }

    public ByteBuffer quads() {
        // Read-only view so callers cannot change the stored quads; native order is set again
        // because the view does not keep the buffer's order.
        return quads.asReadOnlyBuffer().order(ByteOrder.nativeOrder());
    }

    public KuiNativeMesh oldMesh() {
        return old;
    }

    public record Bounds(
            float minX, float minY, float minZ,
            float maxX, float maxY, float maxZ) {
    }

    public Bounds bounds() {
        Bounds found = bounds;
        if (found != null) return found;
        // Empty geometry gets a zero box, and that box is cached as well.
        if (vertices == 0) return bounds = new Bounds(0, 0, 0, 0, 0, 0);

        // Both forms are scanned the same way, reading x, y and z at offsets 0, 4 and 8 of each
        // 32-byte vertex.
        ByteBuffer data = compact() ? quads() : old.vertices();
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (int vertex = 0; vertex < vertices; vertex++) {
            int offset = vertex * STRIDE;
            float x = data.getFloat(offset);
            float y = data.getFloat(offset + 4);
            float z = data.getFloat(offset + 8);
            // Rejects NaN or infinite coordinates instead of letting them widen the box.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                throw new IllegalArgumentException("Non-finite Earth terrain vertex");
            }
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }
        return bounds = new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public BitSet animatedOpaqueFaces(AnimatedAtlas atlas) {
        return animatedOpaqueFaces(atlas, false);
    }

    public boolean hasAnimatedOpaqueFaces(AnimatedAtlas atlas) {
        // Stops at the first animated face, since only emptiness matters here.
        return !animatedOpaqueFaces(atlas, true).isEmpty();
    }

    public Bounds animatedOpaqueBounds(AnimatedAtlas atlas) {
        return animatedOpaqueBounds(animatedOpaqueFaces(atlas));
    }

    /**
     * Covers only the faces set in animated, which index faces of four corners when compact and
     * three otherwise; returns null when none are set.
     */
    public Bounds animatedOpaqueBounds(BitSet animated) {
        if (animated.isEmpty()) {
            return null;
        }
        int corners = compact() ? 4 : 3;
        ByteBuffer data = compact() ? quads() : old.vertices();
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (int face = animated.nextSetBit(0); face >= 0; face = animated.nextSetBit(face + 1)) {
            for (int corner = 0; corner < corners; corner++) {
                // Face 2 of a compact mesh starts at vertex 8, which is byte 256.
                int offset = (face * corners + corner) * STRIDE;
                float x = data.getFloat(offset);
                float y = data.getFloat(offset + 4);
                float z = data.getFloat(offset + 8);
                if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                    throw new IllegalArgumentException("Non-finite Earth terrain vertex");
                }
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
                maxZ = Math.max(maxZ, z);
            }
        }
        return new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Marks each opaque face whose texture rectangle (the min and max of u and v over its corners)
     * overlaps the atlas; face numbers count from the start of the opaque range.
     */
    private BitSet animatedOpaqueFaces(AnimatedAtlas atlas, boolean stopAfterFirst) {
        int corners = compact() ? 4 : 3;
        BitSet animated = new BitSet(opaque / corners);
        // An empty atlas can match nothing, so the scan is skipped.
        if (atlas.isEmpty()) {
            return animated;
        }
        ByteBuffer data = compact() ? quads() : old.vertices();
        for (int first = 0; first < opaque; first += corners) {
            float minU = Float.POSITIVE_INFINITY;
            float minV = Float.POSITIVE_INFINITY;
            float maxU = Float.NEGATIVE_INFINITY;
            float maxV = Float.NEGATIVE_INFINITY;
            for (int corner = 0; corner < corners; corner++) {
                int offset = (first + corner) * STRIDE;
                float u = data.getFloat(offset + 16);
                float v = data.getFloat(offset + 20);
                minU = Math.min(minU, u);
                minV = Math.min(minV, v);
                maxU = Math.max(maxU, u);
                maxV = Math.max(maxV, v);
            }
            if (atlas.overlaps(minU, minV, maxU, maxV)) {
                animated.set(first / corners);
                if (stopAfterFirst) {
                    return animated;
                }
            }
        }
        return animated;
    }

    /**
     * Pair returned by partition; either side is null when it would be empty.
     */
    public record Layers(DetailedGeometry stationary, DetailedGeometry live)
            implements AutoCloseable {

        @Override
        public void close() {
            if (stationary != null) stationary.close();
            if (live != null) live.close();
        }
    }

    public Layers partition(AnimatedAtlas atlas) throws IOException {
        return partition(animatedOpaqueFaces(atlas));
    }

    /**
     * Sends opaque faces whose first corner has a nonzero cutoff to the second layer, along with
     * all vertices after the opaque range; the rest stay in the first layer.
     */
    public Layers partitionSolid() throws IOException {
        int corners = compact() ? 4 : 3;
        BitSet cutouts = new BitSet(opaque / corners);
        ByteBuffer data = compact() ? quads() : old.vertices();
        for (int first = 0; first < opaque; first += corners) {
            int skyAndCutoff = Short.toUnsignedInt(data.getShort(first * STRIDE + SKY_AND_CUTOUT));
            if (((skyAndCutoff >>> 4) & 0xFF) != 0) {
                cutouts.set(first / corners);
            }
        }
        return partition(cutouts);
    }

    /** State ids referenced by the opaque quads, or null for a mesh that is not compact. */
    public BitSet solidMaterialStates() {
        if (!compact()) {
            return null;
        }
        BitSet result = new BitSet();
        ByteBuffer data = quads();
        int states = Block.BLOCK_STATE_REGISTRY.size();
        // Decodes each opaque quad's material as preserveLeafCoverage does; ids outside the
        // registry, such as -1 from a zero value, are skipped.
        for (int face = 0; face < opaque * STRIDE; face += MIPPED_CUTOUT) {
            int material = 0;
            for (int corner = 0; corner < 4; corner++) {
                material |= Byte.toUnsignedInt(data.get(face + corner * STRIDE + MATERIAL_BYTE)) << corner * 8;
            }
            int state = (material >>> 1) - 1;
            if (state >= 0 && state < states) {
                result.set(state);
            }
        }
        return result;
    }

    /**
     * Splits into a layer of unmarked opaque faces and a layer of marked faces followed by all
     * non-opaque vertices. With opaque 12, vertices 16 and one compact face marked, the sizes are
     * 8 and 8.
     */
    public Layers partition(BitSet animated) throws IOException {
        int corners = compact() ? 4 : 3;
        int liveOpaque = animated.cardinality() * corners;
        int stationaryVertices = opaque - liveOpaque;
        int liveVertices = liveOpaque + vertices - opaque;
        // When one side would be empty, this instance goes whole into the other side and stays
        // open, now held by the Layers.
        if (stationaryVertices == 0) {
            return new Layers(null, this);
        }
        if (liveVertices == 0) {
            return new Layers(this, null);
        }

        ByteBuffer source = compact() ? quads() : old.vertices();
        DetailedGeometry stationary = null;
        DetailedGeometry live = null;
        try {
            stationary = partitionPart(source, animated, corners, false,
                    stationaryVertices, stationaryVertices);
            live = partitionPart(source, animated, corners, true,
                    liveVertices, liveOpaque);
        } catch (IOException | RuntimeException | Error failure) {
            // On failure the partial parts are freed, and this instance stays open.
            if (stationary != null) stationary.close();
            if (live != null) live.close();
            throw failure;
        }
        // This instance releases its memory only after both copies succeed, since the new parts
        // hold their own data.
        close();
        return new Layers(stationary, live);
    }


    /**
     * Copies one layer's faces in runs of consecutive faces with the same bit. Compact output goes
     * into native memory; otherwise it goes into a header-prefixed heap buffer that is decoded as
     * an old mesh.
     */
    private DetailedGeometry partitionPart(
            ByteBuffer source,
            BitSet animated,
            int corners,
            boolean live,
            int count,
            int opaqueCount) throws IOException {
        int length = Math.multiplyExact(count, STRIDE);
        ByteBuffer output = compact()
                ? MemoryUtil.memAlloc(Math.max(1, length)).order(ByteOrder.nativeOrder())
                : ByteBuffer.allocate(Math.addExact(HEADER, length)).order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (!compact()) {
                header(output, KUI, count, opaqueCount, minY, maxY);
            }
            int faces = opaque / corners;
            int faceBytes = corners * STRIDE;
            int end;
            // With 3 faces and face 1 marked, the unmarked side copies runs [0,1) and [2,3) and
            // the marked side copies [1,2). nextClearBit never returns -1, so the faces bound is
            // what ends the unmarked loop.
            for (int first = live ? animated.nextSetBit(0) : animated.nextClearBit(0);
                 first >= 0 && first < faces;
                 first = live ? animated.nextSetBit(end) : animated.nextClearBit(end)) {
                int next = live ? animated.nextClearBit(first) : animated.nextSetBit(first);
                end = next < 0 ? faces : Math.min(faces, next);
                // The absolute put moves neither buffer's position, so the output position is
                // advanced by hand.
                output.put(output.position(), source, first * faceBytes, (end - first) * faceBytes);
                output.position(output.position() + (end - first) * faceBytes);
            }
            if (live && vertices > opaque) {
                // Only the marked layer gets the vertices after the opaque range, appended in
                // their original order.
                output.put(source.slice(opaque * STRIDE, (vertices - opaque) * STRIDE));
            }
            output.flip();
            if (!compact()) {
                KuiNativeMesh mesh = KuiNativeMesh.decode(output.array());
                return new DetailedGeometry(mesh, null, count, opaqueCount, minY, maxY);
            }
            return new DetailedGeometry(null, output, count, opaqueCount, minY, maxY);
        } catch (IOException | RuntimeException | Error failure) {
            // Heap buffers need no freeing; native ones are freed because no instance took them.
            if (compact()) MemoryUtil.memFree(output);
            throw failure;
        }
    }

    /**
     * Expands every quad into two triangles using INDICES, so the quad at vertex 4 yields
     * 4,5,6,6,7,4. It reads quads directly and so applies to the compact form.
     */
    public KuiNativeMesh assembleOnCpu() throws IOException {
        int count = triangleVertices();
        ByteBuffer out = ByteBuffer.allocate(HEADER + count * STRIDE).order(ByteOrder.LITTLE_ENDIAN);
        header(out, KUI, count, opaqueTrianglesSize(), minY, maxY);
        for (int base = 0; base < vertices; base += 4) {
            for (int corner : INDICES) {
                int source = (base + corner) * STRIDE;
                out.put(sourceSlice(source));
            }
        }
        return KuiNativeMesh.decode(out.array());
    }

    private ByteBuffer sourceSlice(int offset) {
        return quads.slice(offset, STRIDE);
    }

    /**
     * Writes the 32-byte header that readCompactHeader checks: magic, version 1, count, opaque
     * count, min and max Y, stride and a zero field.
     */
    private static void header(
            ByteBuffer output,
            int kind,
            int count,
            int opaque,
            float min,
            float max) {
        output.putInt(kind)
                .putInt(1)
                .putInt(count)
                .putInt(opaque)
                .putFloat(min)
                .putFloat(max)
                .putInt(STRIDE)
                .putInt(0);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (old != null) {
            old.close();
        } else {
            MemoryUtil.memFree(allocation);
        }
    }
}
