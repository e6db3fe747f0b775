// Stand-in for the player's abilities: flying now, and allowed to fly (creative).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35935_;
    public boolean f_35936_;

    /**
     * Always 0.05, the game's default, with no setter to change it.
     */
    public float m_35942_() {
        return 0.05F;
    }
}
