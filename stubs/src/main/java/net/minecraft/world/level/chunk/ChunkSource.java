// Stand-in for the game's chunk source: a chunk column is loaded once a block was set in it.
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Set;

public class ChunkSource {
    private final Set<Long> loaded = new HashSet<>();

    public void load(int x, int z) {
        loaded.add((long) x << 32 | (z & 0xFFFFFFFFL));
    }

    public boolean m_5563_(int x, int z) {
        return loaded.contains((long) x << 32 | (z & 0xFFFFFFFFL));
    }
}
