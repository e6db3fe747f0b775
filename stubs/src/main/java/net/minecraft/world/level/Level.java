// Stand-in for the game's level.
package net.minecraft.world.level;

public class Level {
    protected long gameTime;

    public long m_46467_() {
        return gameTime;
    }
}
