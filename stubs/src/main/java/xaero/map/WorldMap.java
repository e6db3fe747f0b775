// Stand-in for Xaero's World Map mod instance: its configs and the highlighters other mods register with it.
package xaero.map;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import xaero.map.config.WorldMapConfigs;
import xaero.map.highlight.AbstractHighlighter;

public class WorldMap {
    public static final WorldMap INSTANCE = new WorldMap();
    private final WorldMapConfigs configs = new WorldMapConfigs();
    private final List<AbstractHighlighter> highlighters = new CopyOnWriteArrayList<>();

    public WorldMapConfigs getConfigs() {
        return configs;
    }

    public List<AbstractHighlighter> getHighlighters() {
        return highlighters;
    }
}
