/*
 * Reads the installed XaeroPlus drawings into plain Line, Ellipse and Area records, calling its
 * public API through method handles. On first use, current runs link and the constructor, which
 * resolve every class, field and method up front, and stores the result in static state. A failed
 * link or a read error leaves source null, so later calls return empty lists. read checks the
 * active dimension and the HUD, collects all registered draw features, then picks shapes by each
 * feature's id string, taking coordinates through the Feature and Coordinates handle records.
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

/** Reads installed XaeroPlus drawing lists through reflection, so the optional addon is not needed at build time. */
final class DrawingSnapshot {
    private static final String XP = "xaeroplus.";
    /**
     * Set before linking, so link runs at most once even when it returns null.
     */
    private static boolean lookedUp;
    private static DrawingSnapshot source;

    sealed interface Shape permits Line, Ellipse, Area {
    }

    record Line(int x1, int z1, int x2, int z2, int argb, float width) implements Shape {
    }

    record Ellipse(int x, int z, int rx, int rz, int argb, float width) implements Shape {
    }

    /**
     * x and z are block coordinates, 16 times the chunk coordinates unpacked in read.
     */
    record Area(int x, int z, int argb) implements Shape {
    }

    /**
     * activeDimension, drawManager, hud, window and module are invoked with no arguments; the
     * other handles take their target object first.
     */
    private final MethodHandle drawManager, registry, forEach, id, hud, fair, module, color, argb, areas,
            activeDimension, window, regionX, regionZ, regionSize;
    private final Feature lines, ellipses;
    private final Coordinates line, ellipse;

    /**
     * Returns an immutable list for expected, or an empty list when expected is null, XaeroPlus is
     * not linked or reading fails.
     */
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
            // Errors other than LinkageError are rethrown; any other failure is logged and clears
            // source, which disables all later reads.
            if (failure instanceof Error error && !(error instanceof LinkageError)) throw error;
            LogUtils.getLogger().warn("Cannot read the installed XaeroPlus drawing registry", failure);
            source = null;
            return List.of();
        }
    }

    private List<Shape> read(ResourceKey<Level> expected) throws Throwable {
        // Shapes are read only when expected matches XaeroPlus's current dimension.
        if (!expected.equals(activeDimension.invoke())) return List.of();
        Object instance = hud.invoke();
        // A missing HUD instance or a true isFairPlay result yields no shapes.
        if (instance == null || (boolean) fair.invoke(instance)) return List.of();
        Object manager = drawManager.invoke();
        if (manager == null) return List.of();
        Object view = window.invoke();
        // The window's x, z and size go to every provide call, so only shapes within that window
        // are returned.
        int x = (int) regionX.invoke(view);
        int z = (int) regionZ.invoke(view);
        int size = (int) regionSize.invoke(view);
        var features = new ArrayList<Object>();
        // forEach is given a consumer that copies the features into a local list before any of
        // them are read.
        forEach.invoke(registry.invoke(manager), (Consumer<Object>) features::add);
        var result = new ArrayList<Shape>();
        for (Object feature : features) {
            switch ((String) id.invoke(feature)) {
                // Saved-line maps are keyed by the line object, with its color as the int value.
                case "Drawing-lines-saved" -> {
                    float width = (float) lines.width.invoke(feature);
                    for (var entry : ((Map<?, ?>) lines.data.invoke(feature, x, z, size, expected)).entrySet()) {
                        result.add(line(entry.getKey(), (int) entry.getValue(), width));
                    }
                }
                case "Drawing-ellipses-saved" -> {
                    float width = (float) ellipses.width.invoke(feature);
                    for (var entry : ((Map<?, ?>) ellipses.data.invoke(feature, x, z, size, expected)).entrySet()) {
                        result.add(ellipse(entry.getKey(), (int) entry.getValue(), width));
                    }
                }
                case "Drawing-highlights" -> {
                    for (var entry : ((Map<?, ?>) areas.invoke(feature)).entrySet()) {
                        long key = (long) entry.getKey();
                        // The key packs chunk x in the low 32 bits and chunk z in the high 32
                        // bits, and each is scaled by 16 to block coordinates, e.g. key
                        // 0x0000000300000002 gives x 32, z 48.
                        result.add(new Area((int) key * 16, (int) (key >>> 32) * 16,
                                (int) (long) entry.getValue()));
                    }
                }
                case "Drawing-lines-in-progress" -> {
                    // In-progress lines use the module's drawing color with alpha forced to 0x50,
                    // e.g. tint 0xFF00FF00 becomes 0x5000FF00.
                    int tint = (int) argb.invoke(color.invoke(module.invoke()));
                    float width = (float) lines.width.invoke(feature);
                    for (Object value : (List<?>) lines.data.invoke(feature, x, z, size, expected)) {
                        result.add(line(value, 0x50000000 | (tint & 0xFFFFFF), width));
                    }
                }
                case "Drawing-ellipses-in-progress" -> {
                    // In-progress ellipses keep the full drawing color, alpha included.
                    int tint = (int) argb.invoke(color.invoke(module.invoke()));
                    float width = (float) ellipses.width.invoke(feature);
                    for (Object value : (List<?>) ellipses.data.invoke(feature, x, z, size, expected)) {
                        result.add(ellipse(value, tint, width));
                    }
                }
                // Any other feature id is ignored.
                default -> {
                }
            }
        }
        // The copy is immutable, which lets DrapedDrawings compare it by equality.
        return List.copyOf(result);
    }

    private Line line(Object value, int argb, float width) throws Throwable {
        return new Line(line.a(value), line.b(value), line.c(value), line.d(value), argb, width);
    }

    private Ellipse ellipse(Object value, int argb, float width) throws Throwable {
        return new Ellipse(ellipse.a(value), ellipse.b(value), ellipse.c(value), ellipse.d(value), argb, width);
    }

    private static DrawingSnapshot link() {
        // Probes xaeroplus.Globals without initializing it; if the class is absent, link returns
        // null without logging.
        ClassLoader classes = DrawingSnapshot.class.getClassLoader();
        try {
            Class.forName("xaeroplus.Globals", false, classes);
        } catch (ClassNotFoundException missing) {
            return null;
        } catch (LinkageError failure) {
            LogUtils.getLogger().warn("Cannot link XaeroPlus classes for the drawing overlay", failure);
            return null;
        }
        try {
            // Any missing class, missing member or signature mismatch in the constructor is
            // logged, and link returns null.
            return new DrawingSnapshot(classes);
        } catch (ReflectiveOperationException | LinkageError failure) {
            LogUtils.getLogger().warn("The installed XaeroPlus version has a different drawing registry", failure);
            return null;
        }
    }

    private DrawingSnapshot(ClassLoader classes) throws ReflectiveOperationException {
        // The public lookup reaches only public members of public classes.
        var implementation = MethodHandles.publicLookup();
        Class<?> globals = type(classes, "Globals");
        activeDimension = implementation.unreflect(globals.getMethod("getCurrentDimensionId"));
        drawManager = implementation.unreflectGetter(globals.getField("drawManager"));
        // registry and forEach are found on the declared return types of the previous handles, so
        // their class names are never needed.
        registry = implementation.unreflect(drawManager.type().returnType().getMethod("registry"));
        forEach = implementation.unreflect(registry.type().returnType().getMethod("forEach", Consumer.class));
        id = implementation.unreflect(type(classes, "feature.render.DrawFeature").getMethod("id"));

        Class<?> windowType = type(classes, "feature.render.MapRenderWindow");
        window = implementation.unreflect(windowType.getMethod("resolveCurrent"));
        regionX = implementation.unreflect(windowType.getMethod("windowX"));
        regionZ = implementation.unreflect(windowType.getMethod("windowZ"));
        regionSize = implementation.unreflect(windowType.getMethod("windowSize"));

        Class<?> hudType = Class.forName("xaero.common.HudMod", false, classes);
        hud = implementation.unreflectGetter(hudType.getField("INSTANCE"));
        fair = implementation.unreflect(hudType.getMethod("isFairPlay"));

        Class<?> drawing = type(classes, "module.impl.Drawing");
        Class<?> manager = type(classes, "module.ModuleManager");
        // getModule is bound to the Drawing class, leaving a handle that takes no arguments.
        module = MethodHandles.insertArguments(
                implementation.unreflect(manager.getMethod("getModule", Class.class)), 0, drawing);
        color = implementation.unreflect(drawing.getMethod("getDrawingColor"));
        // getInt is looked up on the declared return type of getDrawingColor.
        argb = implementation.unreflect(color.type().returnType().getMethod("getInt"));
        Class<?> marks = type(classes, "feature.render.highlight.DirectChunkHighlightDrawFeature");
        areas = implementation.unreflect(marks.getMethod("chunkHighlights"));

        // Line and ellipse features are resolved the same way: a provider taking window x, z, size
        // and dimension, plus a width getter named per feature.
        lines = feature(implementation, type(classes, "feature.render.line.AbstractLineDrawFeature"),
                "provideLinesInWindow", "lineWidth");
        ellipses = feature(implementation, type(classes, "feature.render.ellipse.AbstractEllipseDrawFeature"),
                "provideEllipsesInWindow", "thickness");
        line = coordinates(implementation, type(classes, "feature.render.line.Line"),
                "x1", "z1", "x2", "z2");
        ellipse = coordinates(implementation, type(classes, "feature.render.ellipse.Ellipse"),
                "centerX", "centerZ", "radiusX", "radiusZ");
    }

    private static Class<?> type(ClassLoader classes, String name) throws ClassNotFoundException {
        return Class.forName(XP + name, false, classes);
    }

    private static Feature feature(MethodHandles.Lookup implementation, Class<?> type,
                                   String data, String widthName) throws ReflectiveOperationException {
        // The provider must have exactly the parameters (int, int, int, ResourceKey), or getMethod
        // throws.
        return new Feature(
                implementation.unreflect(type.getMethod(data, int.class, int.class, int.class, ResourceKey.class)),
                implementation.unreflect(type.getMethod(widthName)));
    }

    private static Coordinates coordinates(MethodHandles.Lookup implementation, Class<?> type,
                                           String a, String b, String c, String d) throws ReflectiveOperationException {
        // Handles a to d fill the record fields in order: x1, z1, x2, z2 for lines and centerX,
        // centerZ, radiusX, radiusZ for ellipses.
        return new Coordinates(
                implementation.unreflect(type.getMethod(a)),
                implementation.unreflect(type.getMethod(b)),
                implementation.unreflect(type.getMethod(c)),
                implementation.unreflect(type.getMethod(d)));
    }

    /**
     * data returns a Map for saved features and a List for in-progress ones, matching the casts in
     * read.
     */
    private record Feature(MethodHandle data, MethodHandle width) {
    }

    private record Coordinates(MethodHandle a, MethodHandle b, MethodHandle c, MethodHandle d) {
        int a(Object value) throws Throwable {
            // A getter whose result cannot be converted to int throws here, and current then
            // disables the reader.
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
}
