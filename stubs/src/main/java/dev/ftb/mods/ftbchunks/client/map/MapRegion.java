// Stand-in for FTB Chunks' client map region of 32 by 32 chunks.
package dev.ftb.mods.ftbchunks.client.map;

import dev.ftb.mods.ftblibrary.math.XZ;
import java.util.HashMap;
import java.util.Map;

public class MapRegion {
    public final XZ pos;
    final Map<XZ, MapChunk> chunks = new HashMap<>();

    MapRegion(XZ pos) {
        this.pos = pos;
    }

    /** The stand-in's regions hold their data from the start. */
    public boolean isDataLoaded() {
        return true;
    }

    /** The chunk at a position within the region, or null when nothing is known of it. */
    public MapChunk getMapChunk(XZ pos) {
        return chunks.get(pos);
    }
}
