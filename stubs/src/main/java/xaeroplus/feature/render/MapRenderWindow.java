// Stand-in for XaeroPlus's map window: the region the player is in and how many regions around it are drawn.
package xaeroplus.feature.render;

import net.minecraft.client.Minecraft;

public record MapRenderWindow(int windowX, int windowZ, int windowSize) {
    public static MapRenderWindow resolveCurrent() {
        var player = Minecraft.m_91087_().f_91074_;
        return new MapRenderWindow((int) Math.floor(player.m_20185_() / 512), (int) Math.floor(player.m_20189_() / 512), 4);
    }
}
