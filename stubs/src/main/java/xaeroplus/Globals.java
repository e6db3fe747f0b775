// Stand-in for XaeroPlus's globals: the dimension its map shows (the player's) and its draw manager.
package xaeroplus;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import xaeroplus.feature.render.DrawManager;

public final class Globals {
    public static final DrawManager drawManager = new DrawManager();

    public static ResourceKey<Level> getCurrentDimensionId() {
        return Minecraft.m_91087_().f_91073_.m_46472_();
    }
}
