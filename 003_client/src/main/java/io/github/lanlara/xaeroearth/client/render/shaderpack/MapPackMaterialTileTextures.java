/*
 * Allocates per-tile render targets (a 258×258 six-layer RGBA16F texture array and a float depth
 * texture), renders into them through one lazily created framebuffer, and binds them for sampling.
 * allocate builds a Tile, record attaches that Tile to the shared framebuffer, clears it and runs
 * the caller's drawing, and sample binds its textures around a draw. Each GL method saves the
 * bindings, viewport, scissor, masks or blend state it changes and restores them in a finally
 * block. close frees only the framebuffer; each Tile frees its own textures.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.function.IntConsumer;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

final class MapPackMaterialTileTextures implements AutoCloseable {
    private static final int SIZE = 258;
    static final int PLANES = 6;
    /**
     * Draw-buffer indices of the six colour attachments: record maps draw buffer 3 to GL_NONE, so
     * attachments 0 to 5 sit on draw buffers 0, 1, 2, 4, 5 and 6, and the indexed mask, blend and
     * clear calls use these indices.
     */
    private static final int[] OUTPUTS = {0, 1, 2, 4, 5, 6};
    /**
     * Bytes per tile in memory: six layers of four half floats plus one depth float per texel,
     * 258*258*(48+4) = 3,461,328.
     */
    static final long TILE_BYTES = (long) SIZE * SIZE * ((PLANES * 4 * Short.BYTES) + Float.BYTES);

    /**
     * Shared draw framebuffer, created on the first record call and reused for every Tile; 0 means
     * none exists.
     */
    private int framebuffer;

    /**
     * Seven draw buffers are needed for record's list with its GL_NONE gap, and six colour
     * attachments, one per layer.
     */
    static boolean available() {
        GLCapabilities capabilities = GL.getCapabilities();
        return capabilities.OpenGL33
                && GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS) >= 7
                && GL11.glGetInteger(GL30.GL_MAX_COLOR_ATTACHMENTS) >= PLANES;
    }

    /**
     * Owns the GL names of a tile's colour array and depth texture, plus the position it was
     * allocated for.
     */
    record Tile(int planes, int depth, double x, double y, double z) implements AutoCloseable {
        @Override
        public void close() {
            GL11.glDeleteTextures(depth);
            GL11.glDeleteTextures(planes);
        }
    }

    Tile allocate(double x, double y, double z) {
        int planes = GL11.glGenTextures();
        int depth = GL11.glGenTextures();
        int previousArray = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        int previousDepth = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GLCapabilities capabilities = GL.getCapabilities();
        boolean immutable = capabilities.OpenGL42 || capabilities.GL_ARB_texture_storage;
        // On the glTexImage path a bound unpack buffer would turn the null data pointer into
        // offset 0 of that buffer, so it is unbound for the allocation and rebound afterwards.
        int previousUpload = immutable ? 0 : GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // Stays false until the Tile exists, so a throw deletes both textures instead of leaking
        // them.
        boolean good = false;
        try {
            if (previousUpload != 0)
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, planes);
            if (immutable)
                GL42.glTexStorage3D(GL30.GL_TEXTURE_2D_ARRAY, 1, GL30.GL_RGBA16F, SIZE, SIZE, PLANES);
            else
                GL12.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA16F, SIZE, SIZE, PLANES, 0,
                        GL11.GL_RGBA, GL30.GL_HALF_FLOAT, (ByteBuffer) null);
            nearest(GL30.GL_TEXTURE_2D_ARRAY);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, depth);
            if (immutable)
                GL42.glTexStorage2D(GL11.GL_TEXTURE_2D, 1, GL30.GL_DEPTH_COMPONENT32F, SIZE, SIZE);
            else
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, SIZE, SIZE, 0,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            nearest(GL11.GL_TEXTURE_2D);
            good = true;
            return new Tile(planes, depth, x, y, z);
        } finally {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousDepth);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, previousArray);
            if (previousUpload != 0)
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, previousUpload);
            if (!good) {
                GL11.glDeleteTextures(depth);
                GL11.glDeleteTextures(planes);
            }
        }
    }

    /**
     * Nearest filtering and edge clamping make sampling return stored texel values without
     * blending neighbours.
     */
    private static void nearest(int type) {
        GL11.glTexParameteri(type, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(type, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(type, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(type, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
    }

    /**
     * The callback receives the framebuffer id and draws while the Tile is bound with a full
     * 258×258 viewport; the previous framebuffer, viewport and scissor come back even if the
     * completeness check or the callback throws.
     */
    void record(Tile image, boolean reverseDepth, IntConsumer record) {
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer viewport = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            if (framebuffer == 0)
                framebuffer = GL30.glGenFramebuffers();
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            try {
                // All six layers are reattached on each call because the one framebuffer serves
                // every Tile.
                for (int i = 0; i < PLANES; i++)
                    GL30.glFramebufferTextureLayer(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0 + i,
                            image.planes(), 0, i);
                GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                        GL11.GL_TEXTURE_2D, image.depth(), 0);
                GL20.glDrawBuffers(stack.ints(GL30.GL_COLOR_ATTACHMENT0, GL30.GL_COLOR_ATTACHMENT1,
                        GL30.GL_COLOR_ATTACHMENT2, GL11.GL_NONE, GL30.GL_COLOR_ATTACHMENT3,
                        GL30.GL_COLOR_ATTACHMENT4, GL30.GL_COLOR_ATTACHMENT5));
                if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                        != GL30.GL_FRAMEBUFFER_COMPLETE)
                    throw new IllegalStateException("Incomplete shader pack material tile framebuffer");
                GL11.glViewport(0, 0, SIZE, SIZE);
                // Scissoring is switched off so the clears reach the whole tile, not a leftover
                // scissor box.
                if (scissor)
                    GL11.glDisable(GL11.GL_SCISSOR_TEST);
                // Clearing inside materialWrites matters because glClearBuffer obeys write masks;
                // a masked channel would keep the previous tile's data.
                materialWrites(() -> {
                    FloatBuffer clear = stack.callocFloat(4);
                    for (int output : OUTPUTS)
                        GL30.glClearBufferfv(GL11.GL_COLOR, output, clear);
                    // The zeroed buffer is reused for depth, where only element 0 counts: 0.0
                    // under reversed depth, 1.0 otherwise.
                    clear.put(0, reverseDepth ? 0.0f : 1.0f);
                    GL30.glClearBufferfv(GL11.GL_DEPTH, 0, clear);
                });
                record.accept(framebuffer);
            } finally {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
                GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
                if (scissor)
                    GL11.glEnable(GL11.GL_SCISSOR_TEST);
            }
        }
    }

    // Enables full colour and depth writes and disables blending on the material outputs
    // while raster runs, then restores the previous state.
    static void materialWrites(Runnable raster) {
        boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer channels = stack.malloc(4);
            int[] previous = new int[OUTPUTS.length];
            // Bits 0 to 3 of previous[i] hold the red, green, blue and alpha write flags, and bit
            // 4 (16) records whether blending was on. An output writing only red and green with
            // blending stores 1|2|16 = 19; 19 & 15 = 3, so its mask is opened and later restored
            // as (true, true, false, false) with blending re-enabled.
            for (int i = 0; i < OUTPUTS.length; i++) {
                int output = OUTPUTS[i];
                GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, output, channels);
                for (int channel = 0; channel < 4; channel++)
                    if (channels.get(channel) != 0)
                        previous[i] |= 1 << channel;
                if (GL30.glIsEnabledi(GL11.GL_BLEND, output)) {
                    previous[i] |= 16;
                    GL30.glDisablei(GL11.GL_BLEND, output);
                }
                if ((previous[i] & 15) != 15)
                    GL30.glColorMaski(output, true, true, true, true);
            }
            if (!depthMask)
                GL11.glDepthMask(true);
            try {
                raster.run();
            } finally {
                if (!depthMask)
                    GL11.glDepthMask(false);
                for (int i = 0; i < OUTPUTS.length; i++) {
                    int output = OUTPUTS[i];
                    int mask = previous[i];
                    if ((mask & 15) != 15)
                        GL30.glColorMaski(output, (mask & 1) != 0, (mask & 2) != 0,
                                (mask & 4) != 0, (mask & 8) != 0);
                    if ((mask & 16) != 0)
                        GL30.glEnablei(GL11.GL_BLEND, output);
                }
            }
        }
    }

    /**
     * Binds the colour array on unit first and the depth texture on unit second, each with sampler
     * 0 so the textures' own nearest and clamp settings apply. After draw it restores both units'
     * textures and samplers and the active unit.
     */
    static void sample(Tile image, int first, int second, Runnable draw) {
        int previousUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + first);
        int previousPlanes = GL11.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
        int previousPlaneSampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        GL33.glBindSampler(first, 0);
        GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, image.planes());
        GL13.glActiveTexture(GL13.GL_TEXTURE0 + second);
        int previousDepth = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int previousDepthSampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
        GL33.glBindSampler(second, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, image.depth());
        try {
            draw.run();
        } finally {
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + second);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previousDepth);
            GL33.glBindSampler(second, previousDepthSampler);
            GL13.glActiveTexture(GL13.GL_TEXTURE0 + first);
            GL11.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, previousPlanes);
            GL33.glBindSampler(first, previousPlaneSampler);
            GL13.glActiveTexture(previousUnit);
        }
    }

    @Override
    public void close() {
        // Resetting to 0 lets a later record create a new framebuffer; existing Tiles are
        // untouched.
        if (framebuffer != 0)
            GL30.glDeleteFramebuffers(framebuffer);
        framebuffer = 0;
    }
}
