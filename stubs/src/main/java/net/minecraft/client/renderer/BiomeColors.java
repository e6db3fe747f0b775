// Stand-in for the game's biome colour resolvers.
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;

public final class BiomeColors {
    public static final ColorResolver f_108791_ = (biome, x, z) -> biome.m_47560_();

    private BiomeColors() {}
}
