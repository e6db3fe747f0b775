// Stand-in for XaeroPlus's saved lines: each with its ARGB colour, drawn this wide.
package xaeroplus.feature.render.line;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import xaeroplus.feature.render.DrawFeature;

public class AbstractLineDrawFeature implements DrawFeature {
    private final Map<Line, Integer> lines = new HashMap<>();

    public String id() {
        return "Drawing-lines-saved";
    }

    public float lineWidth() {
        return 1;
    }

    public Map<Line, Integer> lines() {
        return lines;
    }

    /** The lines with an end in the window's regions around (x, z). */
    public Map<Line, Integer> provideLinesInWindow(int x, int z, int size, ResourceKey<Level> dimension) {
        Map<Line, Integer> shown = new HashMap<>();
        lines.forEach((line, color) -> {
            if (Math.abs((line.x1() >> 9) - x) <= size && Math.abs((line.z1() >> 9) - z) <= size
                    || Math.abs((line.x2() >> 9) - x) <= size && Math.abs((line.z2() >> 9) - z) <= size) shown.put(line, color);
        });
        return shown;
    }
}
