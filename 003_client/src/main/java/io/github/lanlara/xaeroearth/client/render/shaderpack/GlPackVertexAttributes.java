/*
 * Converts a terrain mesh's packed vertices into a per-vertex attribute buffer for shader packs by
 * running a vertex shader over every vertex as points and capturing its four outputs with
 * transform feedback, 32 bytes per vertex. materials must be called first: on first use it opens
 * the converter program, the two buffer textures and the material buffer, and it uploads the
 * material table that every later conversion reads. get converts a mesh once and caches the result
 * by mesh identity. beginFrame advances the frame counter and evicts entries that are stale,
 * deleted or over budget. Each method that changes GL bindings saves the caller's bindings and
 * restores them afterwards.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.platform.GlStateManager;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.mixin.shaderpack.MapPackTerrainMesh;

import java.io.IOException;
import java.io.InputStream;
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

final class GlPackVertexAttributes implements AutoCloseable {
    /**
     * Bytes written per vertex by the four interleaved transform feedback outputs; a mesh of 1000
     * vertices takes 32,000 bytes.
     */
    static final int STRIDE = 32;
    /**
     * An entry unused for more than this many frames is evicted at the next sweep.
     */
    private static final int KEEP_FRAMES = 300;
    /**
     * 128 MiB (134,217,728 bytes) of converted buffers; above this, sweeps run every frame and
     * evict older entries until the total is back under.
     */
    private static final long MEMORY_LIMIT = 128L * 1024L * 1024L;
    /**
     * Keyed by identity, so two meshes that compare equal still get separate buffers.
     */
    private final Map<KuiNativeTerrainRenderer.GpuMesh, Buffer> buffers = new IdentityHashMap<>();
    /**
     * Sum of bytes over all entries in buffers, adjusted on insert, eviction and clear.
     */
    private long residentBytes;
    /**
     * Zero until open succeeds and again after close; serves as the opened flag.
     */
    private int program;
    /**
     * Buffer texture names that, during conversion, view the mesh's vertex buffer on unit 0 and
     * materialBuffer on unit 1.
     */
    private int vertices;
    private int materials;
    private int materialBuffer;
    /**
     * Number of two-int material entries in materialBuffer, passed to the shader as MaterialCount.
     */
    private int materialCount;
    /**
     * Frame counter that each entry's tick is compared against to get its age.
     */
    private int frame;
    private int countUniform;
    private int materialCountUniform;

    /**
     * Opens the converter if needed, then replaces the material table. ids is read from its
     * position to its limit as pairs of ints, so 10 remaining ints give a count of 5. The array
     * buffer binding is restored even when the upload throws.
     */
    void materials(IntBuffer ids) throws IOException {
        if (program == 0) open();
        materialCount = ids.remaining() / 2;
        int previous = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        try {
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, materialBuffer);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, ids, GL15.GL_STATIC_DRAW);
        } finally {
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, previous);
        }
    }

    void beginFrame() {
        frame++;
        // Sweep periodically, or immediately when over the memory budget
        if (frame % 30 != 0 && residentBytes <= MEMORY_LIMIT) return;
        Iterator<Map.Entry<KuiNativeTerrainRenderer.GpuMesh, Buffer>> entries = buffers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<KuiNativeTerrainRenderer.GpuMesh, Buffer> item = entries.next();
            Buffer entry = item.getValue();
            // Frames since get last returned this entry; with tick 29 at frame 330 the age is 301,
            // over KEEP_FRAMES.
            int age = frame - entry.tick;
            boolean deleted = ((MapPackTerrainMesh) item.getKey()).earth$deleted();
            // An entry is kept only if its mesh is alive, it is within KEEP_FRAMES, and either the
            // budget is met or it was used this or last frame. Because residentBytes drops inside
            // the loop, over-budget eviction of older entries stops, in map iteration order, as
            // soon as the total is back within MEMORY_LIMIT.
            if (!deleted && age <= KEEP_FRAMES && (residentBytes <= MEMORY_LIMIT || age <= 1)) continue;
            GL15.glDeleteBuffers(entry.name);
            residentBytes -= entry.bytes;
            entries.remove();
        }
    }

    /**
     * Returns the converted buffer name for mesh, reading vertexBuffer only on a cache miss; a hit
     * just marks the entry used this frame. A new buffer is owned by the cache and freed by
     * beginFrame, clearMeshes or close.
     */
    int get(KuiNativeTerrainRenderer.GpuMesh mesh, int vertexBuffer) {
        Buffer previous = buffers.get(mesh);
        if (previous != null) {
            previous.tick = frame;
            return previous.name;
        }
        // Only materials opens the program, so it has to run before the first miss.
        if (program == 0) throw new IllegalStateException("Shader terrain attributes are not initialized");
        int count = mesh.opaqueCount() + mesh.translucentCount();
        int result = GL15.glGenBuffers();
        // Saves every binding the conversion touches so the finally block can give the caller its
        // state back.
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int oldBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int oldFeedback = GL11.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int oldIndexed = GL30.glGetIntegeri(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING, 0);
        int oldActive = GlStateManager._getActiveTexture();
        int oldVertices = boundTexture(GL13.GL_TEXTURE0);
        int oldMaterials = boundTexture(GL13.GL_TEXTURE1);
        boolean oldDiscard = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        boolean complete = false;
        try {
            // Run the converter over every vertex as points and capture its outputs with transform feedback
            bindTexture(GL13.GL_TEXTURE0, vertices);
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32UI, vertexBuffer);
            bindTexture(GL13.GL_TEXTURE1, materials);
            GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RG32I, materialBuffer);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, result);
            // Allocates count * STRIDE bytes with no data; transform feedback fills them.
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, (long) count * STRIDE, GL15.GL_STATIC_COPY);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, result);
            GlStateManager._glUseProgram(program);
            GL20.glUniform1i(countUniform, count);
            GL20.glUniform1i(materialCountUniform, materialCount);
            // Rasterization is discarded so the points draw nothing; only the captured outputs are
            // used.
            GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
            GL30.glBeginTransformFeedback(GL11.GL_POINTS);
            try {
                GL11.glDrawArrays(GL11.GL_POINTS, 0, count);
            } finally {
                GL30.glEndTransformFeedback();
            }
            long bytes = count * (long) STRIDE;
            buffers.put(mesh, new Buffer(result, bytes, frame));
            residentBytes += bytes;
            complete = true;
            return result;
        } finally {
            // Discard is turned off only if it was off before the call.
            if (!oldDiscard) GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GlStateManager._glUseProgram(oldProgram);
            bindTexture(GL13.GL_TEXTURE1, oldMaterials);
            bindTexture(GL13.GL_TEXTURE0, oldVertices);
            // Both units are rebound before the active unit is restored, because bindTexture
            // switches the active unit as it goes.
            GlStateManager._activeTexture(oldActive);
            GL30.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, oldIndexed);
            GlStateManager._glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, oldFeedback);
            GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, oldBuffer);
            // If anything failed, the unfilled buffer is deleted and nothing is cached.
            if (!complete) GL15.glDeleteBuffers(result);
        }
    }

    /**
     * Compiles the converter from a classpath resource and declares its varyings before linking,
     * which OpenGL needs in order to capture them. program is assigned last, so on any failure the
     * finally block deletes the candidate and the object stays unopened.
     */
    private void open() throws IOException {
        String source;
        try (InputStream stream = getClass().getResourceAsStream(
                "/assets/xaeroearth/shaders/bake/shader_pack_attributes.vsh")) {
            if (stream == null) throw new IOException("Missing Earth shader pack vertex converter");
            source = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        int candidate = GL20.glCreateProgram();
        int shader = GL20.glCreateShader(GL20.GL_VERTEX_SHADER);
        int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        try {
            GL20.glShaderSource(shader, source);
            GL20.glCompileShader(shader);
            if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
                throw new IOException(GL20.glGetShaderInfoLog(shader));
            }
            GL20.glAttachShader(candidate, shader);
            GL30.glTransformFeedbackVaryings(candidate,
                    new CharSequence[]{"LightAndColor", "SpriteCenter", "TangentAndMidBlock", "Material"},
                    GL30.GL_INTERLEAVED_ATTRIBS);
            GL20.glLinkProgram(candidate);
            if (GL20.glGetProgrami(candidate, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
                throw new IOException(GL20.glGetProgramInfoLog(candidate));
            }
            // Sampler uniforms apply to the current program, so the candidate is made current to
            // bind TerrainVertices to unit 0 and MaterialIds to unit 1, the units get uses.
            GlStateManager._glUseProgram(candidate);
            GL20.glUniform1i(GL20.glGetUniformLocation(candidate, "TerrainVertices"), 0);
            GL20.glUniform1i(GL20.glGetUniformLocation(candidate, "MaterialIds"), 1);
            countUniform = GL20.glGetUniformLocation(candidate, "VertexCount");
            materialCountUniform = GL20.glGetUniformLocation(candidate, "MaterialCount");
            vertices = GL11.glGenTextures();
            materials = GL11.glGenTextures();
            materialBuffer = GL15.glGenBuffers();
            program = candidate;
        } finally {
            GlStateManager._glUseProgram(oldProgram);
            GL20.glDeleteShader(shader);
            if (program != candidate) GL20.glDeleteProgram(candidate);
        }
    }

    /**
     * Leaves unit active; callers restore the active unit themselves.
     */
    private static int boundTexture(int unit) {
        GlStateManager._activeTexture(unit);
        return GL11.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER);
    }

    private static void bindTexture(int unit, int texture) {
        GlStateManager._activeTexture(unit);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
    }

    /**
     * Frees every cached conversion but keeps the program, textures and material table, so get can
     * still convert afterwards.
     */
    void clearMeshes() {
        buffers.values().forEach(entry -> GL15.glDeleteBuffers(entry.name));
        buffers.clear();
        residentBytes = 0;
    }

    @Override
    public void close() {
        clearMeshes();
        // With program reset to zero, a later materials call opens everything again.
        if (program == 0) return;
        GL20.glDeleteProgram(program);
        GL11.glDeleteTextures(vertices);
        GL11.glDeleteTextures(materials);
        GL15.glDeleteBuffers(materialBuffer);
        program = 0;
    }

    /**
     * Cache entry holding the buffer name, its size in bytes and the last frame get returned it.
     */
    private static final class Buffer {
        final int name;
        final long bytes;
        int tick;

        Buffer(int name, long bytes, int tick) {
            this.name = name;
            this.bytes = bytes;
            this.tick = tick;
        }
    }
}
