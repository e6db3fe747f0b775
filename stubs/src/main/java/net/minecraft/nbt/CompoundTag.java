// Stand-in for the game's NBT compound: named values, copied whole.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/**
 * Copies share values, unlike the game's per-tag deep copy.
 */
public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
