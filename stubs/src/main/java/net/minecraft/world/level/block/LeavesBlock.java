// Stand-in for the game's leaves block: foliage-coloured, solid and tagged as leaves.
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class LeavesBlock extends Block {
    public LeavesBlock() {
        super(MapColor.f_283915_, true, FluidState.EMPTY, BlockTags.f_13035_);
    }
}
