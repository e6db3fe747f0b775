// Stand-in for Xaero's World Map record of a region file found in a save.
package xaero.map.file;

public class RegionDetection {
    private final int regionX;
    private final int regionZ;

    public RegionDetection(int regionX, int regionZ) {
        this.regionX = regionX;
        this.regionZ = regionZ;
    }

    public int getRegionX() {
        return regionX;
    }

    public int getRegionZ() {
        return regionZ;
    }
}
