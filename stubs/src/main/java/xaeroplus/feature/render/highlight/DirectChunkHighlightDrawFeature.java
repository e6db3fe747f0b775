// Stand-in for XaeroPlus's drawn chunk highlights: ARGB colours by chunk (x in the low 32 bits, z in the high).
package xaeroplus.feature.render.highlight;

import java.util.HashMap;
import java.util.Map;
import xaeroplus.feature.render.DrawFeature;

public class DirectChunkHighlightDrawFeature implements DrawFeature {
    private final Map<Long, Long> highlights = new HashMap<>();

    public String id() {
        return "Drawing-highlights";
    }

    public Map<Long, Long> chunkHighlights() {
        return highlights;
    }
}
