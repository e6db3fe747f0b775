// Stand-in for XaeroPlus's saved ellipses: each with its ARGB colour, drawn this thick.
package xaeroplus.feature.render.ellipse;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import xaeroplus.feature.render.DrawFeature;

public class AbstractEllipseDrawFeature implements DrawFeature {
    private final Map<Ellipse, Integer> ellipses = new HashMap<>();

    public String id() {
        return "Drawing-ellipses-saved";
    }

    public float thickness() {
        return 1;
    }

    public Map<Ellipse, Integer> ellipses() {
        return ellipses;
    }

    /** The ellipses centred in the window's regions around (x, z). */
    public Map<Ellipse, Integer> provideEllipsesInWindow(int x, int z, int size, ResourceKey<Level> dimension) {
        Map<Ellipse, Integer> shown = new HashMap<>();
        ellipses.forEach((ellipse, color) -> {
            if (Math.abs((ellipse.centerX() >> 9) - x) <= size && Math.abs((ellipse.centerZ() >> 9) - z) <= size) shown.put(ellipse, color);
        });
        return shown;
    }
}
