// Stand-in for Xaero's World Map processor: the selected map (world, dimension, subworld, cave layer),
// its state flags, its regions and their loading.
package xaero.map;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import xaero.map.file.MapSaveLoad;
import xaero.map.region.MapRegion;
import xaero.map.world.MapWorld;

public class MapProcessor {
    public final Object renderThreadPauseSync = new Object();
    private final MapSaveLoad mapSaveLoad = new MapSaveLoad();
    private final Map<List<Integer>, MapRegion> regions = new HashMap<>();
    private final MapWorld mapWorld = new MapWorld();
    private ClientLevel world;
    private String worldId;
    private String subworldId;
    public int caveLayer = Integer.MAX_VALUE;
    public boolean renderingPaused, waitingForWorldUpdate, currentMapLocked, consideringNetherFairPlay;
    public boolean currentMultiworldWritable = true;

    /** Follows the client's level, as Xaero does when the player joins: the map of its dimension in the given world and subworld. */
    public void follow(ClientLevel level, String worldId, String subworldId) {
        this.world = level;
        this.worldId = worldId;
        this.subworldId = subworldId;
        mapWorld.setCurrentDimensionId(level == null ? null : level.m_46472_());
    }

    public boolean isMapWorldUsable() {
        return world != null;
    }

    public boolean isRenderingPaused() {
        return renderingPaused;
    }

    public boolean isWaitingForWorldUpdate() {
        return waitingForWorldUpdate;
    }

    public boolean isCurrentMapLocked() {
        return currentMapLocked;
    }

    public boolean isConsideringNetherFairPlay() {
        return consideringNetherFairPlay;
    }

    public boolean isCurrentMultiworldWritable() {
        return currentMultiworldWritable;
    }

    public ClientLevel getWorld() {
        return world;
    }

    public MapWorld getMapWorld() {
        return world == null ? null : mapWorld;
    }

    public MapSaveLoad getMapSaveLoad() {
        return mapSaveLoad;
    }

    public int getCurrentCaveLayer() {
        return caveLayer;
    }

    public String getCurrentWorldId() {
        return world == null ? null : worldId;
    }

    public String getCurrentDimId() {
        return world == null ? null : world.m_46472_().toString();
    }

    public String getCurrentMWId() {
        return world == null ? null : subworldId;
    }

    /** The region of the cave layer, made when asked to create it, else null while it does not exist. */
    public synchronized MapRegion getLeafMapRegion(int caveLayer, int x, int z, boolean create) {
        List<Integer> key = List.of(caveLayer, x, z);
        return create ? regions.computeIfAbsent(key, ignored -> new MapRegion(this, caveLayer, x, z)) : regions.get(key);
    }
}
