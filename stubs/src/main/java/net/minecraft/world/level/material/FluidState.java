// Stand-in for the game's fluid state: the fluid's tag (null for none) and its own surface height in the block.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null, 0);
    private final TagKey<Fluid> tag;
    private final float height;

    public FluidState(TagKey<Fluid> tag, float height) {
        this.tag = tag;
        this.height = height;
    }

    /** The block of the fluid: water, the only fluid here, or air for none. */
    public BlockState m_76188_() {
        return (tag == null ? Blocks.f_50016_ : Blocks.f_49990_).m_49966_();
    }

    public boolean m_76178_() {
        return tag == null;
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        return tag.equals(this.tag);
    }

    /** A full block under the same fluid, else the fluid's own height. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        return tag != null && level.m_6425_(pos.m_7494_()).m_205070_(tag) ? 1 : height;
    }
}
