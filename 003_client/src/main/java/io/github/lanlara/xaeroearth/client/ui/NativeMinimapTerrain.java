/*
 * Draws Earth terrain into the minimap framebuffer each frame, but only after a chain of checks
 * passes: preferences, same world and dimension, and a usable Xaero map processor. It then builds
 * a MapCamera with an eased height and passes the bridge's surface and models to the renderer for
 * an opaque pass and a transparent pass. When terrain is drawn, it stores a marker projection that
 * projectMarker and paintLabels read to place geometry and up to four labels in the rotated
 * canvas. All state is static and shared across frames: bridge and renderer are created lazily, a
 * new scene key resets the surface, and close releases everything.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTileSession;
import io.github.lanlara.xaeroearth.client.chunkmap.TerrainDetail;
import io.github.lanlara.xaeroearth.client.integration.xaeroplus.WorldMapAppearance;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.navigation.NavigationTrace;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import xaero.common.HudMod;
import xaero.hud.minimap.common.config.option.MinimapProfiledConfigOptions;
import xaero.lib.client.config.ClientConfigManager;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

/** Renders Earth terrain into Xaero's map framebuffer and marker geometry above it. */
public final class NativeMinimapTerrain {
    /**
     * Created on the first frame that passes the checks and released by close; projectMarker can
     * only reach it through a stored projection, which exists only after it was created.
     */
    private static XaeroMapBridge bridge;
    private static NativeTerrainScene renderer;
    private static final MinimapAlpha ALPHA = new MinimapAlpha();
    /**
     * Scene key of the last prepared frame; -1 never matches, so the first prepared frame always
     * adopts the bridge's key and restarts height easing.
     */
    private static long sceneKey = -1;
    /**
     * Set only when the current draw produced terrain; null tells projectMarker and paintLabels
     * that there is nothing to place this frame.
     */
    private static MarkerProjection markerProjection;
    private static MapCamera lastCamera;
    private static double detailRadius;
    /**
     * NaN makes the next frame snap to the centre height instead of easing from a stale value.
     */
    private static double cameraHeight = Double.NaN;
    /**
     * System.nanoTime of the previous draw; the zero left by close makes the next dt huge, which
     * forces a snap.
     */
    private static long lastFrame;

    private record MarkerProjection(MapCamera camera, double originX, double originY, double cosine,
                                    double sine, boolean circular, List<MapMark> marks) {}

    /**
     * d2 is the squared distance from the canvas centre, used only to order candidates nearest
     * first.
     */
    private record Label(String text, int x, int y, int width, double d2) {}

    @FunctionalInterface
    public interface LabelPainter { void draw(Font font, String text, int x, int y); }

    public static void draw(RenderTarget framebuffer, Vec3 center, double mapScale, int minimapSize,
                            ResourceKey<Level> dimension, boolean caveMap, boolean lockedNorth,
                            int minimapShape, double cosN, double sinN) {
        NativeMapInput.flushOrientation();
        // Cleared before any early return, so a skipped frame leaves no stale projection or detail
        // radius behind.
        markerProjection = null;
        detailRadius = 0;
        Minecraft minecraft = Minecraft.m_91087_();
        // Skip while the world map screen is open unless it draws with a transparent background.
        if (ClientScreen.screen(minecraft) instanceof GuiMap
                && !WorldMapAppearance.transparentBackground()) return;
        if (!EarthPreferences.ENABLED.get() || !EarthPreferences.MINIMAP_3D.get()
                || !minecraft.m_18695_()
                || minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !minecraft.f_91073_.m_46472_().equals(dimension)
                || !(mapScale > 0) || minimapSize <= 0) {
            return;
        }
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        // caveMap must agree with the processor: a cave layer other than Integer.MAX_VALUE means
        // cave mode, so a surface minimap over a cave-mode processor is skipped.
        if (processor == null || processor.getWorld() != minecraft.f_91073_
                || processor.isConsideringNetherFairPlay() || !processor.isMapWorldUsable()
                || !processor.isCurrentMultiworldWritable()
                || caveMap != (processor.getCurrentCaveLayer() != Integer.MAX_VALUE)
                || !dimension.equals(processor.getMapWorld().getCurrentDimensionId())) {
            return;
        }
        if (bridge == null) bridge = new XaeroMapBridge();
        NativeTileSession models = EarthClient.modelsFor(processor);
        // A false result from the bridge means there is nothing to render this frame.
        if (!bridge.prepareFrame(processor, models)) return;
        if (sceneKey != bridge.sceneKey()) {
            if (renderer != null) renderer.resetSurface();
            sceneKey = bridge.sceneKey();
            cameraHeight = Double.NaN;
        }
        EarthPreferences.View view = NativeMapInput.hudView();
        // Ease the camera height; large jumps or long frame gaps snap instead.
        long now = System.nanoTime();
        // Seconds since the last draw.
        double dt = (now - lastFrame) * 1e-9;
        lastFrame = now;
        // Frame-rate independent smoothing factor 1 - e^(-15·dt); at 60 fps dt is about 0.0167, so
        // eased is about 0.22 and the height closes 22% of the gap per frame.
        double eased = -Math.expm1(-dt * 15.0);
        if (!Double.isFinite(cameraHeight) || Math.abs(cameraHeight - center.f_82480_) > 16.0
                || dt > 0.5) {
            cameraHeight = center.f_82480_;
        } else {
            cameraHeight += (center.f_82480_ - cameraHeight) * eased;
        }
        // Framebuffer centre plus the centre's sub-block offset in pixels, so terrain lines up
        // with Xaero's block-aligned tiles.
        double originX = framebuffer.f_83915_ / 2.0 + centerOffset(center.f_82479_, mapScale);
        double originY = framebuffer.f_83916_ / 2.0 + centerOffset(center.f_82481_, mapScale);
        // Rotated square minimaps need room for the diagonal.
        boolean diamond = !lockedNorth && minimapShape != 1;
        // For example, a 100 px rotated square needs ceil(141.42) + 4 = 146 px; the result is then
        // clamped to the framebuffer.
        int effectiveSize = (int) Math.ceil(minimapSize * (diamond ? Math.sqrt(2.0) : 1.0)) + 4;
        int width = Math.min(framebuffer.f_83915_, effectiveSize);
        int height = Math.min(framebuffer.f_83916_, effectiveSize);
        double displayCos = lockedNorth ? 1.0 : cosN;
        double displaySin = lockedNorth ? 0.0 : sinN;
        // North-locked maps and the top view keep a zero yaw; otherwise the yaw comes from the
        // north-direction cosine and sine.
        double yaw = view == EarthPreferences.View.TOP || lockedNorth
                ? 0.0 : Math.atan2(displaySin, displayCos);
        // North-locked maps use the HUD's own yaw; rotated maps turn by the negated display yaw.
        double angle = lockedNorth ? NativeMapInput.hudYaw() : -yaw;
        double hudAngle = NativeMapInput.hudAngle();
        MapCamera camera = new MapCamera(center.f_82479_, cameraHeight, center.f_82481_,
                mapScale, angle, hudAngle, view.name().toLowerCase(Locale.ROOT),
                framebuffer.f_83915_, framebuffer.f_83916_, 1.0, 75.0, width, height,
                originX - width / 2.0, originY - height / 2.0, yaw, false, true);
        double halfDiagonal = Math.hypot(width, height) * 0.5;
        // The half diagonal in pixels divided by the scale gives blocks, and dividing by the
        // cosine of the tilt (floored at 0.25) widens the reach for tilted views; 146×146 at scale
        // 2 with no tilt gives about 51.6 blocks.
        double groundRadius = halfDiagonal / mapScale / Math.max(0.25, Math.cos(camera.angle()));
        detailRadius = TerrainDetail.radius(mapScale, groundRadius);

        // Nothing is drawn when there is no surface and either nothing changed or no models are
        // visible.
        boolean surfaceChanged = bridge.capture(processor, models, camera);
        if (!surfaceChanged && bridge.surface() == null) return;
        if (bridge.surface() == null && bridge.visibleModelsView().isEmpty()) return;
        // Created lazily on the first frame that has something to draw.
        if (renderer == null) renderer = new NativeTerrainScene(96L * 1024 * 1024);

        MapScope scope = MapScope.selected(processor);
        HudMod hud = HudMod.INSTANCE;
        ClientConfigManager configs = hud.getHudConfigs().getClientConfigManager();
        int undiscoveredOpacity = configs.getEffective(
                MinimapProfiledConfigOptions.UNDISCOVERED_OPACITY);
        // The minimap's own brightness setting.
        float minimapBrightness = hud.getSupportMods().worldmapSupport.getMinimapBrightness();
        // The callback paints the undiscovered-area background at the configured opacity; the
        // result says whether terrain was actually drawn.
        boolean drewTerrain = renderer.drawOpaque(camera, bridge.surface(), models,
                bridge.visibleModelsView(), framebuffer, minimapBrightness, caveMap, false, () -> {
            ALPHA.background(framebuffer, undiscoveredOpacity);
            return true;
        }, scope);
        // Alpha is resolved before the transparent pass, and the projection and lastCamera are
        // stored only on success, so lastCamera keeps the last drawn frame's camera.
        if (drewTerrain) {
            ALPHA.resolve(framebuffer, renderer);
            List<MapMark> marks = MapAnnotations.surfaceMarks(scope);
            renderer.drawTransparent(true, marks, bridge.claims(scope), List.of(), bridge, scope);
            markerProjection = new MarkerProjection(camera, originX, originY, displayCos, displaySin,
                    minimapShape == 1, marks);
            lastCamera = camera;
        }
    }

    /** Scales a zoom by the minimap framing factor when framing is enabled. */
    public static double zoom(double xaeroZoom) {
        // With a framing value of 1.5, a zoom of 2 becomes 3.
        return MinimapFraming.enabled() ? xaeroZoom * MinimapFraming.value() : xaeroZoom;
    }

    /**
     * Null before the first qualifying draw and after close.
     */
    static XaeroMapBridge cachedMappedTerrain() {
        return bridge;
    }

    /** Sub-block offset of the centre in pixels; at 0.5 zoom the block is snapped to an even one. */
    private static double centerOffset(double center, double scale) {
        int tile = Mth.m_14107_(center);
        // At half scale, clearing the low bit snaps to an even block: centre 5.3 gives tile 4 and
        // an offset of (5.3 - 4) × 0.5 = 0.65 px, not 0.15.
        if (scale == 0.5) tile &= ~1;
        return (center - tile) * scale;
    }

    /** Projects marker geometry derived from world coordinates into Xaero map-canvas space. */
    public static Vector3f projectMarker(double x, double y, double z) {
        // Read once into a local so the whole projection uses one consistent snapshot.
        MarkerProjection projection = markerProjection;
        if (projection == null) return null;
        MapCamera camera = projection.camera();
        if (!Double.isFinite(y) || y == Short.MAX_VALUE
                || y == Integer.MAX_VALUE || y == Integer.MIN_VALUE) {
            // Sentinel or non-finite heights fall back to the terrain height.
            y = bridge.heightAt(x, z, (int) camera.y()) + 1;
        }
        Vector3f projected = camera.project(x, y, z);
        // Off-screen or out-of-depth points return a NaN vector rather than null; null only means
        // nothing was painted this frame.
        if (!Float.isFinite(projected.x) || Math.abs(projected.z) > 1f) {
            return new Vector3f(Float.NaN);
        }
        // Rotate the north-up projection into the minimap's orientation.
        double dx = projected.x - projection.originX();
        double dy = projected.y - projection.originY();
        // Standard 2D rotation about the map origin by the display angle; on north-locked maps cosine
        // 1 and sine 0 leave it unchanged.
        projected.x = (float) (projection.cosine() * dx - projection.sine() * dy);
        projected.y = (float) (projection.sine() * dx + projection.cosine() * dy);
        return projected;
    }

    /** Paints at most four non-overlapping in-canvas labels, nearest to the centre first. */
    public static void paintLabels(float canvasHalf, LabelPainter painter) {
        MarkerProjection projection = markerProjection;
        // Canvases smaller than 14 px half-size get no labels.
        if (projection == null || canvasHalf < 14f) return;
        Minecraft minecraft = Minecraft.m_91087_();
        String distance = NavigationTrace.distanceLabel(minecraft.f_91073_);
        if (distance == null && projection.marks().isEmpty()) return;
        Font font = minecraft.f_91062_;
        ArrayList<Label> candidates = new ArrayList<>();
        // Labels are at most 72 px wide and no wider than half the canvas, and must stay 3 px
        // inside the edge.
        int maxWidth = Math.min(72, (int) canvasHalf);
        double edge = canvasHalf - 3f;
        ArrayList<Label> accepted = new ArrayList<>(4);
        // The navigation distance label goes first at the bottom centre and takes one of the four
        // slots, so fewer marks fit when it is shown.
        if (distance != null) {
            int width = font.m_92895_(distance);
            // On round minimaps the label sits further inward and must fit the chord at its row.
            double maxY = projection.circular() ? edge * 0.7 : edge;
            int y = (int) maxY - font.f_92710_;
            // For example, with edge 50 and font height 9: maxY is 35, y is 26, and the half chord
            // is sqrt(2500 - 35²) ≈ 35.7 px.
            double halfWidth = projection.circular()
                    ? Math.sqrt(edge * edge - Math.pow(y + font.f_92710_, 2))
                    : edge;
            if (width / 2.0 < halfWidth) {
                Label label = new Label(distance, -width / 2, y, width, 0);
                accepted.add(label);
                painter.draw(font, label.text, label.x, label.y);
            }
        }
        for (MapMark mark : projection.marks()) {
            // Measurement marks are labelled even without text: they anchor at the midpoint of
            // their first two points and show the rounded distance between them.
            boolean measurement = mark.kind() == MapMark.Kind.MEASURE;
            if (mark.text().isBlank() && !measurement) continue;
            Vec3 anchor = mark.points().get(0);
            if (measurement) {
                anchor = anchor.m_165921_(mark.points().get(1), 0.5);
            }
            // Anchors are raised 0.65 blocks before projection.
            Vector3f projected = projectMarker(anchor.f_82479_, anchor.f_82480_ + 0.65,
                    anchor.f_82481_);
            // A NaN projection fails the isFinite check, so hidden anchors are dropped here.
            if (!Float.isFinite(projected.x) || Math.abs(projected.x) >= edge
                    || Math.abs(projected.y) >= edge) {
                continue;
            }
            String text = measurement
                    ? I18n.m_118938_("xaeroearth.marks.hud_distance",
                    Math.round(mark.points().get(0).m_82554_(mark.points().get(1))))
                    : mark.text();
            // Over-wide text is trimmed so that it plus the ellipsis fits maxWidth.
            if (font.m_92895_(text) > maxWidth) {
                text = font.m_92834_(text, maxWidth - font.m_92895_("…")) + "…";
            }
            int width = font.m_92895_(text);
            int x = Math.round(projected.x) - width / 2;
            // The label sits 12 px above its anchor.
            int y = Math.round(projected.y) - 12;
            // The label box's farthest corner from the centre must stay inside the edge: by
            // Euclidean distance on round maps and per axis on square ones.
            double extent = Math.max(Math.abs(x), Math.abs(x + width));
            double height = Math.max(Math.abs(y), Math.abs(y + font.f_92710_));
            if (projection.circular() ? Math.hypot(extent, height) >= edge
                    : extent >= edge || height >= edge) {
                continue;
            }
            candidates.add(new Label(text, x, y, width, projected.x * projected.x
                    + projected.y * projected.y));
        }
        // Nearer the centre wins when labels would collide.
        candidates.sort(Comparator.comparingDouble(Label::d2));
        for (Label candidate : candidates) {
            if (accepted.size() >= 4) break;
            // Labels collide when their rows are closer than the font height plus 2 px and their
            // horizontal spans, padded by 2 px, overlap.
            if (accepted.stream().anyMatch(occupied -> Math.abs(candidate.y - occupied.y)
                    < font.f_92710_ + 2 && candidate.x < occupied.x + occupied.width + 2
                    && occupied.x < candidate.x + candidate.width + 2)) {
                continue;
            }
            accepted.add(candidate);
            painter.draw(font, candidate.text, candidate.x, candidate.y);
        }
    }

    /**
     * True only between a successful draw and the next draw, finishMarkers or close.
     */
    public static boolean painted() { return markerProjection != null; }

    /**
     * Camera of the last frame that drew terrain, possibly from an earlier frame.
     */
    public static MapCamera camera() { return lastCamera; }

    /** Clears the marker projection for this map frame. */
    public static void finishMarkers() { markerProjection = null; }

    /**
     * Zero when the latest frame skipped before the camera was built.
     */
    public static double detailRadius() { return detailRadius; }

    /**
     * Releases GPU resources first, then resets all state so the next draw recreates the bridge
     * and renderer and snaps the camera height.
     */
    public static void close() {
        ALPHA.close();
        if (renderer != null) renderer.close();
        if (bridge != null) bridge.close();
        renderer = null;
        bridge = null;
        sceneKey = -1;
        markerProjection = null;
        lastCamera = null;
        cameraHeight = Double.NaN;
        lastFrame = 0;
        detailRadius = 0;
    }

    private NativeMinimapTerrain() {}
}
