// Stand-in for Iris's block settings: the pack's block ids from its block.properties; the stand-in's packs have none.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import net.minecraft.world.level.block.state.BlockState;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();
    private Object2IntMap<BlockState> blockStateIds;

    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }
}
