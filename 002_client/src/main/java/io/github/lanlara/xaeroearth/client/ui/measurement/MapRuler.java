/*
 * Keeps one two-point distance measurement for the world map in static state that every map screen
 * shares. Right-click entries start it at a clicked block, finish it at a second block, or clear
 * it. Between start and finish, preview moves a cursor end, and presentation turns the state into
 * a JSON model with projected coordinates and a localized label. Finishing passes both ends to
 * MapAnnotations, and the state is cleared only if that save succeeds.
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
	/**
	 * Only the screen that started the measurement gets the finish or clear entries, previews or a
	 * model.
	 */
	private static GuiMap owner;
	private static Vec3 start;
	private static Vec3 end;
	private static Vec3 cursor;

	private MapRuler() {
	}

	public static void addOptions(GuiMap map, List<RightClickOption> options) {
		if (!EarthClient.themed(map) || !NativeMapTerrain.active()) {
			return;
		}
		GuiMapAccess access = (GuiMapAccess) map;
		int y = access.earth$rightClickY();
		// These sentinel heights mean the clicked block's height is unknown
		if (y != Short.MAX_VALUE && y != Integer.MAX_VALUE && y != Integer.MIN_VALUE) {
			// Points at the centre of the clicked block, one block above its reported height.
			Vec3 point = new Vec3(access.earth$rightClickX() + 0.5D, y + 1D, access.earth$rightClickZ() + 0.5D);
			// Finishes only when this screen has a start and no end; otherwise the entry starts a
			// new measurement, replacing any earlier one.
			options.add(new RulerOption(map, options.size(), point, owner == map && start != null && end == null));
		}
		if (owner == map && start != null) {
			options.add(new RulerOption(map, options.size(), null, false));
		}
	}

	public static void preview(GuiMap map, Vec3 point) {
		// Once an end is set, the cursor is ignored, so the finished line stays fixed.
		if (owner == map && end == null) {
			cursor = point;
		}
	}

	public static JsonObject presentation(GuiMap map, double documentScale) {
		if (owner != map || start == null || !NativeMapTerrain.active() || GuiMap.hiddenUI) {
			return null;
		}
		// If neither end nor cursor is set, only the origin label is shown.
		Vec3 target = end != null ? end : cursor;
		EarthMapProjection.Point first = EarthMapProjection.worldMap(
				map, start.x, start.y + 0.08D, start.z);
		if (first == null) {
			return null;
		}
		EarthMapProjection.Point second = target == null ? null : EarthMapProjection.worldMap(map,
				target.x, target.y + 0.08D, target.z);
		JsonObject model = new JsonObject();
		// Coordinates are divided by documentScale, so a scale of 2 halves them.
		model.addProperty("x", first.x() / documentScale);
		model.addProperty("y", first.y() / documentScale);
		if (second != null) {
			model.addProperty("endX", second.x() / documentScale);
			model.addProperty("endY", second.y() / documentScale);
			// For start (0.5, 65, 0.5) and target (3.5, 69, 4.5), horizontal is 5 and spatial is
			// the square root of 41, so the label gets 5 and 6.
			double horizontal = Math.hypot(target.x - start.x, target.z - start.z);
			double spatial = target.distanceTo(start);
			model.addProperty("label", I18n.get("xaeroearth.ruler.distance",
					Math.round(horizontal), Math.round(spatial)));
		} else {
			model.addProperty("label", I18n.get("xaeroearth.ruler.origin"));
		}
		return model;
	}

	public static void clear() {
		owner = null;
		start = null;
		end = null;
		cursor = null;
	}

	private static final class RulerOption extends RightClickOption {
		private final GuiMap map;
		private final Vec3 point;
		private final boolean finish;

		private RulerOption(GuiMap map, int index, Vec3 point, boolean finish) {
			super(point == null ? "xaeroearth.ruler.clear" : finish
					? "xaeroearth.ruler.finish" : "xaeroearth.ruler.start", index, map);
			this.map = map;
			this.point = point;
			this.finish = finish;
		}

		@Override
		@SuppressWarnings("resource")
		public void onAction(Screen parent) {
			// Checks the map state again at click time, since it may have changed after the menu
			// was built.
			if (!EarthClient.themed(map) || !NativeMapTerrain.active()) {
				return;
			}
			if (point == null) {
				clear();
			} else if (finish && owner == map && start != null) {
				end = point;
				cursor = null;
				// If saving fails, end stays set, so the finished line remains drawn.
				if (MapAnnotations.saveMeasurement(
						MapScope.selected(map.getMapProcessor()), start, end)) {
					clear();
				}
			} else {
				owner = map;
				start = point;
				cursor = null;
				end = null;
			}
		}
	}
}
