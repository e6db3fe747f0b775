// Stand-in for the game's biome colour resolvers.
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;

public final class BiomeColors {
    public static final ColorResolver f_108789_ = Biome::m_47464_;
    public static final ColorResolver f_108790_ = (biome, x, z) -> biome.m_47542_();
    public static final ColorResolver f_108791_ = (biome, x, z) -> biome.m_47560_();

    private BiomeColors() {}
}
