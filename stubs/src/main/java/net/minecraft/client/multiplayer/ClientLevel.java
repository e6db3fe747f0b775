// Stand-in for the client's level.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** Advances the level by one game tick. */
    public void m_104726_() {
        gameTime++;
    }
}
