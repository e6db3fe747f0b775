/*
 * Manages user-drawn marks on the Xaero world map, keeping all state in static fields. Right-click
 * options either start a draft (freehand line, clicked polyline, or area) or open a text editor
 * for notes and waypoints. click, drag and release feed points into the single draft, and commit
 * stores it through a store that is created on first use. surfaceMarks merges saved marks with
 * waystone marks, and labels turns named marks and measurements into screen positions. stop clears
 * the draft and closes the store.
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
     * Fixed id for the preview mark, which is built only for drawing and never stored.
     */
    private static final UUID PREVIEW_ID = new UUID(0, 0);
    private static MapMarkStore store;
    /**
     * At most one in-progress drawing exists, and it is tied to one GuiMap and one scope.
     */
    private static Draft draft;
    private static boolean drawing;
    private static double lastX;
    private static double lastY;
    /**
     * Last hovered world point, used as a rubber-band vertex in previews; it is set only while a
     * draft is open on the same map.
     */
    private static Vec3 cursor;
    /**
     * Identity cache for surfaceMarks: the combined list is rebuilt only when either source
     * returns a different list object.
     */
    private static List<MapMark> cachedLocal;
    private static List<MapMark> cachedWaystones;
    private static List<MapMark> cachedCombined;

    private MapAnnotations() {}

    private static MapMarkStore store() {
        if (store == null) {
            // Resolves xaeroearth/annotations/maps.json under the directory held in f_91069_.
            store = new MapMarkStore(Minecraft.m_91087_().f_91069_.toPath()
                    .resolve("xaeroearth").resolve("annotations").resolve("maps.json"));
        }
        return store;
    }

    public static List<MapMark> saved(MapScope scope) {
        return scope == null ? List.of() : store().get(scope);
    }

    public static List<MapMark> preview(GuiMap map, MapScope scope) {
        Draft current = draft;
        // matches implies the draft is non-null, so current is safe to dereference after this
        // check.
        if (!matches(map, scope) || current.points().isEmpty()) return List.of();
        ArrayList<Vec3> points = new ArrayList<>(current.points());
        // For clicked drafts, the cursor is appended as a trailing vertex when it lies more than
        // 0.25 blocks from the last point (squared distance 0.0625) and the point limit leaves
        // room.
        if (!current.freehand() && cursor != null && points.size() < MapMark.POINT_LIMIT
                && points.get(points.size() - 1).m_82557_(cursor) > 0.0625) points.add(cursor);
        if (points.size() < 2) return List.of();
        // Closes the area outline by repeating the first vertex. For example, 3 clicked points
        // plus the cursor become 5 points.
        if (current.kind() == MapMark.Kind.AREA && points.size() >= 3
                && points.size() < MapMark.POINT_LIMIT) points.add(points.get(0));
        // The preview is always a LINE, so an area draft with only two points still passes MapMark
        // validation and an area draws as an outline.
        return List.of(new MapMark(PREVIEW_ID, MapMark.Kind.LINE, points, ""));
    }

    public static void cursor(GuiMap map, Vec3 point) {
        if (draft != null && draft.map() == map) cursor = point;
    }

    public static List<MapMark> surfaceMarks(MapScope scope) {
        List<MapMark> local = saved(scope);
        List<MapMark> waystones = WaystonesOverlay.forMap(scope);
        // The early returns hand back a source list directly, so nothing is copied when one side
        // is empty.
        if (waystones.isEmpty()) return local;
        if (local.isEmpty()) return waystones;
        if (local != cachedLocal || waystones != cachedWaystones) {
            ArrayList<MapMark> combined = new ArrayList<>(local.size() + waystones.size());
            combined.addAll(local);
            combined.addAll(waystones);
            cachedCombined = List.copyOf(combined);
            cachedLocal = local;
            cachedWaystones = waystones;
        }
        return cachedCombined;
    }

    public static void addOptions(GuiMap map, List<RightClickOption> options) {
        if (!EarthClient.themed(map) || GuiMap.hiddenUI) return;
        MapScope scope = MapScope.selected(map.getMapProcessor());
        if (scope == null || !store().ready()) return;
        Vec3 point = menuPoint(map);
        // While a draft is active here, the menu offers only finish and cancel. Finish appears
        // only for clicked drafts with enough points: 3 for an area, 2 for a line.
        if (matches(map, scope)) {
            Draft current = draft;
            if (!current.freehand() && current.points().size() >= (current.kind() == MapMark.Kind.AREA ? 3 : 2)) {
                // The lambda captures this draft, so commit ignores it if another draft has
                // replaced it since.
                add(options, map, "finish", () -> commit(current));
            }
            add(options, map, "cancel", () -> cancel(map));
            return;
        }
        // A null point means the right-click had no usable height, so no creation options are
        // offered.
        if (point == null) return;
        add(options, map, "freehand", () -> begin(map, scope, MapMark.Kind.LINE, null));
        add(options, map, "line", () -> begin(map, scope, MapMark.Kind.LINE, point));
        add(options, map, "area", () -> begin(map, scope, MapMark.Kind.AREA, point));
        add(options, map, "note", () -> name(map, scope, point, MapMark.Kind.NOTE, null));
        add(options, map, "waypoint", () -> name(map, scope, point, MapMark.Kind.WAYPOINT, null));
        // nearest only finds marks with a vertex within 3 blocks of the clicked point.
        MapMark nearby = nearest(scope, point);
        if (nearby != null) {
            if (nearby.kind() == MapMark.Kind.NOTE || nearby.kind() == MapMark.Kind.WAYPOINT) {
                add(options, map, "rename", () -> name(map, scope, point, nearby.kind(), nearby));
            }
            add(options, map, "remove", () -> store().remove(scope, nearby.id()));
        }
    }

    public static boolean click(GuiMap map, double x, double y) {
        if (draft == null || !EarthClient.themed(map) || GuiMap.hiddenUI) return false;
        MapScope scope = MapScope.selected(map.getMapProcessor());
        // A draft whose map or scope no longer matches is dropped instead of receiving points.
        if (!matches(map, scope)) {
            cancel(map);
            return false;
        }
        // Widgets under the cursor and an open right-click menu take priority over drawing.
        if (map.m_94729_(x, y).isPresent()) return false;
        GuiRightClickMenu menu = ((GuiMapAccess) map).earth$rightClickMenu();
        if (menu != null && !menu.isClosed()) return false;
        // The click is consumed by returning true even when it hits no map surface.
        Vec3 point = EarthMapProjection.pick(map, x, y);
        if (point != null) {
            if (draft.freehand()) {
                // In freehand mode a click starts a stroke, and its screen position is the
                // baseline for drag sampling.
                drawing = true;
                lastX = x;
                lastY = y;
            }
            append(draft, point);
        }
        return true;
    }

    public static void drag(GuiMap map, double x, double y) {
        Draft current = draft;
        if (current == null || current.map() != map || !current.freehand() || !drawing) return;
        // Samples only after the mouse moves 2 screen units. A move from (100,100) to (101,101) is
        // about 1.41 units, so it is ignored.
        if (Math.hypot(x - lastX, y - lastY) < 2.0) return;
        lastX = x;
        lastY = y;
        Vec3 point = EarthMapProjection.pick(map, x, y);
        // Dragging off the map surface ends the stroke and saves what was drawn so far.
        if (point == null) commit(current);
        else append(current, point);
    }

    public static boolean release(GuiMap map, double x, double y) {
        Draft current = draft;
        if (current == null || current.map() != map || !current.freehand() || !drawing) return false;
        Vec3 point = EarthMapProjection.pick(map, x, y);
        if (point != null) append(current, point);
        drawing = false;
        // Strokes under 2 points are cleared, but the freehand draft stays open for the next
        // stroke.
        if (current.points().size() >= 2) commit(current);
        else current.points().clear();
        return true;
    }

    private static void append(Draft current, Vec3 point) {
        List<Vec3> points = current.points();
        // Drops points past POINT_LIMIT and points within 0.25 blocks of the previous one; the
        // negated comparison also rejects a NaN distance.
        if (points.size() >= MapMark.POINT_LIMIT
                || (!points.isEmpty() && !(points.get(points.size() - 1).m_82557_(point) > 0.0625))) return;
        points.add(point);
    }

    private static void commit(Draft current) {
        // A replaced draft, or one whose map selection changed scope, is left untouched rather
        // than saved.
        if (draft != current || !current.scope().equals(MapScope.selected(current.map().getMapProcessor()))) return;
        // Too few points are discarded silently, but the draft is still closed.
        if (current.points().size() >= (current.kind() == MapMark.Kind.AREA ? 3 : 2)) {
            store().add(current.scope(), new MapMark(UUID.randomUUID(), current.kind(), current.points(), ""));
        }
        cancel(current.map());
    }

    public static boolean cancel(GuiMap map) {
        // Clears only a draft that belongs to the given map and reports whether it did.
        if (draft == null || draft.map() != map) return false;
        draft = null;
        cursor = null;
        drawing = false;
        return true;
    }

    public static void stop() {
        draft = null;
        cursor = null;
        drawing = false;
        if (store != null) {
            store.close();
            // Dropping the reference makes the next store() call open a fresh store.
            store = null;
        }
    }

    public static boolean saveMeasurement(MapScope scope, Vec3 from, Vec3 to) {
        // Returns false for any null argument; otherwise returns the store's add result.
        return scope != null && from != null && to != null
                && store().add(scope, new MapMark(UUID.randomUUID(), MapMark.Kind.MEASURE, List.of(from, to), ""));
    }

    public static JsonArray labels(GuiMap map, double documentScale) {
        JsonArray labels = new JsonArray();
        if (!EarthClient.themed(map) || GuiMap.hiddenUI) return labels;
        for (MapMark mark : surfaceMarks(MapScope.selected(map.getMapProcessor()))) {
            boolean measurement = mark.kind() == MapMark.Kind.MEASURE;
            // Unnamed lines and areas get no label, while measurements are labelled with their
            // distances.
            if (mark.text().isBlank() && !measurement) continue;
            Vec3 point = mark.points().get(0);
            // A measurement label sits halfway between its two points.
            if (measurement) point = point.m_165921_(mark.points().get(1), 0.5);
            EarthMapProjection.Point p = EarthMapProjection.worldMap(
                    map, point.f_82479_, point.f_82480_ + 0.65, point.f_82481_);
            // Labels that project outside the map's width and height are skipped.
            if (p == null || p.x() < 0 || p.y() < 0 || p.x() >= map.f_96543_ || p.y() >= map.f_96544_) continue;
            JsonObject label = new JsonObject();
            label.addProperty("id", mark.id().toString());
            label.addProperty("x", p.x() / documentScale);
            label.addProperty("y", p.y() / documentScale);
            if (measurement) {
                Vec3 a = mark.points().get(0);
                Vec3 b = mark.points().get(1);
                // Passes the horizontal distance and the full 3D distance, both rounded. For
                // example, (0,64,0) to (30,104,40) gives hypot(30,40)=50 and sqrt(4100)≈64.
                label.addProperty("text", I18n.m_118938_("xaeroearth.ruler.distance",
                        Math.round(Math.hypot(a.f_82479_ - b.f_82479_, a.f_82481_ - b.f_82481_)),
                        Math.round(a.m_82554_(b))));
            } else {
                label.addProperty("text", mark.text());
            }
            labels.add(label);
        }
        return labels;
    }

    private static void begin(GuiMap map, MapScope scope, MapMark.Kind kind, Vec3 point) {
        ArrayList<Vec3> points = new ArrayList<>();
        if (point != null) points.add(point);
        // A draft is freehand exactly when no starting point was given.
        draft = new Draft(map, scope, kind, point == null, points);
        cursor = null;
        drawing = false;
    }

    private static boolean matches(GuiMap map, MapScope scope) {
        return draft != null && draft.map() == map && draft.scope().equals(scope);
    }

    private static Vec3 menuPoint(GuiMap map) {
        GuiMapAccess coordinates = (GuiMapAccess) map;
        int y = coordinates.earth$rightClickY();
        // These y values are treated as no known height.
        if (y == Short.MAX_VALUE || y == Integer.MAX_VALUE || y == Integer.MIN_VALUE) return null;
        // Centres the point on the block and raises it one unit.
        return new Vec3(coordinates.earth$rightClickX() + 0.5, y + 1.0, coordinates.earth$rightClickZ() + 0.5);
    }

    private static MapMark nearest(MapScope scope, Vec3 point) {
        MapMark nearest = null;
        // Starts at 9.0, a squared distance of 3 blocks; using <= lets a later vertex at an equal
        // distance win.
        double best = 9.0;
        for (MapMark mark : saved(scope)) for (Vec3 vertex : mark.points()) {
            double distance = point.m_82557_(vertex);
            if (distance <= best) {
                best = distance;
                nearest = mark;
            }
        }
        return nearest;
    }

    private static void name(GuiMap map, MapScope scope, Vec3 point, MapMark.Kind kind, MapMark previous) {
        Minecraft minecraft = Minecraft.m_91087_();
        WorldMapSession session = WorldMapSession.getCurrentSession();
        ClientScreen.open(minecraft, new MapMarkEditor(map,
                ClientScreen.viewLabel("xaeroearth.marks." + (kind == MapMark.Kind.WAYPOINT ? "waypoint" : "note")),
                previous == null ? "" : previous.text(), text -> {
            // The save runs when the editor closes, so it rechecks that the session and selected
            // scope are still the ones the editor was opened with.
            if (session != null && session == WorldMapSession.getCurrentSession()
                    && scope.equals(MapScope.selected(session.getMapProcessor()))) {
                // A rename reuses the previous id and points and changes only the text.
                store().add(scope, new MapMark(previous == null ? UUID.randomUUID() : previous.id(), kind,
                        previous == null ? List.of(point) : previous.points(), text));
            }
        }));
    }

    private static void add(List<RightClickOption> options, GuiMap map, String key, Runnable action) {
        options.add(new RightClickOption("xaeroearth.marks." + key, options.size(), map) {
            @Override
            public void onAction(Screen screen) {
                // Rechecks the theme when the option is chosen, since it may have changed after
                // the menu opened.
                if (EarthClient.themed(map)) action.run();
            }
        });
    }

    /**
     * The points list is mutable and is shared with append; preview copies it before adding extra
     * vertices.
     */
    private record Draft(GuiMap map, MapScope scope, MapMark.Kind kind, boolean freehand, List<Vec3> points) {}
}
