// Stand-in for the game's entity type: its name, size and factory.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final String name;
    private final float width, height;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String name, float width, float height, BiFunction<EntityType<T>, Level, T> factory) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.factory = factory;
    }

    public T m_20615_(Level level) {
        return factory.apply(this, level);
    }

    public String name() {
        return name;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }
}
