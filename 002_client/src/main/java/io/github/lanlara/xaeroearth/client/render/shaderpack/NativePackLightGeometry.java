/*
 * Converts terrain vertex buffers from a 32-byte layout into 52-byte vertices on the GPU with a
 * transform-feedback vertex program, and caches each result by source buffer identity. materials
 * must be called first: it compiles the program lazily and uploads the material id table that
 * buffer requires. buffer either returns the cached conversion or runs a new one, saving and
 * restoring every GL binding it touches. beginFrame advances a frame counter and evicts stale,
 * orphaned or over-budget conversions, and close frees the cache and the GL objects.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.opengl.GlBuffer;
import com.mojang.blaze3d.opengl.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

final class NativePackLightGeometry implements AutoCloseable {
    /**
     * Strides are bytes per vertex; 52 matches the layout NativeMapPackDevice.compatibleTerrain
     * accepts. KEEP_FRAMES is how many frames an unused conversion may survive.
     */
    private static final int INPUT_STRIDE = 32;
    private static final int OUTPUT_STRIDE = 52;
    private static final int KEEP_FRAMES = 300;

    /**
     * Soft cap of 128 MiB of converted output. Going over it makes the next beginFrame run an
     * eviction scan instead of waiting for the 30-frame interval.
     */
    private static final long MEMORY_LIMIT = 128L * 1024L * 1024L;

    /**
     * One cached conversion: the output buffer, its byte size for the budget, and the last frame
     * it was returned, which buffer refreshes on every hit.
     */
    private static final class Entry {
        final GpuBuffer buffer;
        final long bytes;
        int frame;
        Entry(GpuBuffer buffer, long bytes, int frame) {
            this.buffer = buffer;
            this.bytes = bytes;
            this.frame = frame;
        }
    }

    /**
     * Keyed by identity rather than equals, so each distinct source buffer object gets its own
     * conversion.
     */
    private final Map<GpuBuffer, Entry> converted = new IdentityHashMap<>();
    private long residentBytes;
    /**
     * GL object names, where zero means open has not run or close has reset them. verticesPerFace
     * and the fields ending in Uniform hold uniform locations looked up after linking.
     */
    private int program;
    private int array;
    private int texture;
    private int materialTexture;
    private int materialBuffer;
    private int materialCount;
    private int verticesPerFace;
    private int frame;
    private int terrainVerticesUniform;
    private int materialIdsUniform;
    private int materialCountUniform;
    private int vertexCountUniform;
    /**
     * Compiles the program on first use, then replaces the whole material table with the remaining
     * ints of ids. materialCount records that count and is sent to the shader on each conversion.
     * The previous GL_ARRAY_BUFFER binding is restored even if the upload throws.
     */
    void materials(IntBuffer ids) {
        if (program == 0) {
            open();
        }
        materialCount = ids.remaining();
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        try {
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, materialBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, ids, GL15.GL_STATIC_DRAW);
        } finally {
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
        }
    }
    /**
     * Scans the cache only on every 30th frame, or on any frame while over budget. Example: an
     * entry last used at frame 100 is dropped at frame 420 (age 320 > 300). When over budget,
     * anything not used this frame or the previous one (age > 1) goes too.
     */
    void beginFrame() {
        frame++;
        if (frame % 30 != 0 && residentBytes <= MEMORY_LIMIT) {
            return;
        }
        // Drop conversions whose source is gone, that went unused too long, or that overflow the memory budget
        Iterator<Map.Entry<GpuBuffer, Entry>> entries = converted.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<GpuBuffer, Entry> item = entries.next();
            Entry entry = item.getValue();
            int age = frame - entry.frame;
            if (item.getKey().isClosed() || age > KEEP_FRAMES || residentBytes > MEMORY_LIMIT && age > 1) {
                entry.buffer.close();
                residentBytes -= entry.bytes;
                entries.remove();
            }
        }
    }

    /**
     * A hit refreshes the entry's frame and returns the same output, so a still-open source is
     * never reconverted. On a miss, the source must be an OpenGL buffer and materials must already
     * have run.
     */
    GpuBuffer buffer(GpuBuffer source, boolean indexed) {
        Entry entry = converted.get(source);
        if (entry != null) {
            entry.frame = frame;
            return entry.buffer;
        }
        if (!((Object) source instanceof GlBuffer glSource)) {
            throw new IllegalStateException("Iris map terrain requires OpenGL buffers");
        }
        if (program == 0 || materialBuffer == 0) {
            throw new IllegalStateException("Iris terrain materials are not initialized");
        }
        // Only whole vertices count: a 64,000-byte source gives 2,000 vertices and a 104,000-byte
        // output. toIntExact throws if the vertex count leaves int range.
        int count = Math.toIntExact(source.size() / INPUT_STRIDE);
        long bytes = (long) count * OUTPUT_STRIDE;
        GpuBuffer output = RenderSystem.getDevice()
                .createBuffer(
                        () -> "Earth Iris light and opacity",
                        GpuBuffer.USAGE_COPY_DST | GpuBuffer.USAGE_VERTEX,
                        bytes
                );
        // Every binding the conversion changes is captured so the finally block can put it back.
        // oldActive is read before boundTexture switches units.
        int oldArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int oldActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int oldTexture = boundTexture(GL13.GL_TEXTURE0);
        int oldMaterials = boundTexture(GL13.GL_TEXTURE1);
        int oldFeedback = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int oldIndexed = GL30.glGetIntegeri(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING, 0);
        boolean oldDiscard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        boolean done = false;
        try {
            // Convert each source vertex into the pack layout via transform feedback, without rasterizing
            GL30.glBindVertexArray(array);
            bindTexture(GL13.GL_TEXTURE0, texture);
            // The source is exposed as an RGBA32UI texture buffer of 16 bytes per texel, so each
            // 32-byte vertex spans two texels.
            GL31.glTexBuffer(
                    GL31.GL_TEXTURE_BUFFER,
                    GL30.GL_RGBA32UI,
                    NativeMapPackDevice.glHandle(glSource)
            );
            bindTexture(GL13.GL_TEXTURE1, materialTexture);
            GL31.glTexBuffer(
                    GL31.GL_TEXTURE_BUFFER,
                    GL30.GL_R32I,
                    materialBuffer
            );
            GL30.glBindBufferBase(
                    GL30.GL_TRANSFORM_FEEDBACK_BUFFER,
                    0,
                    NativeMapPackDevice.glHandle((GlBuffer) (Object) output)
            );
            GlStateManager._glUseProgram(program);
            // Indexed sources are treated as 4 vertices per face and others as 6.
            GL20.glUniform1i(verticesPerFace, indexed ? 4 : 6);
            // The two samplers read units 0 and 1, matching the texture bindings made above.
            GL20.glUniform1i(terrainVerticesUniform, 0);
            GL20.glUniform1i(materialIdsUniform, 1);
            GL20.glUniform1i(materialCountUniform, materialCount);
            GL20.glUniform1i(vertexCountUniform, count);
            // Rasterizer discard keeps the points from producing fragments, so only the captured
            // varyings are kept. EndTransformFeedback runs even if the draw throws, so feedback
            // mode never stays active.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            GL30.glBeginTransformFeedback(GL11.GL_POINTS);
            try {
                GL11.glDrawArrays(GL11.GL_POINTS, 0, count);
            } finally {
                GL30.glEndTransformFeedback();
            }
            // The entry is cached and counted only after the draw succeeds. Setting done then
            // keeps the finally block from closing the buffer being returned.
            converted.put(source, new Entry(output, bytes, frame));
            residentBytes += bytes;
            done = true;
            return output;
        } finally {
            // Discard is turned off only if it was off before the call.
            if (!oldDiscard) {
                GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            }
            GlStateManager._glUseProgram(oldProgram);
            // glBindBufferBase also sets the generic feedback binding, which is why the generic
            // binding is restored after it.
            GL30.glBindBufferBase(
                    GL30.GL_TRANSFORM_FEEDBACK_BUFFER,
                    0,
                    oldIndexed
            );
            GL15.glBindBuffer(
                    GL30.GL_TRANSFORM_FEEDBACK_BUFFER,
                    oldFeedback
            );
            // Units 1 and 0 are rebound first and the saved active unit is selected last, since
            // bindTexture changes the active unit.
            bindTexture(GL13.GL_TEXTURE1, oldMaterials);
            bindTexture(GL13.GL_TEXTURE0, oldTexture);
            GlStateManager._activeTexture(oldActive);
            GL30.glBindVertexArray(oldArray);
            if (!done) output.close();
        }
    }

    /**
     * Loads the conversion vertex shader from the classpath and links it with captured outputs. A
     * missing resource is reported as an UncheckedIOException.
     */
    private void open() {
        String source;
        try (InputStream stream = getClass().getResourceAsStream(
                "/assets/xaeroearth/shaders/bake/native_pack_light.vsh"
        )) {
            if (stream == null) {
                throw new IOException("Missing Iris light conversion program");
            }
            source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        int candidate = GL20.glCreateProgram();
        int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(
                        GL20.glGetShaderInfoLog(shader)
                );
            }
            GL20.glAttachShader(candidate, shader);
            // Varyings must be declared before linking, and their order fixes the interleaved
            // layout of each 52-byte output vertex.
            GL30.glTransformFeedbackVaryings(
                    candidate,
                    new CharSequence[]{
                            "VertexHead",
                            "VertexTail",
                            "Material",
                            "SpriteCenter",
                            "Tangent",
                            "MidBlock"
                    },
                    GL30.GL_INTERLEAVED_ATTRIBS
            );
            GL20.glLinkProgram(candidate);
            if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IllegalStateException(
                        GL20.glGetProgramInfoLog(candidate)
                );
            }
            // Helper GL objects are created only after a successful link. A failure leaves program
            // at 0, so the next materials call tries again.
            array = GL30.glGenVertexArrays();
            texture = GL11.glGenTextures();
            materialTexture = GL11.glGenTextures();
            materialBuffer = GL15.glGenBuffers();
            verticesPerFace = GL20.glGetUniformLocation(candidate, "VerticesPerFace");
            terrainVerticesUniform = GL20.glGetUniformLocation(candidate, "TerrainVertices");
            materialIdsUniform = GL20.glGetUniformLocation(candidate, "MaterialIds");
            materialCountUniform = GL20.glGetUniformLocation(candidate, "MaterialCount");
            vertexCountUniform = GL20.glGetUniformLocation(candidate, "VertexCount");
            program = candidate;
        } finally {
            // The shader is deleted in every case, since a linked program keeps working without
            // it. The candidate program is deleted unless it was stored in program.
            GL20.glDeleteShader(shader);
            if (program != candidate) {
                GL20.glDeleteProgram(candidate);
            }
        }
    }

    /**
     * Leaves the given unit active, so callers restore the active unit themselves.
     */
    private static int boundTexture(int unit) {
        GlStateManager._activeTexture(unit);
        return GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
    }

    private static void bindTexture(int unit, int texture) {
        GlStateManager._activeTexture(unit);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
    }

    @Override
    public void close() {
        converted.values().forEach(entry -> entry.buffer.close());
        converted.clear();
        residentBytes = 0L;
        if (program == 0) {
            return;
        }
        GL20.glDeleteProgram(program);
        GL30.glDeleteVertexArrays(array);
        GL11.glDeleteTextures(texture);
        GL11.glDeleteTextures(materialTexture);
        GL15.glDeleteBuffers(materialBuffer);
        materialBuffer = 0;
        materialCount = 0;
        materialTexture = 0;
        program = 0;
    }
}
