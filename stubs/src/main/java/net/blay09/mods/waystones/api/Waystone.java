// Stand-in for Waystones' waystone: its id, dimension, position and name.
package net.blay09.mods.waystones.api;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface Waystone {
    UUID getWaystoneUid();

    ResourceKey<Level> getDimension();

    BlockPos getPos();

    Component getName();
}
