// Stand-in for the game's block list: air, stone, grass, oak leaves, water, snow layers and the blocks navigation avoids.
package net.minecraft.world.level.block;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block f_50016_ = new Block(false, FluidState.EMPTY); // air
    public static final Block f_50069_ = new Block(MapColor.f_283947_, true, FluidState.EMPTY); // stone
    public static final Block f_50440_ = new Block(MapColor.f_283824_, true, FluidState.EMPTY); // grass block
    public static final Block f_50050_ = new LeavesBlock(); // oak leaves
    public static final Block f_49990_ = new Block(MapColor.f_283864_, false, new FluidState(FluidTags.f_13131_, 8 / 9F)); // water source
    public static final Block f_50125_ = new SnowLayerBlock();
    public static final Block f_50083_ = new Block(false, FluidState.EMPTY); // fire
    public static final Block f_50084_ = new Block(false, FluidState.EMPTY); // soul fire
    public static final Block f_152499_ = new Block(false, FluidState.EMPTY); // powder snow
    public static final Block f_50450_ = new Block(true, FluidState.EMPTY); // magma block
    public static final Block f_50683_ = new Block(true, FluidState.EMPTY); // campfire
    public static final Block f_50684_ = new Block(true, FluidState.EMPTY); // soul campfire
    public static final Block f_50128_ = new Block(true, FluidState.EMPTY); // cactus
    public static final Block f_50685_ = new Block(false, FluidState.EMPTY); // sweet berry bush

    private Blocks() {}
}
