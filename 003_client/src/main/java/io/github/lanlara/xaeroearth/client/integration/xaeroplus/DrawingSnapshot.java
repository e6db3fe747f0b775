/*
 * Reads drawing features from the installed xaeroplus package through method handles and converts
 * them into plain Line, Ellipse and Area records. current links the handles on first use and keeps
 * the result in static state. When the classes are absent, a member is missing or a later read
 * fails, it stays disabled and returns empty lists. read checks the active dimension and fair-play
 * state, queries each registered feature for the current map window, and uses each feature's id
 * string to decide how it becomes shapes.
 */
package io.github.lanlara.xaeroearth.client.integration.xaeroplus;

import com.mojang.logging.LogUtils;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

final class DrawingSnapshot {
    sealed interface Shape permits Line, Ellipse, Area {
    }

    record Line(int x1, int z1, int x2, int z2, int argb, float width) implements Shape {
    }

    record Ellipse(int x, int z, int rx, int rz, int argb, float width) implements Shape {
    }

    record Area(int x, int z, int argb) implements Shape {
    }

    /**
     * Package prefix prepended to every class name that type looks up.
     */
    private static final String XP = "xaeroplus.";
    private final MethodHandle drawManager;
    private final MethodHandle registry;
    private final MethodHandle forEach;
    private final MethodHandle id;
    private final MethodHandle hud;
    private final MethodHandle fair;
    private final MethodHandle module;
    private final MethodHandle color;
    private final MethodHandle argb;
    private final MethodHandle areas;
    private final MethodHandle activeDimension;
    private final MethodHandle window;
    private final MethodHandle regionX;
    private final MethodHandle regionZ;
    private final MethodHandle regionSize;
    private final Feature lines;
    private final Feature ellipses;
    private final Coordinates line;
    private final Coordinates ellipse;
    /**
     * Linking is attempted only once. After that, source alone decides whether reads happen, and a
     * read failure clears it for the rest of the run.
     */
    private static boolean lookedUp;
    private static DrawingSnapshot source;

    private record Feature(MethodHandle data, MethodHandle width) {
    }

    /**
     * Wraps four int accessors of one shape type in the order passed to coordinates: line start
     * and end, or ellipse centre and radii.
     */
    private record Coordinates(MethodHandle a, MethodHandle b, MethodHandle c, MethodHandle d) {
        int a(Object value) throws Throwable {
            return (int) a.invoke(value);
        }

        int b(Object value) throws Throwable {
            return (int) b.invoke(value);
        }

        int c(Object value) throws Throwable {
            return (int) c.invoke(value);
        }

        int d(Object value) throws Throwable {
            return (int) d.invoke(value);
        }
    }

    static List<Shape> current(ResourceKey<Level> expected) {
        if (expected == null) return List.of();
        if (!lookedUp) {
            lookedUp = true;
            source = link();
        }
        if (source == null) return List.of();
        try {
            return source.read(expected);
        } catch (Throwable failure) {
            // Errors other than LinkageError propagate. Other failures are logged and disable
            // reading, because source is cleared while lookedUp stays true.
            if (failure instanceof Error error && !(error instanceof LinkageError)) throw error;
            LogUtils.getLogger().warn("Cannot read the installed XaeroPlus drawing registry", failure);
            source = null;
            return List.of();
        }
    }

    @SuppressWarnings("unchecked")
    private List<Shape> read(ResourceKey<Level> expected) throws Throwable {
        // Shapes are reported only while the active dimension is the requested one.
        if (!expected.equals(activeDimension.invoke())) return List.of();
        var instance = hud.invoke();
        // A null HUD instance or fair-play mode yields no shapes.
        if (instance == null || (boolean) fair.invoke(instance)) return List.of();
        var manager = drawManager.invoke();
        if (manager == null) return List.of();
        var viewport = window.invoke();
        var centerX = (int) regionX.invoke(viewport);
        var centerZ = (int) regionZ.invoke(viewport);
        var windowSize = (int) regionSize.invoke(viewport);
        var features = new ArrayList<Object>();
        // forEach is given a Consumer that copies each registered feature into a list, and the
        // switch below then processes that list.
        forEach.invoke(registry.invoke(manager), (Consumer<Object>) features::add);
        var shapes = new ArrayList<Shape>();
        for (var feature : features) switch ((String) id.invoke(feature)) {
            // Saved features return a Map from each shape object to its Integer color.
            case "Drawing-lines-saved" -> {
                var width = (float) lines.width.invoke(feature);
                for (var entry : ((Map<?, ?>) lines.data.invoke(feature,
                        centerX, centerZ, windowSize, expected)).entrySet())
                    shapes.add(line(entry.getKey(), (Integer) entry.getValue(), width));
            }
            case "Drawing-ellipses-saved" -> {
                var width = (float) ellipses.width.invoke(feature);
                for (var entry : ((Map<?, ?>) ellipses.data.invoke(feature,
                        centerX, centerZ, windowSize, expected)).entrySet())
                    shapes.add(ellipse(entry.getKey(), (Integer) entry.getValue(), width));
            }
            // In-progress lines take the drawing module's current color with its alpha replaced by
            // 0x50, so 0xFFFF0000 becomes 0x50FF0000. In-progress features return a List of shapes
            // rather than a Map.
            case "Drawing-lines-in-progress" -> {
                var preview = (int) argb.invoke(color.invoke(module.invoke()));
                var width = (float) lines.width.invoke(feature);
                for (var value : (List<Object>) lines.data.invoke(feature,
                        centerX, centerZ, windowSize, expected))
                    shapes.add(line(value, preview & 0x00ff_ffff | 0x5000_0000, width));
            }
            case "Drawing-ellipses-in-progress" -> {
                // In-progress ellipses keep the module color unchanged, alpha included.
                var preview = (int) argb.invoke(color.invoke(module.invoke()));
                var width = (float) ellipses.width.invoke(feature);
                for (var value : (List<Object>) ellipses.data.invoke(feature,
                        centerX, centerZ, windowSize, expected))
                    shapes.add(ellipse(value, preview, width));
            }
            case "Drawing-highlights" -> {
                for (var entry : ((Map<?, ?>) areas.invoke(feature)).entrySet()) {
                    var key = (long) entry.getKey();
                    // Keys hold chunk x in the low 32 bits and chunk z in the high 32 bits. The
                    // int cast applies before the multiply, so low bits 0xFFFFFFFF give chunk -1,
                    // which becomes block -16.
                    shapes.add(new Area((int) key * 16, (int) (key >>> 32) * 16,
                            (int) (long) entry.getValue()));
                }
            }
            // Unknown feature ids are ignored.
            default -> {
            }
        }
        return List.copyOf(shapes);
    }

    private Line line(Object value, int color, float width) throws Throwable {
        return new Line(line.a(value), line.b(value), line.c(value), line.d(value), color, width);
    }

    private Ellipse ellipse(Object value, int color, float width) throws Throwable {
        return new Ellipse(ellipse.a(value), ellipse.b(value), ellipse.c(value),
                ellipse.d(value), color, width);
    }

    private static DrawingSnapshot link() {
        var loader = DrawingSnapshot.class.getClassLoader();
        try {
            // Probes for the Globals class without initializing it; a missing class means the
            // package is not installed and is not logged.
            Class.forName(XP + "Globals", false, loader);
        } catch (ClassNotFoundException missing) {
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().warn("Cannot link XaeroPlus classes for the drawing overlay", failure);
            return null;
        }
        try {
            // Any member that is missing or differs in the installed version makes the constructor
            // throw; the failure is logged here and the feature stays disabled.
            return new DrawingSnapshot(loader);
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn("The installed XaeroPlus version has a different drawing registry", failure);
            return null;
        }
    }

    private DrawingSnapshot(ClassLoader loader) throws ReflectiveOperationException {
        // Only public members are reachable through publicLookup.
        var lookup = MethodHandles.publicLookup();
        var globals = type(loader, "Globals");
        activeDimension = lookup.unreflect(globals.getMethod("getCurrentDimensionId"));
        drawManager = lookup.unreflectGetter(globals.getField("drawManager"));
        // registry and forEach are resolved on the declared return types of the previous handles,
        // so a changed return type shows up here as a missing method.
        registry = lookup.unreflect(drawManager.type().returnType().getMethod("registry"));
        forEach = lookup.unreflect(registry.type().returnType()
                .getMethod("forEach", Consumer.class));
        id = lookup.unreflect(type(loader, "feature.render.DrawFeature").getMethod("id"));
        var window = type(loader, "feature.render.MapRenderWindow");
        this.window = lookup.unreflect(window.getMethod("resolveCurrent"));
        regionX = lookup.unreflect(window.getMethod("windowX"));
        regionZ = lookup.unreflect(window.getMethod("windowZ"));
        regionSize = lookup.unreflect(window.getMethod("windowSize"));
        var hud = Class.forName("xaero.common.HudMod", false, loader);
        this.hud = lookup.unreflectGetter(hud.getField("INSTANCE"));
        fair = lookup.unreflect(hud.getMethod("isFairPlay"));
        var drawing = type(loader, "module.impl.Drawing");
        // Pre-binds the drawing module class as the first argument, so module is invoked with no
        // arguments.
        module = MethodHandles.insertArguments(lookup.unreflect(type(loader, "module.ModuleManager")
                .getMethod("getModule", Class.class)), 0, drawing);
        color = lookup.unreflect(drawing.getMethod("getDrawingColor"));
        // getInt is looked up on the declared return type of getDrawingColor and yields the packed
        // color as an int.
        argb = lookup.unreflect(color.type().returnType().getMethod("getInt"));
        areas = lookup.unreflect(type(loader, "feature.render.highlight.DirectChunkHighlightDrawFeature")
                .getMethod("chunkHighlights"));
        lines = feature(lookup, type(loader, "feature.render.line.AbstractLineDrawFeature"),
                "provideLinesInWindow", "lineWidth");
        ellipses = feature(lookup, type(loader, "feature.render.ellipse.AbstractEllipseDrawFeature"),
                "provideEllipsesInWindow", "thickness");
        line = coordinates(lookup, type(loader, "feature.render.line.Line"),
                "x1", "z1", "x2", "z2");
        ellipse = coordinates(lookup, type(loader, "feature.render.ellipse.Ellipse"),
                "centerX", "centerZ", "radiusX", "radiusZ");
    }

    private static Class<?> type(ClassLoader loader, String name) throws ClassNotFoundException {
        return Class.forName(XP + name, false, loader);
    }

    private static Feature feature(MethodHandles.Lookup lookup, Class<?> owner,
                                   String data, String width) throws ReflectiveOperationException {
        // The data method takes the window x, window z, window size and dimension key, matching
        // the arguments that read passes.
        return new Feature(lookup.unreflect(owner.getMethod(data, int.class, int.class,
                int.class, ResourceKey.class)), lookup.unreflect(owner.getMethod(width)));
    }

    private static Coordinates coordinates(MethodHandles.Lookup lookup, Class<?> owner,
                                           String a, String b, String c,
                                           String d) throws ReflectiveOperationException {
        return new Coordinates(lookup.unreflect(owner.getMethod(a)), lookup.unreflect(owner.getMethod(b)),
                lookup.unreflect(owner.getMethod(c)), lookup.unreflect(owner.getMethod(d)));
    }
}
