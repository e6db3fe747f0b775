/*
 * Blends a source raster onto a destination raster by adding their premultiplied channels, with
 * the source's alpha first scaled by a fixed factor. The composite only stores that clamped
 * factor. createContext hands the factor to a stateless record context whose compose walks the
 * overlapping area one row at a time. It reads four samples per pixel, adds source and
 * destination, saturates each sum at 1 and writes the row to dstOut.
 */
package io.github.lanlara.kltytonui.canvas;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Adds premultiplied source and destination channels, then unpremultiplies the
 * result.
 */
final class AdditiveComposite implements Composite {

    private final float alpha;

    AdditiveComposite(float alpha) {
        // The factor is clamped to 0..1, so 1.5 becomes 1 and -0.2 becomes 0, and source alpha is
        // never amplified or negated.
        this.alpha = Math.max(0f, Math.min(1f, alpha));
    }

    @Override
    public CompositeContext createContext(ColorModel src, ColorModel dst, RenderingHints hints) {
        // The colour models and hints are ignored: compose always treats each pixel as four
        // samples with alpha last.
        return new AdditiveCompositeContext(alpha);
    }

    private record AdditiveCompositeContext(float alpha) implements CompositeContext {

        @Override
        public void dispose() {
            // No resources are retained by the context.
        }

        @Override
        public void compose(Raster src, Raster dstIn, WritableRaster dstOut) {
            // Only the overlap of the two rasters is composed, and dstOut is written over the same
            // width and height.
            int width = Math.min(src.getWidth(), dstIn.getWidth());
            int height = Math.min(src.getHeight(), dstIn.getHeight());
            int rowLength = width * 4;
            // Row buffers are allocated once per compose call and reused for every row.
            int[] sourceRow = new int[rowLength];
            int[] destinationRow = new int[rowLength];
            int[] result = new int[rowLength];

            for (int y = 0; y < height; y++) {
                src.getPixels(0, y, width, 1, sourceRow);
                dstIn.getPixels(0, y, width, 1, destinationRow);

                for (int offset = 0; offset < rowLength; offset += 4) {
                    // Example: source alpha sample 128 with factor 0.5 gives sa = 128/255 × 0.5 ≈
                    // 0.251.
                    float sa = sourceRow[offset + 3] / 255f * alpha;
                    float da = destinationRow[offset + 3] / 255f;

                    float sr = sourceRow[offset] / 255f * sa;
                    float sg = sourceRow[offset + 1] / 255f * sa;
                    float sb = sourceRow[offset + 2] / 255f * sa;
                    float dr = destinationRow[offset] / 255f * da;
                    float dg = destinationRow[offset + 1] / 255f * da;
                    float db = destinationRow[offset + 2] / 255f * da;

                    // Sums saturate rather than wrap: two opaque pixels give alpha 1 + 1, clamped
                    // to 1, and reds 0.6 + 0.7 become 1.
                    float outAlpha = clamp01(sa + da);
                    float outRed = clamp01(sr + dr);
                    float outGreen = clamp01(sg + dg);
                    float outBlue = clamp01(sb + db);
                    // Near-zero alpha is written as a fully transparent zero pixel, which avoids
                    // dividing by zero when unpremultiplying.
                    if (outAlpha <= 0.000_001f) {
                        result[offset] = 0;
                        result[offset + 1] = 0;
                        result[offset + 2] = 0;
                        result[offset + 3] = 0;
                    } else {
                        // Unpremultiplies: outRed 0.3 with outAlpha 0.5 gives 0.6 × 255 = 153;
                        // clamp keeps any rounding result within 0..255.
                        result[offset] = clamp(Math.round(outRed / outAlpha * 255f));
                        result[offset + 1] = clamp(Math.round(outGreen / outAlpha * 255f));
                        result[offset + 2] = clamp(Math.round(outBlue / outAlpha * 255f));
                        result[offset + 3] = clamp(Math.round(outAlpha * 255f));
                    }
                }

                dstOut.setPixels(0, y, width, 1, result);
            }
        }

        private static float clamp01(float value) {
            return value < 0f ? 0f : Math.min(value, 1f);
        }

        private static int clamp(int value) {
            return value < 0 ? 0 : Math.min(value, 255);
        }
    }
}
