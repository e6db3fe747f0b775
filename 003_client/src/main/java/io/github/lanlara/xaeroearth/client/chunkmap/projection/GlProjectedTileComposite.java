/*
 * Draws baked tiles into a render target with the projected_tile shader. Each tile's low color,
 * high color and depth are bound to units 0, 1 and 2, with depth testing at LEQUAL and depth
 * writes on. The public draw clips each tile to its grid cell with the scissor test and places it
 * at the cell's screen position. seed, used by the baker, draws one tile over the whole image with
 * scissor off. Texture bindings, sampler bindings, the scissor box and the scissor enable are
 * saved before drawing and restored afterwards.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;

import java.nio.IntBuffer;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

public final class GlProjectedTileComposite implements AutoCloseable {
    /**
     * One tile placement. The view must equal the grid's current view, and the camera position
     * sets the tile's depth shift.
     */
    public record Draw(
        ProjectedGrid.Cell cell,
        ProjectedGrid.View view,
        GlProjectedTileBaker.Tile image,
        double cameraX,
        double cameraY,
        double cameraZ
    ) {}

    /**
     * The shader program and its empty vertex array are created lazily by the first non-empty draw
     * and released in close.
     */
    private KuiMapGlProgram program;
    private int array;

    public void draw(
        RenderTarget target,
        KuiMapDepthTarget depth,
        ProjectedGrid grid,
        float sky,
        List<Draw> draws
    ) {
        draw(target, depth, grid, sky, draws, false);
    }

    /**
     * Package-private path for the baker. It draws a single tile over the entire target with no
     * scissor, offset 0,0 and IMAGE_PIXELS as the tile size.
     */
    void seed(RenderTarget target, KuiMapDepthTarget depth, ProjectedGrid grid, float sky, Draw draw) {
        draw(target, depth, grid, sky, List.of(draw), true);
    }

    private void draw(
        RenderTarget target,
        KuiMapDepthTarget depth,
        ProjectedGrid grid,
        float sky,
        List<Draw> draws,
        boolean entireImage
    ) {
        if (!Minecraft.m_91087_().m_18695_()) {
            throw new IllegalStateException("Projected tile drawing must use the client thread");
        }
        // An empty list returns before any GL state is touched or the program is created.
        if (draws.isEmpty()) {
            return;
        }
        try (KuiMapRenderState state = new KuiMapRenderState(target, depth);
             MemoryStack stack = MemoryStack.stackPush()) {
            if (program == null) {
                program = new KuiMapGlProgram("xaeroearth", "projected_tile");
                array = GL30.glGenVertexArrays();
            }
            int active = GlStateManager._getActiveTexture();
            // Each unit's sampler query has to follow that unit's bind call, because
            // GL_SAMPLER_BINDING reports the sampler on the currently active unit.
            int oldLow = bind(GL13.GL_TEXTURE0, 0);
            int oldSampler0 = unbindSampler(0);
            int oldHigh = bind(GL13.GL_TEXTURE1, 0);
            int oldSampler1 = unbindSampler(1);
            int oldDepth = bind(GL13.GL_TEXTURE2, 0);
            int oldSampler2 = unbindSampler(2);
            // The scissor box is read into stack memory so the finally block can restore it.
            // Per-cell clips overwrite the box for each draw.
            IntBuffer scissor = stack.mallocInt(4);
            boolean wasScissored = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            try {
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.depthMask(true);
                RenderSystem.disableCull();
                RenderSystem.disableBlend();
                if (entireImage) {
                    GlStateManager._disableScissorTest();
                } else {
                    GlStateManager._enableScissorTest();
                }
                program.bind();
                program.sampler("LowColor", 0);
                program.sampler("HighColor", 1);
                program.sampler("TileDepth", 2);
                GlStateManager._glBindVertexArray(array);
                for (Draw draw : draws) {
                    // A draw baked for another view is rejected mid-loop. The finally block still
                    // restores all saved state.
                    if (!grid.view().equals(draw.view())) {
                        throw new IllegalArgumentException("Projected image view changed");
                    }
                    if (!entireImage) {
                        // Draws whose cell has no visible clip are skipped. Otherwise the scissor
                        // limits output to that cell's rectangle.
                        ProjectedDrawCoverage.Clip clip = grid.clip(draw.cell());
                        if (clip == null) {
                            continue;
                        }
                        GlStateManager._scissorBox(clip.x(), clip.y(), clip.width(), clip.height());
                    }
                    setTexture(GL13.GL_TEXTURE0, draw.image().lowColor());
                    setTexture(GL13.GL_TEXTURE1, draw.image().highColor());
                    setTexture(GL13.GL_TEXTURE2, draw.image().depth());
                    // Seeding places the image at the origin, while normal draws use the cell's
                    // screen position from the grid.
                    float x = entireImage ? 0F : (float) grid.cellScreenX(draw.cell().x());
                    float y = entireImage ? 0F : (float) grid.cellScreenY(draw.cell().y());
                    program.vector("Rect", x, y, target.f_83915_, target.f_83916_);
                    // Depth shift for the camera position the tile was baked from, as computed by
                    // the grid.
                    float shift = (float) grid.depthOffsetFrom(
                        draw.cameraX(), draw.cameraY(), draw.cameraZ(), false
                    );
					// The third value is the tile's pixel size: IMAGE_PIXELS for seeding,
					// TILE_PIXELS otherwise. The last value is 0 when seeding and 1 for clipped
					// draws.
					program.vector("TileParams", sky, shift, entireImage
						? ProjectedGrid.IMAGE_PIXELS
						: ProjectedGrid.TILE_PIXELS, entireImage ? 0F : 1F);
                    // Three vertices from an empty vertex array, so the shader builds the triangle
                    // and uses Rect to place it.
                    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3);
                }
            } finally {
                GlStateManager._scissorBox(scissor.get(0), scissor.get(1), scissor.get(2), scissor.get(3));
                if (wasScissored) {
                    GlStateManager._enableScissorTest();
                } else {
                    GlStateManager._disableScissorTest();
                }
                setTexture(GL13.GL_TEXTURE2, oldDepth);
                GL33.glBindSampler(2, oldSampler2);
                setTexture(GL13.GL_TEXTURE1, oldHigh);
                GL33.glBindSampler(1, oldSampler1);
                setTexture(GL13.GL_TEXTURE0, oldLow);
                GL33.glBindSampler(0, oldSampler0);
                GlStateManager._activeTexture(active);
            }
        }
    }

	/**
	 * Works only when unit is already the active texture unit, because the query reads the active
	 * unit's sampler while the bind targets unit.
	 */
	private static int unbindSampler(int unit) {
		int previous = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
		GL33.glBindSampler(unit, 0);
		return previous;
	}

    /**
     * Leaves unit active and returns the texture that was bound there before.
     */
    private static int bind(int unit, int texture) {
        GlStateManager._activeTexture(unit);
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(texture);
        return previous;
    }

    private static void setTexture(int unit, int texture) {
        GlStateManager._activeTexture(unit);
        GlStateManager._bindTexture(texture);
    }

    @Override
    public void close() {
        if (program != null) {
            program.close();
            program = null;
        }
        if (array != 0) {
            GL30.glDeleteVertexArrays(array);
            array = 0;
        }
    }
}
