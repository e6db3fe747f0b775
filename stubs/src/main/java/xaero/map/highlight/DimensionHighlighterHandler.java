// Stand-in for Xaero's World Map highlighters of a dimension: each one's colours for a chunk, laid over its texels.
package xaero.map.highlight;

import java.nio.ByteBuffer;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionHighlighterHandler {
    private final ResourceKey<Level> dimension;
    private final List<AbstractHighlighter> highlighters;

    public DimensionHighlighterHandler(ResourceKey<Level> dimension, List<AbstractHighlighter> highlighters) {
        this.dimension = dimension;
        this.highlighters = highlighters;
    }

    /** Whether a highlighter colours the chunk. */
    public boolean chunkIsHighlit(int chunkX, int chunkZ) {
        for (AbstractHighlighter highlighter : highlighters)
            if (highlighter.getChunkHighlitColor(dimension, chunkX, chunkZ) != null) return true;
        return false;
    }

    /** Copies the last highlighter's opaque colours for the chunk into its 16 x 16 texels of the texture. */
    public void applyChunkHighlightColors(int chunkX, int chunkZ, ByteBuffer texture) {
        for (AbstractHighlighter highlighter : highlighters) {
            int[] colors = highlighter.getChunkHighlitColor(dimension, chunkX, chunkZ);
            if (colors == null) continue;
            for (int i = 0; i < 256; i++)
                if ((colors[i] & 255) != 0) texture.putInt((((chunkZ & 3) * 16 + (i >> 4)) * 64 + (chunkX & 3) * 16 + (i & 15)) * 4, Integer.reverseBytes(colors[i]));
        }
    }
}
