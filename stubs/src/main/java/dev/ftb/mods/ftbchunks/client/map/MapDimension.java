// Stand-in for FTB Chunks' client map of a dimension: the claims the server sent, by region; the current one is
// the player's dimension.
package dev.ftb.mods.ftbchunks.client.map;

import dev.ftb.mods.ftblibrary.math.XZ;
import dev.ftb.mods.ftbteams.api.Team;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class MapDimension {
    private static volatile MapDimension current;
    private final MapManager manager = new MapManager();
    private final Map<XZ, MapRegion> regions = new LinkedHashMap<>();

    public static Optional<MapDimension> getCurrent() {
        return Optional.ofNullable(current);
    }

    /** Made current as the player enters the dimension. */
    public static void setCurrent(MapDimension dimension) {
        current = dimension;
    }

    public MapManager getManager() {
        return manager;
    }

    public Collection<MapRegion> getLoadedRegions() {
        return regions.values();
    }

    /** Records a claim the server sent: the chunk belongs to the team. */
    public void claim(int chunkX, int chunkZ, Team team) {
        synchronized (manager.lock) {
            MapRegion region = regions.computeIfAbsent(new XZ(chunkX >> 5, chunkZ >> 5), MapRegion::new);
            region.chunks.computeIfAbsent(new XZ(chunkX & 31, chunkZ & 31), ignored -> new MapChunk()).team = team;
        }
    }
}
