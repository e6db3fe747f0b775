/*
 * Reads the block state and data tag out of a structure template block entry that callers hold
 * only as Object, casting on each access.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

final class ContraptionBlockState {
    static BlockState state(Object info) {
        return ((StructureTemplate.StructureBlockInfo) info).f_74676_();
    }

    static CompoundTag data(Object info) {
        return ((StructureTemplate.StructureBlockInfo) info).f_74677_();
    }

    private ContraptionBlockState() {
    }
}
