/*
 * Collects 16×16 chunk highlight colors published on one thread while a PublishedHighlights scope
 * is open, blending overlapping publications into one ARGB image per chunk. Creating an instance
 * makes it the thread's current collector, and close puts back whichever collector was current
 * before, so scopes nest and suit try-with-resources. accept writes into the innermost open scope
 * and does nothing when none is open. snapshot then returns the chunks that ended up with at least
 * one visible pixel.
 */
package io.github.lanlara.xaeroearth.client.integration.xaero.highlight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PublishedHighlights implements AutoCloseable {
    public record Chunk(int x, int z, int[] argb) {
    }

    public interface Texture {
        List<Chunk> earth$publishedHighlights();
    }

    private static final ThreadLocal<PublishedHighlights> CURRENT = new ThreadLocal<>();
    /**
     * Field initializers run before the constructor body, so this captures the enclosing scope
     * before the constructor replaces it.
     */
    private final PublishedHighlights previous = CURRENT.get();
    private Map<Long, Chunk> chunks;

    public PublishedHighlights() {
        CURRENT.set(this);
    }

    public static void accept(int x, int z, int[] rgba) {
        var publication = CURRENT.get();
        // Input must be exactly 256 pixels in RGBA order, with alpha in the low byte; anything
        // else is dropped silently.
        if (publication == null || rgba == null || rgba.length != 16 * 16) return;
        if (publication.chunks == null) publication.chunks = new HashMap<>();
        // Packs x into the high 32 bits and z into the low 32; the mask stops a negative z from
        // sign-extending over x.
        var key = (long) x << 32 | z & 0xffff_ffffL;
        var pixels = publication.chunks.computeIfAbsent(key, ignored -> new Chunk(x, z, new int[16 * 16])).argb();
        for (var index = 0; index < pixels.length; index++) {
            var color = rgba[index];
            // Fully transparent source pixels are skipped. Rotating right by 8 moves the low alpha
            // byte to the top, so 0xFF000080 becomes 0x80FF0000.
            if ((color & 0xff) != 0)
                pixels[index] = over(Integer.rotateRight(color, 8), pixels[index]);
        }
    }

    public List<Chunk> snapshot() {
        if (chunks == null) return List.of();
        var result = new ArrayList<Chunk>(chunks.size());
        for (var chunk : chunks.values()) {
            for (var color : chunk.argb()) {
                // A chunk whose pixels are all still fully transparent, such as one whose
                // publications had no visible pixel, is left out.
                if (color >>> 24 != 0) {
                    result.add(chunk);
                    break;
                }
            }
        }
        return List.copyOf(result);
    }

    private static int over(int source, int destination) {
        var sourceAlpha = source >>> 24;
        var destinationAlpha = destination >>> 24;
        // Source-over blending on non-premultiplied colors; an opaque source or an empty
        // destination yields the source unchanged. Example: source alpha 128 over an opaque
        // destination gives a destination weight of 255·127/255 = 127 and an output alpha of 255,
        // so a red channel of 255 over 0 becomes 255·128/255 ≈ 128.
        if (sourceAlpha == 255 || destinationAlpha == 0) return source;
        var destinationWeight = destinationAlpha * (255 - sourceAlpha) / 255.0f;
        var outputAlpha = sourceAlpha + destinationWeight;
        var red = (Math.round(((source >> 16 & 0xff) * sourceAlpha
                + (destination >> 16 & 0xff) * destinationWeight) / outputAlpha)) << 16;
        var green = (Math.round(((source >> 8 & 0xff) * sourceAlpha
                + (destination >> 8 & 0xff) * destinationWeight) / outputAlpha)) << 8;
        var blue = Math.round(((source & 0xff) * sourceAlpha
                + (destination & 0xff) * destinationWeight) / outputAlpha);
        return (int) Math.round(outputAlpha) << 24 | red | green | blue;
    }

    @Override
    public void close() {
        if (previous == null) CURRENT.remove();
        else CURRENT.set(previous);
    }
}
