// Stand-in for Xaero's World Map client session: the current one holds the map processor.
package xaero.map;

public class WorldMapSession {
    private static WorldMapSession current;
    private final MapProcessor mapProcessor;

    /** A session starts when the player joins a world and becomes the current one. */
    public WorldMapSession(MapProcessor mapProcessor) {
        this.mapProcessor = mapProcessor;
        current = this;
    }

    public static WorldMapSession getCurrentSession() {
        return current;
    }

    public MapProcessor getMapProcessor() {
        return mapProcessor;
    }
}
