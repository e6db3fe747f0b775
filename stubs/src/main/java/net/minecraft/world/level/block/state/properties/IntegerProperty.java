// Stand-in for the game's integer block state property.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name) {
        super(name);
    }

    public static IntegerProperty m_61631_(String name, int min, int max) {
        // min and max are ignored here, unlike the game.
        return new IntegerProperty(name);
    }
}
