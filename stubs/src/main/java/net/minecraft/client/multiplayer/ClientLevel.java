// Stand-in for the client's level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Integer, Entity> byId = new HashMap<>();

    /** Advances the level by one game tick. */
    public void m_104726_() {
        gameTime++;
    }

    public void m_104627_(int id, Entity entity) {
        entities.add(entity);
        byId.put(id, entity);
    }

    public Iterable<Entity> m_104735_() {
        return List.copyOf(entities);
    }

    public Entity m_6815_(int id) {
        return byId.get(id);
    }

    /** Ticks every entity in the level once. */
    public void m_104804_() {
        for (Entity entity : List.copyOf(entities)) entity.m_8119_();
    }
}
