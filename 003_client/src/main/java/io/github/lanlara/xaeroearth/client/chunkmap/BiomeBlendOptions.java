package io.github.lanlara.xaeroearth.client.chunkmap;

import net.minecraft.client.Minecraft;

/**
 * Holds only a static lookup; the private constructor keeps it from being instantiated.
 */
final class BiomeBlendOptions {

    /** The in-game Biome Blend option radius. */
    static int radius() {
        return Minecraft.m_91087_().f_91066_.m_232121_().m_231551_();
    }

    private BiomeBlendOptions() {
    }
}
