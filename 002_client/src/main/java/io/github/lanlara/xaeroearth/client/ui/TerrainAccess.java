package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.picking.MapDepthPicker;

import net.minecraft.client.Minecraft;

/**
 * State and framebuffer helpers shared by the map screens that render the embedded terrain view.
 */
abstract class TerrainAccess {
    /**
     * Shared by every subclass screen; a single static renderer serves all of them.
     */
    protected static NativeTerrainScene renderer;

    /** Saved copy of the world framebuffer shown behind the transparent map. */
    private static TextureTarget background;

    /**
     * Copy the live colour buffer into the cached background target, recreating the target when the
     * size or format changed.
     */
    protected static void saveWorldBackground(RenderTarget scene) {
        // The format is compared too, because a copy between targets of different formats is not
        // attempted.
        if (background == null || background.width != scene.width
                || background.height != scene.height
                || background.getColorTexture().getFormat()
                != scene.getColorTexture().getFormat()) {
            releaseWorldBackground();
            background = new TextureTarget("Earth transparent map background", scene.width,
                    scene.height, false, scene.getColorTexture().getFormat());
        }
        // Copies the full source size; the size check above keeps source and target equal.
        copy(scene, background);
    }

    /**
     * Copy the saved background colour back into the live framebuffer; false when none is saved
     * for this size.
     */
    protected static boolean restoreWorldBackground(RenderTarget scene) {
        // Only the size is checked here; a format change since the save is not detected.
        if (background == null || background.width != scene.width || background.height != scene.height) {
            return false;
        }
        copy(background, scene);
        return true;
    }

    private static void copy(RenderTarget src, RenderTarget dst) {
        // Full colour texture copy at mip level 0 from the origin; depth is left untouched.
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(src.getColorTexture(),
                dst.getColorTexture(), 0, 0, 0, 0, 0, src.width, src.height);
    }

    protected static void releaseWorldBackground() {
        if (background != null) {
            background.destroyBuffers();
            background = null;
        }
    }

    protected static RenderTarget mainTarget(Minecraft minecraft) {
        return minecraft.gameRenderer.mainRenderTarget();
    }

    /**
     * Hand the target's depth texture to the picker when it is an OpenGL texture.
     */
    protected static void captureMapDepth(
            RenderTarget target,
            MapDepthPicker picker,
            MapDepthPicker.View view,
            double x,
            double y
    ) {
        // Non-OpenGL depth textures are skipped silently, leaving the picker without a capture.
        if (target.getDepthTexture() instanceof GlTexture depth) {
            picker.captureTexture(depth.glId(), view, target.width, target.height,
                    true, x, y);
        }
    }
}
