/*
 * Reads the current biome blend radius from the client's video options.
 */
package io.github.lanlara.xaeroearth.client.chunkmap;

import net.minecraft.client.Minecraft;

final class BiomeBlendOptions {
    static int radius() {
        return Minecraft.getInstance().options.biomeBlendRadius().get();
    }

    private BiomeBlendOptions() {
    }
}
