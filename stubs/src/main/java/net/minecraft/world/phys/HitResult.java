// Stand-in for the game's ray hit result.
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public abstract Type m_6662_();

    public Vec3 m_82450_() {
        return location;
    }

    /**
     * The game also has ENTITY.
     */
    public enum Type { MISS, BLOCK }
}
