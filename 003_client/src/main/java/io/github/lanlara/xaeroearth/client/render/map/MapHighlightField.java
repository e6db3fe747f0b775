/*
 * Turns chunk highlight tints into one int array laid out as a texture, so a shader can look up a
 * chunk's tint by its coordinates. The array starts with an open-addressing hash table and
 * continues with the tint data it points to. build keeps one tint per area and drops fully
 * transparent ones, buildPublished keeps each chunk's whole tint array; both return null when
 * nothing is left.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import io.github.lanlara.xaeroearth.client.integration.xaero.highlight.PublishedHighlights;

import java.util.ArrayList;
import java.util.List;

public record MapHighlightField(int width, int height, int mask, int probes, int[] pixels) {
    public record Area(int chunkX, int chunkZ, int argb) {}
    private record Samples(int x, int z, int[] argb) {}

    public static MapHighlightField build(List<Area> areas) {
        ArrayList<Samples> samples = new ArrayList<>(areas.size());
        for (Area area : areas) if (area.argb() >>> 24 != 0) samples.add(new Samples(area.chunkX(), area.chunkZ(), new int[] {area.argb()}));
        return texture(samples);
    }

    public static MapHighlightField buildPublished(List<PublishedHighlights.Chunk> chunks) {
        ArrayList<Samples> samples = new ArrayList<>(chunks.size());
        for (PublishedHighlights.Chunk chunk : chunks) samples.add(new Samples(chunk.x(), chunk.z(), chunk.argb()));
        return texture(samples);
    }

    // Lays out an open-addressing table of (x, z, data offset) triples followed by the tint data.
    private static MapHighlightField texture(List<Samples> chunks) {
        if (chunks.isEmpty()) return null;
        // Slot count is 2 to 4 times the chunk count, so the table is at most half full: 5 chunks
        // give 16 slots and 48 header ints, and with one tint each 53 ints, which is 2 rows of 48.
        int slots = Integer.highestOneBit(chunks.size()) * 4;
        int columns = Math.min(256, slots);
        int mask = slots - 1;
        int width = columns * 3;
        int offset = slots * 3;
        int length = offset;
        for (Samples chunk : chunks) length += chunk.argb().length;
        int rows = (length + width - 1) / width;
        int[] pixels = new int[width * rows];
        int probes = 0;
        for (Samples chunk : chunks) {
            int slot = hash(chunk.x(), chunk.z()) & mask, steps = 1;
            // A zero offset marks an empty slot, which works because data offsets start at slots *
            // 3 and are never zero; a repeated coordinate stops on its old slot and overwrites it.
            while (pixels[slot * 3 + 2] != 0 && (pixels[slot * 3] != chunk.x() || pixels[slot * 3 + 1] != chunk.z())) {
                slot = (slot + 1) & mask;
                ++steps;
            }
            // probes keeps the longest chain, bounding how many slots a lookup has to check.
            probes = Math.max(probes, steps);
            pixels[slot * 3] = chunk.x();
            pixels[slot * 3 + 1] = chunk.z();
            // A negative offset marks a chunk with one tint per block column.
            pixels[slot * 3 + 2] = chunk.argb().length == 256 ? -offset : offset;
            for (int tint : chunk.argb()) pixels[offset++] = swapRedBlue(tint);
        }
        return new MapHighlightField(width, rows, mask, probes, pixels);
    }

    // Swaps the red and blue channels, keeping alpha and green.
    public static int swapRedBlue(int color) { return (color & 0xff00ff00) | ((color & 0xff) << 16) | ((color >>> 16) & 0xff); }

    // Integer hash of chunk coordinates used to pick the starting slot.
    private static int hash(int x, int z) {
        int value = x * 0x9e3779b9 ^ z * 0x85ebca6b;
        value = (value ^ value >>> 16) * 0x7feb352d;
        return value ^ value >>> 15;
    }
}
