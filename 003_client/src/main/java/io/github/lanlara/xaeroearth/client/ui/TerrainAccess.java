/*
 * Holds the terrain renderer shared by map screens and helpers that save the current scene's
 * colour into a cached texture target and copy it back later. The cached target is reused while
 * the scene size stays the same and recreated when it changes. Copies run inside a
 * KuiMapRenderState scope. captureMapDepth and depthTarget dereference renderer, so a subclass
 * must have assigned it first.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.picking.MapDepthPicker;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Shared renderer state and framebuffer helpers for map screens. */
abstract class TerrainAccess {
  protected static NativeTerrainScene renderer;
  /**
   * Cached copy of the scene; it lives until releaseWorldBackground and is reused across frames.
   */
  private static TextureTarget background;

  protected static void saveWorldBackground(RenderTarget scene) {
    try (var ignored = new KuiMapRenderState(null)) {
      // Recreated whenever the scene's size differs from the cached copy.
      if (background == null
          || background.f_83915_ != scene.f_83915_
          || background.f_83916_ != scene.f_83916_) {
        releaseWorldBackground();
        background = new TextureTarget(scene.f_83915_, scene.f_83916_, false, Minecraft.f_91002_);
      }
      copy(scene, background);
    }
  }

  protected static boolean restoreWorldBackground(RenderTarget scene) {
    // False when nothing was saved or the sizes differ, leaving the caller to redraw.
    if (background == null
        || background.f_83915_ != scene.f_83915_
        || background.f_83916_ != scene.f_83916_) return false;
    try (var ignored = new KuiMapRenderState(null)) {
      copy(background, scene);
    }
    return true;
  }

  private static void copy(RenderTarget src, RenderTarget dst) {
    // Scissor test would clip the blit, so it is lifted for the copy.
    boolean scissored = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    if (scissored) GL11.glDisable(GL11.GL_SCISSOR_TEST);
    // Read from the source and draw into the destination.
    GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, src.f_83920_);
    GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, dst.f_83920_);
    try {
      // Copies colour only with nearest sampling; callers keep the sizes equal, so nothing is
      // scaled.
      GL30.glBlitFramebuffer(
          0, 0, src.f_83915_, src.f_83916_,
          0, 0, dst.f_83915_, dst.f_83916_,
          GL30.GL_COLOR_BUFFER_BIT, GL30.GL_NEAREST);
    } finally {
      // Restored in finally, so the scissor state survives a failed blit.
      if (scissored) GL11.glEnable(GL11.GL_SCISSOR_TEST);
    }
  }

  protected static void releaseWorldBackground() {
    if (background != null) {
      background.m_83930_();
      background = null;
    }
  }

  protected static RenderTarget mainTarget(Minecraft minecraft) {
    return minecraft.m_91385_();
  }

  protected static void captureMapDepth(
      RenderTarget target, MapDepthPicker picker, MapDepthPicker.View view, double x,
      double y) {
    // The map depth target is bound by the render state while the picker reads the framebuffer.
    try (var ignored = new KuiMapRenderState(target, renderer.depthTarget())) {
      picker.captureFramebuffer(
          target.f_83920_, view, target.f_83915_, target.f_83916_,
          false, x, y);
    }
  }

  public static KuiMapDepthTarget depthTarget() { return renderer.depthTarget(); }
}
