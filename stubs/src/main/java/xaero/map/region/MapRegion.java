// Stand-in for Xaero's World Map region of 512 by 512 blocks: whether it is loaded.
package xaero.map.region;

public class MapRegion {
    private final int regionX;
    private final int regionZ;
    private volatile boolean loaded;

    public MapRegion(int regionX, int regionZ) {
        this.regionX = regionX;
        this.regionZ = regionZ;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded() {
        loaded = true;
    }

    @Override
    public String toString() {
        return "MapRegion[" + regionX + ", " + regionZ + "]";
    }
}
