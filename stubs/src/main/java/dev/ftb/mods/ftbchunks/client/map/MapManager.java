// Stand-in for FTB Chunks' client map manager: the lock its map data is changed under.
package dev.ftb.mods.ftbchunks.client.map;

public class MapManager {
    public final Object lock = new Object();
}
