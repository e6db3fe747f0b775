// Stand-in for Xaero's World Map region loader: the queue of regions asked for and its loading.
package xaero.map.file;

import java.util.ArrayList;
import java.util.List;
import xaero.map.region.MapRegion;

public class MapSaveLoad {
    private final List<MapRegion> toLoad = new ArrayList<>();
    public boolean loadingFiles;

    /** The stand-in detects a save's regions when they are added, so detection is always complete. */
    public boolean isRegionDetectionComplete() {
        return true;
    }

    public synchronized int getSizeOfToLoad() {
        return toLoad.size();
    }

    /** There is no branch cache in the stand-in. */
    public int getSizeOfToLoadBranchCache() {
        return 0;
    }

    public synchronized void requestLoad(MapRegion region, String reason, boolean prioritize) {
        if (toLoad.contains(region)) return;
        if (prioritize) toLoad.add(0, region);
        else toLoad.add(region);
    }

    /** What Xaero's map thread does each cycle: loads the queued regions in order. */
    public synchronized void run() {
        for (MapRegion region : toLoad) region.setLoaded();
        toLoad.clear();
    }
}
