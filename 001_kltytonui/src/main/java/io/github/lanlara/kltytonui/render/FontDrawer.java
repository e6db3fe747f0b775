/*
 * Measures text with AWT metrics of one fixed font and draws it from cached textures, one per
 * exact string. A string without one is rasterized on a background task; until that is done draw
 * skips it and marks the paint incomplete, then uploads the image and queues a tinted quad through
 * Base.
 */
package io.github.lanlara.kltytonui.render;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

/** Single-line text: measured with the UI font and rasterized off the client thread into textures. */
public final class FontDrawer {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    /**
     * Metrics come from a throwaway 1x1 image, so measuring needs no window or GL context.
     */
    private static final FontMetrics METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(FONT);
    private static final int MAX_TEXTURES = 512;
    /**
     * computeIfAbsent keeps one raster job per string even when it is drawn over many frames
     * before finishing.
     */
    private static final Map<String, CompletableFuture<BufferedImage>> RASTERS = new HashMap<>();
    /** Text → texture id, width, height. */
    private static final Map<String, int[]> TEXTURES = new HashMap<>();
    private static boolean complete = true;

    private FontDrawer() {
    }

    public static double lineHeight() {
        return METRICS.getHeight();
    }

    /** Max-content width, or with min the longest word's. */
    public static double width(String text, boolean min) {
        if (!min) return METRICS.stringWidth(text);
        int widest = 0;
        // For min, the widest run between whitespace counts; leading whitespace only adds an empty
        // word of width 0.
        for (String word : text.split("\\s+")) widest = Math.max(widest, METRICS.stringWidth(word));
        return widest;
    }

    public static void beginPaintCompletenessTracking() {
        complete = true;
    }

    /** False when some text was left out of the paint because its raster was not ready yet. */
    public static boolean endPaintCompletenessTracking() {
        return complete;
    }

    public static void draw(Matrix4f pose, String text, float x, float y, int argb) {
        int[] texture = TEXTURES.get(text);
        if (texture == null) {
            CompletableFuture<BufferedImage> raster = RASTERS.computeIfAbsent(text, t -> CompletableFuture.supplyAsync(() -> rasterize(t)));
            if (!raster.isDone()) {
                complete = false;
                return;
            }
            RASTERS.remove(text);
            // Reaching the cap flushes pending quads, which may still use the textures, then
            // deletes all 512; they are rasterized again on their next use.
            if (TEXTURES.size() >= MAX_TEXTURES) {
                Base.commitDraws();
                for (int[] old : TEXTURES.values()) GL11.glDeleteTextures(old[0]);
                TEXTURES.clear();
            }
            TEXTURES.put(text, texture = upload(raster.join()));
        }
        // The raster is white, so argb alone sets the colour; the quad is the raster's pixel size.
        Base.quad(pose, x, y, x + texture[1], y + texture[2], argb, texture[0], 0, 0, 1, 1);
    }

    private static BufferedImage rasterize(String text) {
        // Width is at least 1 so an empty string still gives a valid image; the baseline sits at
        // the ascent.
        BufferedImage image = new BufferedImage(Math.max(1, METRICS.stringWidth(text)), METRICS.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(FONT);
        graphics.setColor(Color.WHITE);
        graphics.drawString(text, 0, METRICS.getAscent());
        graphics.dispose();
        return image;
    }

    private static int[] upload(BufferedImage image) {
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int id = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        int w = image.getWidth(), h = image.getHeight();
        // getRGB yields 0xAARRGGBB ints; BGRA with the reversed packed type reads each int whole,
        // so channels land right on any byte order.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV,
                image.getRGB(0, 0, w, h, null, 0, w));
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        return new int[] {id, w, h};
    }
}
