// Stand-in for Xaero's World Map highlighter: the 16 x 16 RGBA colours (alpha in the low byte) it gives a chunk, or null.
package xaero.map.highlight;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public abstract class AbstractHighlighter {
    public abstract int[] getChunkHighlitColor(ResourceKey<Level> dimension, int chunkX, int chunkZ);
}
