// Stand-in for the game's id-keyed registry.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();

    public boolean m_7804_(ResourceLocation id) {
        return entries.containsKey(id);
    }

    public T m_7745_(ResourceLocation id) {
        return entries.get(id);
    }

    /** The holder of the entry the key names; throws when there is none. */
    public Holder<T> m_246971_(ResourceKey<T> key) {
        T value = entries.get(key.m_135782_());
        if (value == null) throw new IllegalStateException("Missing key: " + key);
        return Holder.m_205709_(value);
    }

    public T register(ResourceLocation id, T value) {
        entries.put(id, value);
        return value;
    }
}
