/*
 * Bakes projected map tiles on the client thread into pairs of offscreen half-float color targets,
 * or fills such pairs from stored images. Both targets of a pair are drawn with the same
 * projection and draws; the low one uses sky value 0 and the high one uses sky value 1. Depth from
 * the high pass is blitted into the low target's depth texture. An alpha-only full-screen pass
 * then writes coverage from that depth into both colors. Tiles come from and return to a LIFO pool
 * of up to 32 entries. Each method that changes texture, sampler, scissor or unpack state reads
 * the old values first and puts them back afterwards.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.render.gl.GlPixelTransferLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public final class GlProjectedTileBaker implements AutoCloseable {
    /**
     * Holds one baked tile. Only low is created with a depth texture, so both colors share that
     * one depth. close is idempotent and releases both targets.
     */
    public static final class Tile implements AutoCloseable {
        private final TextureTarget low;
        private final TextureTarget high;
        private boolean closed;

        private Tile(TextureTarget low, TextureTarget high) {
            this.low = low;
            this.high = high;
        }

        public int lowColor() { return low.m_83975_(); }
        public int highColor() { return high.m_83975_(); }
        /**
         * Depth is always read from low; high has no depth texture of its own.
         */
        public int depth() { return low.m_83980_(); }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            low.m_83930_();
            high.m_83930_();
        }
    }

    /**
     * Caps idle tiles. A recycled tile beyond this count is closed instead of kept.
     */
    private static final int MAX_POOLED = 32;

    private final KuiNativeTerrainRenderer renderer = new KuiNativeTerrainRenderer();
    /**
     * Used as a stack: recycle pushes to the front and acquire pops from the front, so the most
     * recently returned tile is reused first.
     */
    private final ArrayDeque<Tile> pool = new ArrayDeque<>(MAX_POOLED);
    /**
     * Created lazily by the first setCoverage call and released in close; coverageArray is zero
     * until then.
     */
    private KuiMapGlProgram coverage;
    private int coverageArray;
    /**
     * Set by close. After that, recycle closes tiles instead of pooling them.
     */
    private boolean closed;

    /**
     * Reuses a pooled tile when one is still open, otherwise allocates a low target with depth and
     * a high target without depth.
     */
    private Tile acquire() {
        Tile recycled = pool.pollFirst();
        // A closed tile taken from the pool is dropped here and a fresh pair is built in its
        // place.
        if (recycled != null && !recycled.closed) {
            return recycled;
        }
        TextureTarget low = null;
        TextureTarget high = null;
        try {
            low = target(true);
            high = target(false);
            return new Tile(low, high);
        } catch (RuntimeException | Error failure) {
            if (low != null) {
                low.m_83930_();
            }
            if (high != null) {
                high.m_83930_();
            }
            throw failure;
        }
    }

    /**
     * Null and already-closed tiles are ignored, so returning the same tile twice after closing it
     * does nothing.
     */
    public void recycle(Tile tile) {
        if (tile == null || tile.closed) {
            return;
        }
        if (closed || pool.size() >= MAX_POOLED) {
            tile.close();
            return;
        }
        pool.addFirst(tile);
    }

    /**
     * Returns a tile that the caller owns; it goes back through recycle or close. Any failure
     * closes the partly built tile and rethrows. When previous is non-null, each target is first
     * seeded with that tile's whole image through composite.
     */
    public Tile bake(
        ProjectedGrid grid,
        ProjectedGrid.Cell cell,
        List<KuiNativeTerrainRenderer.Draw> draws,
        GlProjectedTileComposite composite,
        GlProjectedTileComposite.Draw previous
    ) {
        requireClientThread();
        Tile tile = null;
        try {
            try (KuiMapRenderState graphics = new KuiMapRenderState(null)) {
                // The scissor test is switched off so the clears and draws cover the whole tile.
                // The inner finally turns it back on before the render state closes.
                boolean wasScissored = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
                if (wasScissored) {
                    GlStateManager._disableScissorTest();
                }
                try {
                    tile = acquire();
                    Matrix4f projection = grid.tileProjection(cell);
                    render(tile.low, projection, draws, 0F, composite, grid, previous);
                    render(tile.high, projection, draws, 1F, composite, grid, previous);
                    // Must run after both renders and before setCoverage, because coverage reads
                    // the low depth texture that this blit fills.
                    copyDepth(tile);
                    // Both calls read low's depth, so the low and high colors get the same
                    // coverage alpha.
                    setCoverage(tile.low, tile.low.m_83980_());
                    setCoverage(tile.high, tile.low.m_83980_());
                    return tile;
                } finally {
                    if (wasScissored) {
                        GlStateManager._enableScissorTest();
                    }
                }
            }
        } catch (RuntimeException | Error failure) {
            if (tile != null) {
                tile.close();
            }
            throw failure;
        }
    }

	/**
	 * Copies only the depth buffer, using nearest filtering, over the full IMAGE_PIXELS square. It
	 * reads through tile.high's framebuffer under a render state that pairs it with the renderer's
	 * depth target, and writes into tile.low's framebuffer.
	 */
	private void copyDepth(Tile tile) {
        try (KuiMapRenderState state = new KuiMapRenderState(tile.high, renderer.depthTarget())) {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, tile.high.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, tile.low.f_83920_);
            GL30.glBlitFramebuffer(
                0, 0, ProjectedGrid.IMAGE_PIXELS, ProjectedGrid.IMAGE_PIXELS,
                0, 0, ProjectedGrid.IMAGE_PIXELS, ProjectedGrid.IMAGE_PIXELS,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST
            );
        }
    }

    /**
     * Rewrites only the alpha channel of target with the projected_coverage shader, sampling the
     * depth texture on unit 0. Depth test, depth writes, culling and blending are off, so nothing
     * else in the target changes.
     */
    private void setCoverage(TextureTarget target, int depth) {
        try (KuiMapRenderState state = new KuiMapRenderState(target, renderer.depthTarget())) {
            if (coverage == null) {
                coverage = new KuiMapGlProgram("xaeroearth", "projected_coverage");
                coverageArray = GL30.glGenVertexArrays();
            }
            // The active unit is set to 0 before both queries, so the texture and sampler values
            // saved here belong to unit 0, which is the unit the finally block restores.
            int active = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int sampler = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
            try {
                // Unbinding the sampler object makes the depth texture's own parameters apply
                // while it is sampled.
                GL33.glBindSampler(0, 0);
                GlStateManager._bindTexture(depth);
                RenderSystem.disableDepthTest();
                RenderSystem.depthMask(false);
                RenderSystem.disableCull();
                RenderSystem.disableBlend();
                RenderSystem.colorMask(false, false, false, true);
                coverage.bind();
                coverage.sampler("TileDepth", 0);
                GlStateManager._glBindVertexArray(coverageArray);
                // Three vertices are drawn from an empty vertex array, so the shader must generate
                // the triangle's positions itself.
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
            } finally {
                GL33.glBindSampler(0, sampler);
                GlStateManager._bindTexture(previous);
                GlStateManager._activeTexture(active);
            }
        }
    }

    /**
     * The inverse of readback: fills a pooled tile directly from a stored image. It rejects images
     * with reverse depth or a color format other than RGBA16F. The caller owns the returned tile,
     * and on failure the tile is closed.
     */
    public Tile upload(ProjectedTileStore.Image image) {
        requireClientThread();
        if (image.reverseDepth()) {
			throw new IllegalArgumentException("OpenGL projected images require forward depth");
		}
        if (image.colorFormat() != ProjectedTileStore.Image.ColorFormat.RGBA16F) {
			throw new IllegalArgumentException("OpenGL projected images require half-float color");
		}
        Tile tile = null;
        try (KuiMapRenderState graphics = new KuiMapRenderState(null)) {
            tile = acquire();
            int active = GlStateManager._getActiveTexture();
            GlStateManager._activeTexture(GL13.GL_TEXTURE0);
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            int unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            try (GlPixelTransferLayout layout = GlPixelTransferLayout.unpack(ByteOrder.nativeOrder())) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                uploadTexture(tile.low.m_83975_(), GL11.GL_RGBA, GL30.GL_HALF_FLOAT, image.low());
                uploadTexture(tile.high.m_83975_(), GL11.GL_RGBA, GL30.GL_HALF_FLOAT, image.high());
                // Depth is written only into low's depth texture, the one that Tile.depth returns.
                uploadTexture(tile.low.m_83980_(), GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, image.depth());
            } finally {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
                GlStateManager._bindTexture(previous);
                GlStateManager._activeTexture(active);
            }
            return tile;
        } catch (RuntimeException | Error failure) {
            if (tile != null) {
                tile.close();
            }
            throw failure;
        }
    }

    /**
     * Overwrites mip level 0 of the whole IMAGE_PIXELS square, so pixels must hold that many
     * texels in the given format and type.
     */
    private static void uploadTexture(int texture, int format, int type, ByteBuffer pixels) {
        GlStateManager._bindTexture(texture);
        GL11.glTexSubImage2D(
            GL11.GL_TEXTURE_2D, 0, 0, 0,
            ProjectedGrid.IMAGE_PIXELS, ProjectedGrid.IMAGE_PIXELS,
            format, type, pixels
        );
    }

	/**
	 * Clears target to transparent black and depth 1, optionally seeds it from the previous tile,
	 * then draws every terrain draw with its sky value replaced. Depth is read and written through
	 * the renderer's shared depth target.
	 */
	private void render(
        TextureTarget target,
        Matrix4f projection,
        List<KuiNativeTerrainRenderer.Draw> draws,
        float sky,
        GlProjectedTileComposite composite,
        ProjectedGrid grid,
        GlProjectedTileComposite.Draw previous
    ) {
        try (KuiMapRenderState state = new KuiMapRenderState(target, renderer.depthTarget())) {
            // Depth writes must be on here, because a depth clear leaves the buffer unchanged
            // while the depth mask is off.
            RenderSystem.depthMask(true);
            GlStateManager._clearColor(0, 0, 0, 0);
            GlStateManager._clearDepth(1);
            GlStateManager._clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        }

        if (previous != null) {
            composite.seed(target, renderer.depthTarget(), grid, sky, previous);
        }

        // Copies each draw with the same mesh, model-view and chunk mask but with sky as the last
        // value. The caller's list is never changed, so the same draws can be rendered once with
        // sky 0 and once with sky 1.
        ArrayList<KuiNativeTerrainRenderer.Draw> endpoint = new ArrayList<>(draws.size());
        for (KuiNativeTerrainRenderer.Draw draw : draws) {
            endpoint.add(new KuiNativeTerrainRenderer.Draw(
                draw.mesh(), draw.modelView(), draw.chunkMask(), sky
            ));
        }
        renderer.drawOpaque(target, projection, false, endpoint);
    }

    /**
     * Creates a square target and then redefines its color texture as RGBA16F with linear
     * filtering. When depth is true, its depth texture is also redefined as 32-bit float depth.
     * The texture binding and active unit on unit 0 are restored whether creation succeeds or
     * fails.
     */
    private static TextureTarget target(boolean depth) {
        int active = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        TextureTarget target = null;
        try {
            target = new TextureTarget(
                ProjectedGrid.IMAGE_PIXELS,
                ProjectedGrid.IMAGE_PIXELS,
                depth,
                Minecraft.f_91002_
            );
            GlStateManager._bindTexture(target.m_83975_());
            GL11.glTexImage2D(
                GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA16F,
                ProjectedGrid.IMAGE_PIXELS, ProjectedGrid.IMAGE_PIXELS, 0,
                GL11.GL_RGBA, GL30.GL_HALF_FLOAT, (ByteBuffer) null
            );
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            if (depth) {
                GlStateManager._bindTexture(target.m_83980_());
                GL11.glTexImage2D(
                    GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F,
                    ProjectedGrid.IMAGE_PIXELS, ProjectedGrid.IMAGE_PIXELS, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null
                );
            }
            return target;
        } catch (RuntimeException | Error failure) {
            if (target != null) {
                target.m_83930_();
            }
            throw failure;
        } finally {
            GlStateManager._bindTexture(previous);
            GlStateManager._activeTexture(active);
        }
    }

    /**
     * Every public entry point calls this, because GL calls here must come from the thread the
     * client check accepts.
     */
    private static void requireClientThread() {
        if (!Minecraft.m_91087_().m_18695_()) {
            throw new IllegalStateException("Projected tile baking must use the client thread");
        }
    }

    @Override
	public void close() {
        requireClientThread();
        // Set before the pool is drained, so any later recycle closes tiles instead of adding them
        // to the emptied pool.
        closed = true;
        while (!pool.isEmpty()) {
            pool.removeFirst().close();
        }
        if (coverage != null) {
            coverage.close();
            coverage = null;
        }
        if (coverageArray != 0) {
            GL30.glDeleteVertexArrays(coverageArray);
            coverageArray = 0;
        }
        renderer.close();
    }
}
