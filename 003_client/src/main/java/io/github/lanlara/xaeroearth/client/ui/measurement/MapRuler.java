/*
 * Lets the user measure between two clicked points on the themed world map: the right-click menu
 * offers start, finish or clear options, and those options update one shared static measurement.
 * The state is a single owning map, a start point, a hovered cursor point and an optional end
 * point, so a start on another map replaces the current measurement. preview keeps the cursor
 * following the mouse until an end is fixed. presentation turns the state into screen coordinates
 * and a distance label for drawing, and returns null when this map has no measurement.
 */
package io.github.lanlara.xaeroearth.client.ui.measurement;

import com.google.gson.JsonObject;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.Vec3;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class MapRuler {
    private static GuiMap owner;
    private static Vec3 start;
    private static Vec3 cursor;
    private static Vec3 end;

    public static void addOptions(GuiMap map, List<RightClickOption> options) {
        if (!EarthClient.themed(map) || !NativeMapTerrain.active()) {
            return;
        }
        GuiMapAccess access = (GuiMapAccess) map;
        int y = access.earth$rightClickY();
        // The start or finish option is left out when the right-click Y equals any of these three
        // extreme values.
        if (y != Short.MAX_VALUE && y != Integer.MAX_VALUE && y != Integer.MIN_VALUE) {
            Vec3 point = new Vec3(
                    access.earth$rightClickX() + .5D, y + 1D,
                    access.earth$rightClickZ() + .5D);
            // The option finishes the measurement only when this same map has a start and no end.
            // In every other case it starts a new measurement and discards the old one.
            options.add(new RulerOption(map, options.size(), point,
                    owner == map && start != null && end == null));
        }
        if (owner == map && start != null) {
            // A null point picks the clear label in the constructor and the clear branch in
            // onAction.
            options.add(new RulerOption(map, options.size(), null, false));
        }
    }

    public static void preview(GuiMap map, Vec3 point) {
        if (owner == map && end == null) {
            cursor = point;
        }
    }

    public static JsonObject presentation(GuiMap map, double documentScale) {
        if (owner != map || start == null || !NativeMapTerrain.active() || GuiMap.hiddenUI) {
            return null;
        }
        // The tip is the fixed end once one is set, or the hovered cursor before that. A null tip
        // gives an origin-only label.
        Vec3 tip = end != null ? end : cursor;
        EarthMapProjection.Point origin = EarthMapProjection.worldMap(map, start.f_82479_, start.f_82480_ + .08D,
                start.f_82481_);
        if (origin == null) {
            return null;
        }
        EarthMapProjection.Point second = tip == null ? null
                : EarthMapProjection.worldMap(map, tip.f_82479_, tip.f_82480_ + .08D, tip.f_82481_);
        JsonObject json = new JsonObject();
        json.addProperty("x", origin.x() / documentScale);
        json.addProperty("y", origin.y() / documentScale);
        if (second != null) {
            json.addProperty("endX", second.x() / documentScale);
            json.addProperty("endY", second.y() / documentScale);
            // For example, a start of (0.5, 65, 0.5) and a tip of (3.5, 69, 4.5) give a horizontal
            // distance of hypot(3, 4) = 5 and a direct distance of sqrt(41) ≈ 6.40, so the label
            // reads 5 and 6.
            double horizontal = Math.hypot(tip.f_82479_ - start.f_82479_, tip.f_82481_ - start.f_82481_);
            double direct = tip.m_82554_(start);
            json.addProperty("label", I18n.m_118938_("xaeroearth.ruler.distance", Math.round(horizontal),
                    Math.round(direct)));
        } else {
            json.addProperty("label", I18n.m_118938_("xaeroearth.ruler.origin"));
        }
        return json;
    }

    public static void clear() {
        owner = null;
        start = cursor = end = null;
    }

    private static final class RulerOption extends RightClickOption {
        private final GuiMap map;
        private final Vec3 point;
        private final boolean finish;

        private RulerOption(GuiMap map, int priority, Vec3 point, boolean finish) {
            super(point == null ? "xaeroearth.ruler.clear"
                    : finish ? "xaeroearth.ruler.finish" : "xaeroearth.ruler.start", priority, map);
            this.map = map;
            this.point = point;
            this.finish = finish;
        }

        @Override
        public void onAction(Screen parent) {
            if (!EarthClient.themed(map) || !NativeMapTerrain.active()) {
                return;
            }
            if (point == null) {
                clear();
            } else if (finish && owner == map && start != null) {
                end = point;
                cursor = null;
                // When the save fails, the end stays set, so the finished line is still drawn
                // until it is cleared or a new measurement starts.
                if (MapAnnotations.saveMeasurement(MapScope.selected(map.getMapProcessor()), start, end)) {
                    clear();
                }
            } else {
                owner = map;
                start = point;
                cursor = end = null;
            }
        }
    }

    private MapRuler() {
    }
}
