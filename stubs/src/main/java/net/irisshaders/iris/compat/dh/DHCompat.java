// Stand-in for Iris's Distant Horizons link: without that mod, the game's render distance in blocks.
package net.irisshaders.iris.compat.dh;

import net.minecraft.client.Minecraft;

public final class DHCompat {
    private DHCompat() {}

    public static int getRenderDistance() {
        return Minecraft.m_91087_().f_91066_.m_193772_() * 16;
    }
}
