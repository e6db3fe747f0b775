/*
 * Keeps the client-side drawing and labelling state for map annotations. Right-click menu options
 * start a line, area or freehand draft, and mouse click, drag and release events feed points into
 * it. Commit then hands the finished mark to a lazily created store backed by a maps.json file
 * under the game directory. All state is static and holds at most one draft, tied to one map
 * screen and one scope; actions whose map or scope no longer match are ignored or cancel the
 * draft. Preview, saved and merged mark lists and positioned text labels are produced for
 * rendering, and stop clears everything and closes the store.
 */
package io.github.lanlara.xaeroearth.client.mapmark;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.world.phys.Vec3;

import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class MapAnnotations {
    /**
     * Fixed id given to every preview mark; previews are rebuilt on each call and are not passed
     * to the store.
     */
    private static final UUID PREVIEW_ID = new UUID(0L, 0L);

    /**
     * In-progress mark: freehand is true when no first point was given, and points is the mutable
     * list that append grows.
     */
    private record Draft(
            GuiMap map,
            MapScope scope,
            MapMark.Kind kind,
            boolean freehand,
            List<Vec3> points
    ) {
    }

    private static MapMarkStore store;
    private static Draft draft;
    /**
     * Set by a freehand press that picked a point; cleared by release, cancel, begin and stop.
     * Drag ignores movement while it is false.
     */
    private static boolean drawing;
    /**
     * Screen position of the last accepted freehand sample, so drag can skip moves under 2 pixels.
     */
    private static double lastX;
    private static double lastY;
    /**
     * Latest hovered world point, used as the trailing segment of a click-placed draft's preview;
     * cleared with the draft.
     */
    private static Vec3 cursor;
    /**
     * Identity keys of the two lists last merged into cachedCombined.
     */
    private static List<MapMark> cachedLocal;
    private static List<MapMark> cachedWaystones;
    private static List<MapMark> cachedCombined;

    private MapAnnotations() {
    }

    /**
     * Created on first use and kept until stop closes it.
     */
    private static MapMarkStore store() {
        if (store == null) {
            store = new MapMarkStore(Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("xaeroearth").resolve("annotations").resolve("maps.json"));
        }
        return store;
    }

    /**
     * A null scope yields an empty list without touching the store.
     */
    public static List<MapMark> saved(MapScope scope) {
        return scope == null ? List.of() : store().get(scope);
    }

    /**
     * Builds a temporary LINE mark from the matching draft. Click-placed drafts also get the
     * hovered point when it is over a quarter block (squared distance 0.0625) from the last point.
     * Areas of three or more points get their first point appended again so the outline closes.
     * Both additions stop at POINT_LIMIT, so the mark constructor accepts the result.
     */
    public static List<MapMark> preview(GuiMap map, MapScope scope) {
        var active = draft;
        if (!matches(map, scope) || active.points().isEmpty()) {
            return List.of();
        }
        var points = new ArrayList<>(active.points());
        if (!active.freehand() && cursor != null && points.size() < MapMark.POINT_LIMIT
                && points.get(points.size() - 1).distanceToSqr(cursor) > 0.0625) {
            points.add(cursor);
        }
        // A single point cannot form a LINE mark, so nothing is shown yet.
        if (points.size() < 2) {
            return List.of();
        }
        if (active.kind() == MapMark.Kind.AREA && points.size() >= 3 && points.size() < MapMark.POINT_LIMIT) {
            points.add(points.get(0));
        }
        return List.of(new MapMark(PREVIEW_ID, MapMark.Kind.LINE, points, ""));
    }

    /**
     * Hover updates for other map screens are dropped.
     */
    public static void cursor(GuiMap map, Vec3 point) {
        if (draft != null && draft.map() == map) {
            cursor = point;
        }
    }

    /**
     * Returns saved marks followed by waystone marks; when either side is empty, the other list is
     * returned as is and no copy is made.
     */
    public static List<MapMark> surfaceMarks(MapScope scope) {
        var local = saved(scope);
        var waystones = WaystonesOverlay.forMap(scope);
        if (waystones.isEmpty()) {
            return local;
        }
        if (local.isEmpty()) {
            return waystones;
        }
        // The cache is keyed on list identity: a new list instance from either source rebuilds the
        // merged copy, while the same instances reuse it.
        if (local != cachedLocal || waystones != cachedWaystones) {
            var combined = new ArrayList<MapMark>(local.size() + waystones.size());
            combined.addAll(local);
            combined.addAll(waystones);
            cachedCombined = List.copyOf(combined);
            cachedLocal = local;
            cachedWaystones = waystones;
        }
        return cachedCombined;
    }

    /**
     * While a draft for this map and scope exists, the menu offers only finish and cancel.
     * Otherwise a usable right-click block position is needed for the creation options, plus
     * rename and remove for a saved mark near that position.
     */
    public static void addOptions(GuiMap map, List<RightClickOption> options) {
        if (!EarthClient.themed(map) || GuiMap.hiddenUI) {
            return;
        }
        var scope = MapScope.selected(map.getMapProcessor());
        if (scope == null || !store().ready()) {
            return;
        }
        var hit = menuPoint(map);
        if (matches(map, scope)) {
            var active = draft;
            // Finish needs the same minimum as commit: 3 points for an area and 2 for a line.
            // Freehand drafts finish on mouse release instead.
            if (!active.freehand() && active.points().size() >= (active.kind() == MapMark.Kind.AREA ? 3 : 2)) {
                // Captures this exact draft, so commit ignores the action if a newer draft has
                // begun in the meantime.
                add(options, map, "finish", () -> commit(active));
            }
            add(options, map, "cancel", () -> cancel(map));
            return;
        }
        if (hit == null) {
            return;
        }
        // A null first point makes the draft freehand.
        add(options, map, "freehand", () -> begin(map, scope, MapMark.Kind.LINE, null));
        add(options, map, "line", () -> begin(map, scope, MapMark.Kind.LINE, hit));
        add(options, map, "area", () -> begin(map, scope, MapMark.Kind.AREA, hit));
        add(options, map, "note", () -> name(map, scope, hit, MapMark.Kind.NOTE, null));
        add(options, map, "waypoint", () -> name(map, scope, hit, MapMark.Kind.WAYPOINT, null));
        // Notes and waypoints can be renamed; any mark found nearby can be removed.
        var existing = nearest(scope, hit);
        if (existing != null) {
            if (existing.kind() == MapMark.Kind.NOTE || existing.kind() == MapMark.Kind.WAYPOINT) {
                add(options, map, "rename", () -> name(map, scope, hit, existing.kind(), existing));
            }
            add(options, map, "remove", () -> store().remove(scope, existing.id()));
        }
    }

    /**
     * Returns true when the click is consumed by the draft. A draft whose scope is no longer
     * selected is cancelled and the click passes through, as do clicks on child widgets or while
     * the right-click menu is open.
     */
    public static boolean click(GuiMap map, double x, double y) {
        var active = draft;
        if (active == null || !EarthClient.themed(map) || GuiMap.hiddenUI) {
            return false;
        }
        if (!matches(map, MapScope.selected(map.getMapProcessor()))) {
            cancel(map);
            return false;
        }
        if (map.getChildAt(x, y).isPresent()) {
            return false;
        }
        GuiRightClickMenu menu = ((GuiMapAccess) map).earth$rightClickMenu();
        if (menu != null && !menu.isClosed()) {
            return false;
        }
        var point = EarthMapProjection.pick(map, x, y);
        // Still reports the click as consumed, though no point is added.
        if (point == null) {
            return true;
        }
        // A freehand stroke begins on press, and the screen position is recorded for drag's
        // distance check.
        if (active.freehand()) {
            drawing = true;
            lastX = x;
            lastY = y;
        }
        append(active, point);
        return true;
    }

    /**
     * Samples a new point only after the cursor has moved at least 2 screen pixels since the last
     * sample; a move from (100,100) to (101,101) is about 1.41 pixels and is skipped. Dragging
     * onto a spot with no world point ends the stroke by committing it, which discards strokes of
     * fewer than 2 points.
     */
    public static void drag(GuiMap map, double x, double y) {
        var active = draft;
        if (active == null || active.map() != map
                || !active.freehand() || !drawing || Math.hypot(x - lastX, y - lastY) < 2.0) {
            return;
        }
        lastX = x;
        lastY = y;
        var point = EarthMapProjection.pick(map, x, y);
        if (point == null) {
            commit(active);
        } else {
            append(active, point);
        }
    }

    /**
     * Ends a freehand stroke by adding the release point and committing when at least 2 points
     * were gathered. Otherwise the points are cleared but the freehand draft stays, so the next
     * press starts over.
     */
    public static boolean release(GuiMap map, double x, double y) {
        var active = draft;
        if (active == null || active.map() != map || !active.freehand() || !drawing) {
            return false;
        }
        var point = EarthMapProjection.pick(map, x, y);
        if (point != null) {
            append(active, point);
        }
        drawing = false;
        if (active.points().size() >= 2) {
            commit(active);
        } else {
            active.points().clear();
        }
        return true;
    }

    /**
     * Also drops every point once POINT_LIMIT is reached, so long strokes stop growing without an
     * error.
     */
    private static void append(Draft active, Vec3 point) {
        var points = active.points();
        // Skips points within a quarter block of the previous one.
        if (points.size() < MapMark.POINT_LIMIT
                && (points.isEmpty() || points.get(points.size() - 1).distanceToSqr(point) > 0.0625)) {
            points.add(point);
        }
    }

    /**
     * Ignores drafts that are no longer current or whose scope is no longer selected. A draft with
     * too few points is discarded without saving; in both outcomes the draft is then cleared.
     */
    private static void commit(Draft active) {
        if (draft != active || !active.scope().equals(MapScope.selected(active.map().getMapProcessor()))) {
            return;
        }
        if (active.points().size() >= (active.kind() == MapMark.Kind.AREA ? 3 : 2)) {
            store().add(active.scope(), new MapMark(
                    UUID.randomUUID(), active.kind(), active.points(), ""));
        }
        cancel(active.map());
    }

    /**
     * Returns true only when a draft belonging to this map was cleared.
     */
    public static boolean cancel(GuiMap map) {
        if (draft == null || draft.map() != map) {
            return false;
        }
        draft = null;
        cursor = null;
        drawing = false;
        return true;
    }

    /**
     * Clears all draft state and closes the store; the next store access opens a new one.
     */
    public static void stop() {
        draft = null;
        cursor = null;
        drawing = false;
        if (store != null) {
            store.close();
            store = null;
        }
    }

    /**
     * Returns false for any null argument without touching the store; otherwise returns the
     * store's add result.
     */
    public static boolean saveMeasurement(MapScope scope, Vec3 from, Vec3 to) {
        return scope != null && from != null && to != null
                && store().add(scope, new MapMark(UUID.randomUUID(), MapMark.Kind.MEASURE, List.of(from, to), ""));
    }

    /**
     * Builds screen-space label entries for marks with non-blank text and for every measurement.
     * Each label is placed 0.65 blocks above its anchor, and its pixel coordinates are divided by
     * documentScale. Anchors projecting outside the map screen are skipped.
     */
    public static JsonArray labels(GuiMap map, double documentScale) {
        var labels = new JsonArray();
        if (!EarthClient.themed(map) || GuiMap.hiddenUI) {
            return labels;
        }
        for (var mark : surfaceMarks(MapScope.selected(map.getMapProcessor()))) {
            var measurement = mark.kind() == MapMark.Kind.MEASURE;
            if (mark.text().isBlank() && !measurement) {
                continue;
            }
            // Measurements anchor at the midpoint of their two ends.
            var point = mark.points().get(0);
            if (measurement) {
                point = point.lerp(mark.points().get(1), 0.5D);
            }
            var pixel = EarthMapProjection.worldMap(map, point.x, point.y + 0.65D, point.z);
            if (pixel == null || pixel.x() < 0.0F || pixel.y() < 0.0F
                    || pixel.x() >= map.width || pixel.y() >= map.height) {
                continue;
            }
            var label = new JsonObject();
            label.addProperty("id", mark.id().toString());
            label.addProperty("x", pixel.x() / documentScale);
            label.addProperty("y", pixel.y() / documentScale);
            if (measurement) {
                var from = mark.points().get(0);
                var to = mark.points().get(1);
                // Passes the horizontal and the straight-line distance, each rounded to whole
                // blocks; from (0,64,0) to (3,68,4) gives 5 and 6, since the square root of 41 is
                // about 6.4.
                label.addProperty("text", I18n.get("xaeroearth.ruler.distance",
                        Math.round(Math.hypot(from.x - to.x, from.z - to.z)),
                        Math.round(from.distanceTo(to))));
            } else {
                label.addProperty("text", mark.text());
            }
            labels.add(label);
        }
        return labels;
    }

    /**
     * Starts a new draft, replacing any previous one and resetting the hover and stroke state.
     */
    private static void begin(GuiMap map, MapScope scope, MapMark.Kind kind, Vec3 first) {
        var points = new ArrayList<Vec3>();
        if (first != null) {
            points.add(first);
        }
        draft = new Draft(map, scope, kind, first == null, points);
        cursor = null;
        drawing = false;
    }

    /**
     * False whenever no draft exists, so a caller that gets true can read draft directly.
     */
    private static boolean matches(GuiMap map, MapScope scope) {
        return draft != null && draft.map() == map && draft.scope().equals(scope);
    }

    /**
     * Turns the recorded right-click block into a point at its centre in x and z, one above its y.
     * Any of the three checked y values gives null instead.
     */
    private static Vec3 menuPoint(GuiMap map) {
        var mapAccess = (GuiMapAccess) map;
        var y = mapAccess.earth$rightClickY();
        if (y == Short.MAX_VALUE || y == Integer.MAX_VALUE || y == Integer.MIN_VALUE) {
            return null;
        }
        return new Vec3(
                mapAccess.earth$rightClickX() + 0.5D,
                y + 1.0D,
                mapAccess.earth$rightClickZ() + 0.5D
        );
    }

    /**
     * Finds the saved mark having a vertex within 3 blocks (squared distance 9) of the point. The
     * bound shrinks to each closer hit, and because of <= a later vertex at equal distance wins.
     */
    private static MapMark nearest(MapScope scope, Vec3 point) {
        MapMark selected = null;
        var selectedDistance = 9.0D;
        for (var mark : saved(scope)) {
            for (var vertex : mark.points()) {
                var distance = point.distanceToSqr(vertex);
                if (distance <= selectedDistance) {
                    selectedDistance = distance;
                    selected = mark;
                }
            }
        }
        return selected;
    }

    /**
     * Opens the text editor for a new note or waypoint, or renames previous while keeping its id
     * and points. The save callback drops the text if the world map session has changed, or
     * another scope is selected, by the time it runs.
     */
    private static void name(
            GuiMap map,
            MapScope scope,
            Vec3 point,
            MapMark.Kind kind,
            MapMark previous
    ) {
        var minecraft = Minecraft.getInstance();
        var session = WorldMapSession.getCurrentSession();
        ClientScreen.open(minecraft, new MapMarkEditor(
                map,
                ClientScreen.viewLabel(
                        "xaeroearth.marks." + (kind == MapMark.Kind.WAYPOINT ? "waypoint" : "note")),
                previous == null ? "" : previous.text(),
                text -> {
                    if (session == null || session != WorldMapSession.getCurrentSession()
                                    || !scope.equals(MapScope.selected(session.getMapProcessor()))) {
                        return;
                    }
                    store().add(scope, new MapMark(
                            previous == null ? UUID.randomUUID() : previous.id(),
                            kind,
                            previous == null ? List.of(point) : previous.points(),
                            text
                    ));
                }
        ));
    }

    /**
     * Each option gets the current list size as its index. Its action runs only if
     * EarthClient.themed still accepts the map when the option is chosen.
     */
    private static void add(List<RightClickOption> options, GuiMap map, String key, Runnable action) {
        options.add(new RightClickOption("xaeroearth.marks." + key, options.size(), map) {
            @Override
            public void onAction(Screen screen) {
                if (EarthClient.themed(map)) {
                    action.run();
                }
            }
        });
    }
}
