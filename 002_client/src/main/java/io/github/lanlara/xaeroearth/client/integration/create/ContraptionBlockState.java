/*
 * Reads the state and saved tag from a contraption block entry that is passed as a plain Object.
 * Any other type fails with ClassCastException.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

final class ContraptionBlockState {
    static BlockState state(Object info) {
        return ((StructureTemplate.StructureBlockInfo) info).state();
    }

    static CompoundTag data(Object info) {
        return ((StructureTemplate.StructureBlockInfo) info).nbt();
    }

    private ContraptionBlockState() {
    }
}
