// Stand-in for the game's ray query: a segment, what counts as a block hit (collision shapes) and which fluids count (any).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    final Vec3 from, to;

    /**
     * Block, fluid and entity are ignored; the game honours them.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public enum Block { COLLIDER }

    public enum Fluid { ANY }
}
