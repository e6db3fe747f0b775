// Stand-in for the game's block access with shading, light and biome tints, as block renderers read it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    float m_7717_(Direction direction, boolean shade);

    LevelLightEngine m_5518_();

    /** The game reads this from the light engine; each view here answers it itself. */
    int m_45517_(LightLayer layer, BlockPos pos);

    int m_6171_(BlockPos pos, ColorResolver resolver);
}
