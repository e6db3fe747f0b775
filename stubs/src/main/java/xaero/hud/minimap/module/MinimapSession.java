// Stand-in for Xaero's Minimap per-world session handed to its map pass: the waypoints it shows.
package xaero.hud.minimap.module;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class MinimapSession {
    public final List<Vec3> waypoints = new ArrayList<>();
}
