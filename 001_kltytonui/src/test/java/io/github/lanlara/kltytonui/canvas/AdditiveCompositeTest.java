/*
 * Checks AdditiveComposite by drawing one source pixel over one destination pixel and reading the
 * result back; the cases expect channels to add and clamp at 255, and alpha 0 or below to leave
 * the destination untouched.
 */
package io.github.lanlara.kltytonui.canvas;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class AdditiveCompositeTest {
    private static int draw(int destination, int source, float alpha) {
        BufferedImage canvas = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        canvas.setRGB(0, 0, destination);
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, source);
        Graphics2D graphics = canvas.createGraphics();
        graphics.setComposite(new AdditiveComposite(alpha));
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();
        return canvas.getRGB(0, 0);
    }

    @Test
    void addsPremultipliedChannelsAndSaturates() {
        // Half-alpha red premultiplies to 128 red and 128 alpha; the sum is 256 in each, clamped
        // to 255, giving opaque red.
        assertEquals(0xFFFF0000, draw(0x80FF0000, 0x80FF0000, 1F));
        assertEquals(0xFF00FF00 | 0xFF0000, draw(0xFFFF0000, 0xFF00FF00, 2.5F));
        assertEquals(0x80FF0000, draw(0x80FF0000, 0xFF00FF00, 0F));
        assertEquals(0, draw(0, 0x00FFFFFF, -1F));
    }
}
