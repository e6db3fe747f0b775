// Stand-in for the game's id-keyed registry.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public boolean m_7804_(ResourceLocation id) {
        return entries.containsKey(id);
    }

    public T m_7745_(ResourceLocation id) {
        return entries.get(id);
    }

    public T register(ResourceLocation id, T value) {
        entries.put(id, value);
        return value;
    }
}
