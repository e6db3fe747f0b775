// Stand-in for the game's block access with biome tints, as block renderers read it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    int m_6171_(BlockPos pos, ColorResolver resolver);
}
