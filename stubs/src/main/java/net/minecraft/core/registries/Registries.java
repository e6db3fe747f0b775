// Stand-in for the game's registry keys.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/**
 * Only the biome registry key exists here.
 */
public final class Registries {
    public static final ResourceKey<Registry<Biome>> f_256952_ = ResourceKey.m_135788_(new ResourceLocation("minecraft", "worldgen/biome"));

    private Registries() {}
}
