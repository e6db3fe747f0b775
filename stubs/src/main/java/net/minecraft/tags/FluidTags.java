// Stand-in for the game's fluid tags.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> f_13131_ = new TagKey<>("water");
    public static final TagKey<Fluid> f_13132_ = new TagKey<>("lava");

    private FluidTags() {}
}
