// Stand-in for the game's mount that charges a jump (horses).
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    boolean m_7132_();
}
