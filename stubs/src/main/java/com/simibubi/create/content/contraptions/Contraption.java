// Stand-in for Create's moving structure: its blocks by position in the structure.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class Contraption {
    private final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
        return blocks;
    }
}
