/*
 * Uploads terrain geometry into a GPU vertex buffer in steps of limited size, returning a finished
 * mesh once every byte has been written. Triangle data is copied as it stands, while compact quad
 * data is widened on the GPU: each step's faces go into a staging buffer that a vertex program
 * reads as a buffer texture, and transform feedback writes six 32-byte vertices per face into the
 * output. Staging buffers form a ring of fenced slots, so a slot is reused only after the GPU has
 * finished with it. The program is built lazily on the first compact upload, and close releases it
 * together with the ring.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.geometry;

import com.mojang.blaze3d.platform.GlStateManager;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.mixin.terrain.GlTerrainMeshFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL32;

public final class GlTerrainBake implements AutoCloseable {
    /**
     * Size of the staging ring; when all slots are still fenced, an expanding step writes nothing
     * and must be retried later.
     */
    private static final int INPUT_SLOTS = 24;
    private final UploadInput[] inputs = createInputs();
    private int program;
    private int faceVerticesUniform;
    /**
     * Largest staging size in bytes a buffer texture can address, set by open and used to cap
     * every expanding step.
     */
    private int lookupBytes;
    private int nextInput;
    /**
     * Holds the first failure from open so later compact uploads rethrow it instead of rebuilding
     * the program.
     */
    private IOException unavailable;

    private static UploadInput[] createInputs() {
        UploadInput[] result = new UploadInput[INPUT_SLOTS];
        for (int i = 0; i < result.length; i++) {
            result[i] = new UploadInput();
        }
        return result;
    }

    /**
     * One staging slot: a buffer holding packed faces, the buffer texture that exposes it, its
     * allocated size in bytes, and the fence of the last draw that read it (0 when none is
     * pending).
     */
    private static final class UploadInput {
        int buffer, texture, capacity;
        long fence;

        boolean reusable() {
            if (fence == 0L) {
                return true;
            }
            // A zero timeout only polls the fence; any status other than a timeout or a failure
            // means the GPU is done, so the fence is deleted and the slot is freed.
            int status = GL32.glClientWaitSync(fence, 0, 0L);
            if (status == GL32.GL_TIMEOUT_EXPIRED) {
                return false;
            }
            if (status == GL32.GL_WAIT_FAILED) {
                throw new IllegalStateException("Cannot poll terrain upload fence");
            }
            GL32.glDeleteSync(fence);
            fence = 0L;
            return true;
        }

        /**
         * Resets every field as well, so a closed slot is rebuilt from scratch on its next use.
         */
        void close() {
            if (fence != 0L) {
                GL32.glDeleteSync(fence);
            }
            if (texture != 0) {
                GL11.glDeleteTextures(texture);
            }
            if (buffer != 0) {
                GL15.glDeleteBuffers(buffer);
            }
            fence = 0L;
            capacity = 0;
            buffer = texture = 0;
        }
    }

    /**
     * Non-compact geometry never needs the program, so it takes the copy path even after open has
     * failed.
     */
    public GeometryUpload prepare(DetailedGeometry geometry) throws IOException {
        if (!geometry.compact()) {
            return triangles(geometry.oldMesh(), false);
        }
        if (unavailable != null) {
            throw unavailable;
        }
        // The exception is cached before it is rethrown, so open runs at most once between closes.
        if (program == 0) {
            try {
                open();
            } catch (IOException rejected) {
                unavailable = rejected;
                throw rejected;
            }
        }
        return new Transfer(
                geometry.quads(), geometry.triangleVertices(), geometry.opaqueTrianglesSize(),
                geometry.minY(), geometry.maxY(), true, null
        );
    }

    /**
     * When ownsMesh is true, the native mesh is closed together with the returned upload.
     */
    public GeometryUpload triangles(KuiNativeMesh mesh, boolean ownsMesh) {
        return new Transfer(mesh.vertices(), mesh.vertexCount(), mesh.opaque().count(),
                mesh.minY(), mesh.maxY(), false, ownsMesh ? mesh : null);
    }

    /**
     * Upload state for one mesh; advance is called repeatedly until it returns a mesh, and close
     * releases whatever has not yet been handed over.
     */
    private final class Transfer implements GeometryUpload {
        private static final int STRIDE = 32;
        /**
         * One packed face fills 128 bytes of input and expands to 6 vertices of STRIDE bytes, i.e.
         * 192 bytes of output.
         */
        private static final int FACE_BYTES = 128;

        private final ByteBuffer source;
        private final int count, opaque;
        private final long outputBytes;
        private final float minY, maxY;
        private final boolean expand;
        private final KuiNativeMesh owned;
        /**
         * cursor counts input bytes consumed so far; array and output stay 0 until the first step
         * that writes anything.
         */
        private int cursor, array, output;

        Transfer(ByteBuffer source, int count, int opaque,
                 float minY, float maxY, boolean expand, KuiNativeMesh owned) {
            this.source = source;
            this.count = count;
            this.opaque = opaque;
            this.minY = minY;
            this.maxY = maxY;
            this.expand = expand;
            this.owned = owned;
            // count is a vertex count, so the output size comes from the vertex stride whatever
            // the input format is.
            outputBytes = (long) count * STRIDE;
        }

        @Override
        public Progress advance(int byteLimit) {
            if (count == 0) {
                return new Progress(0, GlTerrainMeshFactory.earth$mesh(0, 0, 0, 0, 0, 0L, minY, maxY));
            }
            // Steps are rounded down to whole faces or whole vertices: with byteLimit 1000 on the
            // expanding path, size becomes 896, or 7 faces.
            int alignment = expand ? FACE_BYTES : STRIDE;
            int size = Math.min(source.remaining() - cursor,
                    expand ? Math.min(byteLimit, lookupBytes) : byteLimit);
            size -= size % alignment;
            // A limit smaller than one face or vertex, or all staging slots busy, returns zero
            // progress with no mesh; the caller has to call again.
            if (size == 0) {
                return new Progress(0, null);
            }
            UploadInput input = expand ? nextAvailableInput() : null;
            if (expand && input == null) {
                return new Progress(0, null);
            }
            // The VAO and array buffer bindings read here are put back in the finally block, even
            // when a GL call throws.
            int oldArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            int oldBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            try {
                if (output == 0) {
                    array = GL30.glGenVertexArrays();
                    output = GL15.glGenBuffers();
                    GlStateManager.m_84480_(GL15.GL_ARRAY_BUFFER, output);
                    // The output is sized for the whole mesh at once, so later steps only write
                    // into it; the expanding path fills it from the GPU, hence the COPY hint.
                    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, outputBytes,
                            expand ? GL15.GL_STATIC_COPY : GL15.GL_STATIC_DRAW);
                }
                GlStateManager.m_157068_(array);
                ByteBuffer chunk = source.slice(cursor, size);
                if (expand) {
                    expandFaces(input, chunk, output,
                            (long) (cursor / FACE_BYTES) * 6L * STRIDE);
                } else {
                    GlStateManager.m_84480_(GL15.GL_ARRAY_BUFFER, output);
                    // Here input and output share the same layout, so input offset and output
                    // offset are the same.
                    GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, cursor, chunk);
                }
                cursor += size;
                if (cursor < source.remaining()) {
                    return new Progress(size, null);
                }
                GlStateManager.m_84480_(GL15.GL_ARRAY_BUFFER, output);
                // The attribute pointers are recorded into the VAO with the output as the array
                // buffer, which is why it is selected again first.
                layout(STRIDE);
                KuiNativeTerrainRenderer.GpuMesh mesh = GlTerrainMeshFactory.earth$mesh(
                        array, output, opaque, opaque, count - opaque, outputBytes,
                        minY, maxY
                );
                // Ownership of the VAO and buffer passes to the returned mesh; clearing the names
                // keeps close from deleting them.
                output = 0;
                array = 0;
                return new Progress(size, mesh);
            } finally {
                GlStateManager.m_157068_(oldArray);
                GlStateManager.m_84480_(GL15.GL_ARRAY_BUFFER, oldBuffer);
            }
        }

        /**
         * Deletes only objects of an upload that never finished, and closes the native mesh when
         * this upload owns it.
         */
        @Override
        public void close() {
            if (output != 0) {
                GL15.glDeleteBuffers(output);
                output = 0;
            }
            if (array != 0) {
                GL30.glDeleteVertexArrays(array);
                array = 0;
            }
            if (owned != null) {
                owned.close();
            }
        }
    }

    /**
     * Scans each slot at most once, starting where the last scan stopped; returns null when all 24
     * are still in use.
     */
    private UploadInput nextAvailableInput() {
        for (int i = 0; i < inputs.length; i++) {
            UploadInput input = inputs[nextInput];
            nextInput = (nextInput + 1) % inputs.length;
            if (input.reusable()) {
                return input;
            }
        }
        return null;
    }

    private void expandFaces(UploadInput input, ByteBuffer chunk,
                             int output, long offset) {
        // One point is drawn per output vertex, six per 128-byte face.
        int count = chunk.remaining() / Transfer.FACE_BYTES * 6;
        int oldFeedback = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int oldIndexed = GL30.glGetIntegeri(
                GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING, 0);
        long oldStart = GL32.glGetInteger64i(
                GL30.GL_TRANSFORM_FEEDBACK_BUFFER_START, 0);
        long oldSize = GL32.glGetInteger64i(
                GL30.GL_TRANSFORM_FEEDBACK_BUFFER_SIZE, 0);
        int oldActive = GlStateManager.m_157058_();
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        boolean oldDiscard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        // The lookup binding is read after this call with GL_TEXTURE0, and the uniform below is
        // set to 0, so the saved binding is the one this method changes.
        GlStateManager.m_84538_(GL13.GL_TEXTURE0);
        int oldLookup = GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
        try {
            if (input.buffer == 0) {
                input.buffer = GL15.glGenBuffers();
                input.texture = GL11.glGenTextures();
            }
            GlStateManager.m_84480_(GL15.GL_ARRAY_BUFFER, input.buffer);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, input.texture);
            if (input.capacity < chunk.remaining()) {
                // Capacity only grows, to the next power of two up to lookupBytes: a 640-byte
                // chunk gives highestOneBit(639) << 1 = 1024 bytes.
                input.capacity = Math.min(lookupBytes,
                        Integer.highestOneBit(chunk.remaining() - 1) << 1);
                GL15.glBufferData(GL15.GL_ARRAY_BUFFER, input.capacity,
                        GL15.GL_STREAM_DRAW);
                // Reallocating the buffer means the texture is attached to it again as RGBA32UI
                // texels of 16 bytes, 8 per face.
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER,
                        GL30.GL_RGBA32UI, input.buffer);
            }
            GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, chunk);
            // Feedback output is limited to this step's range of the output buffer, so earlier
            // vertices are left untouched.
            GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0,
                    output, offset, (long) count * Transfer.STRIDE);
            GlStateManager.m_84478_(program);
            GL20.glUniform1i(faceVerticesUniform, 0);
            // Rasterization is discarded, so the draw only runs the vertex program and captures
            // its outputs.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            GL30.glBeginTransformFeedback(GL11.GL_POINTS);
            try {
                GL11.glDrawArrays(GL11.GL_POINTS, 0, count);
            } finally {
                GL30.glEndTransformFeedback();
            }
            // The fence marks the point at which the GPU has finished reading this slot, and
            // reusable waits for it before the slot is overwritten.
            input.fence = GL32.glFenceSync(GL32.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            if (input.fence == 0L) {
                input.close();
                throw new IllegalStateException("Cannot fence terrain upload");
            }
        } finally {
            // Discard is turned off again only if it was off before this method.
            if (!oldDiscard) {
                GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            }
            GlStateManager.m_84478_(oldProgram);
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, oldLookup);
            GlStateManager.m_84538_(oldActive);
            // A saved range is restored as a range; otherwise the whole buffer, or no buffer at
            // all, is bound to index 0.
            if (oldIndexed != 0 && oldSize > 0L) {
                GL30.glBindBufferRange(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0,
                        oldIndexed, oldStart, oldSize);
            } else {
                GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, oldIndexed);
            }
            // Binding the indexed target also changes the general feedback binding, so that
            // binding is restored last.
            GL15.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, oldFeedback);
        }
    }

    /**
     * Five attributes fill the 32-byte vertex: 3 floats at 0, 4 normalized unsigned bytes at 12, 2
     * floats at 16, 2 integer shorts at 24 and 4 normalized signed bytes at 28.
     */
    private static void layout(int stride) {
        GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT,
                false, stride, 0L);
        GL20.glVertexAttribPointer(1, 4, GL11.GL_UNSIGNED_BYTE,
                true, stride, 12L);
        GL20.glVertexAttribPointer(2, 2, GL11.GL_FLOAT,
                false, stride, 16L);
        GL30.glVertexAttribIPointer(3, 2, GL11.GL_SHORT,
                stride, 24L);
        GL20.glVertexAttribPointer(4, 4, GL11.GL_BYTE,
                true, stride, 28L);
        for (int attribute = 0; attribute < 5; attribute++) {
            GL20.glEnableVertexAttribArray(attribute);
        }
    }

    private void open() throws IOException {
        // The maximum texel count times 16 bytes per RGBA32UI texel, done in long and capped at
        // Integer.MAX_VALUE so the int cannot overflow.
        lookupBytes = (int) Math.min(Integer.MAX_VALUE,
                (long) GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE) * 4L * 4L);
        if (lookupBytes < Transfer.FACE_BYTES) {
            throw new IOException("Terrain texture buffers cannot hold one quad");
        }
        String source;
        try (InputStream stream = getClass().getResourceAsStream(
                "/assets/xaeroearth/shaders/bake/terrain_faces.vsh"
        )) {
            if (stream == null) {
                throw new IOException("Missing terrain bake vertex program");
            }
            source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        int candidate = GL20.glCreateProgram();
        int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                throw new IOException(GL20.glGetShaderInfoLog(shader));
            }
            GL20.glAttachShader(candidate, shader);
            // Feedback outputs have to be declared before linking; interleaving both outputs makes
            // one vertex per output record.
            GL30.glTransformFeedbackVaryings(candidate,
                    new CharSequence[]{"VertexHead", "VertexTail"},
                    GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(candidate);
            if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == 0) {
                throw new IOException(GL20.glGetProgramInfoLog(candidate));
            }
            faceVerticesUniform = GL20.glGetUniformLocation(candidate, "FaceVertices");
            // program is set only after a successful link, so the finally block deletes the
            // candidate on any failure.
            program = candidate;
        } finally {
            // The deleted shader stays attached to the linked program and is freed with it.
            GL20.glDeleteShader(shader);
            if (program != candidate) {
                GL20.glDeleteProgram(candidate);
            }
        }
    }

    @Override
    public void close() {
        // Slots are only filled while a program exists, so with none there is nothing to free;
        // unavailable is kept, so a failed open is not retried.
        if (program == 0) {
            return;
        }
        GL20.glDeleteProgram(program);
        for (UploadInput input : inputs) {
            input.close();
        }
        // After close, the next compact prepare builds the program again and starts the ring from
        // its first slot.
        nextInput = 0;
        program = 0;
    }
}
