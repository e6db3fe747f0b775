// Stand-in for Xaero's World Map region of 512 by 512 blocks: whether it is loaded, and once loaded its 8 by 8
// tile chunks, mapped from the processor's level as Xaero maps the chunks the client has loaded.
package xaero.map.region;

import xaero.map.MapProcessor;

public class MapRegion {
    private final MapProcessor processor;
    private final int caveLayer;
    private final int regionX;
    private final int regionZ;
    private volatile boolean loaded;
    private MapTileChunk[] chunks;

    public MapRegion(MapProcessor processor, int caveLayer, int regionX, int regionZ) {
        this.processor = processor;
        this.caveLayer = caveLayer;
        this.regionX = regionX;
        this.regionZ = regionZ;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded() {
        loaded = true;
    }

    /** The tile chunk at (x, z) within the region; null while the region is not loaded or the map has nothing there. */
    public synchronized MapTileChunk getChunk(int x, int z) {
        if (!loaded || processor == null || processor.getWorld() == null) return null;
        if (chunks == null) {
            chunks = new MapTileChunk[64];
            for (int i = 0; i < 64; i++)
                chunks[i] = MapTileChunk.map(processor.getWorld(), processor.getMapWorld().getCurrentDimension().getHighlightHandler(), caveLayer,
                        (regionX << 3) + (i & 7), (regionZ << 3) + (i >> 3));
        }
        return chunks[(z << 3) + x];
    }

    @Override
    public String toString() {
        return "MapRegion[" + regionX + ", " + regionZ + "]";
    }
}
