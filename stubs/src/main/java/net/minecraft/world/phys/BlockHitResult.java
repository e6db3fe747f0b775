// Stand-in for the game's block ray hit: where, and which face (null on a miss).
package net.minecraft.world.phys;

import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Type type;
    private final Direction face;

    public BlockHitResult(Type type, Vec3 location, Direction face) {
        super(location);
        this.type = type;
        this.face = face;
    }

    @Override
    public Type m_6662_() {
        return type;
    }

    public Direction m_82434_() {
        return face;
    }
}
