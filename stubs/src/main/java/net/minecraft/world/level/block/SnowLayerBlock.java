// Stand-in for the game's snow layer block: 1 to 8 layers of an eighth of a block, colliding one layer lower.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class SnowLayerBlock extends Block {
    public static final IntegerProperty f_56581_ = IntegerProperty.m_61631_("layers", 1, 8);

    SnowLayerBlock() {
        super(false, FluidState.EMPTY, Map.<Property<?>, Comparable<?>>of(f_56581_, 1));
    }

    @Override
    public List<AABB> collision(BlockState state) {
        int layers = state.m_61143_(f_56581_);
        return layers == 1 ? List.of() : List.of(new AABB(0, 0, 0, 1, (layers - 1) / 8.0, 1));
    }
}
