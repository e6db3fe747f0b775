/*
 * Checks `ImageRendering`: keyword parsing, the fallback mode, scale factors, and when a mode uses
 * linear filtering.
 */
package io.github.lanlara.kltytonui.style;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ImageRenderingTest {
    @Test
    void keywordsParseAndPixelatedStaysLinearOnlyWhileDownscaling() {
        // Keywords are trimmed and lower-cased, and unknown ones give null.
        assertEquals("crisp-edges", ImageRendering.keyword(" Crisp-Edges "));
        assertNull(ImageRendering.keyword("blurry"));
        assertEquals(ImageRendering.Mode.AUTO, ImageRendering.parse(null));
        // 200/100 gives 2, and a zero first value falls back to 50/100 = 0.5.
        assertEquals(2.0, ImageRendering.scale(200, 50, 100, 100));
        assertEquals(0.5, ImageRendering.scale(0, 50, 100, 100));
        assertFalse(ImageRendering.linearFiltering("crisp-edges", 0.5));
        // "pixelated" filters linearly only below scale 1, so 2 and 0 both turn it off, while an
        // unknown keyword stays linear.
        assertTrue(ImageRendering.linearFiltering("pixelated", 0.5));
        assertFalse(ImageRendering.linearFiltering("pixelated", 2));
        assertFalse(ImageRendering.linearFiltering("pixelated", 0));
        assertTrue(ImageRendering.linearFiltering("unknown", 2));
    }
}
