/*
 * Draws Xaero world-map terrain as a 3D scene into the minimap's render target, then keeps that
 * frame's projection so marks and labels can be placed over the minimap. draw checks preferences,
 * screen, player and map-session state, prepares the bridge and models, smooths the camera height
 * and builds a MapCamera, then runs an opaque pass and, if it succeeds, a transparent pass. Only a
 * successful draw stores a MarkerProjection, which projectMarker, paintLabels and painted read;
 * finishMarkers or the next draw clears it. All state is static and shared across frames, and
 * close releases the renderer, bridge and alpha helper and resets every field.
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

/** Renders the 3D terrain into the minimap's render target and projects its mark labels. */
public final class NativeMinimapTerrain {
    /**
     * distance is the squared pixel distance from the minimap centre and is used only to sort mark
     * labels; the navigation label stores 0.
     */
    private record Label(String text, int x, int y, int width, double distance) {}

    /** Projection state of the last painted frame, used for markers and labels. */
    private record MarkerProjection(
            MapCamera camera, double originX, double originY, double cosine, double sine, boolean circular,
            List<MapMark> marks) {}

    /**
     * Receives label coordinates relative to the minimap centre, already rotated into minimap
     * space.
     */
    @FunctionalInterface
    public interface LabelPainter {
        void draw(Font font, String text, int x, int y);
    }

    private static final MinimapAlpha ALPHA = new MinimapAlpha();

    private static XaeroMapBridge bridge;
    private static NativeTerrainScene renderer;
    /**
     * -1 means no scene yet; a new bridge scene key resets the renderer surface and restarts
     * height smoothing.
     */
    private static long sceneKey = -1L;
    private static MarkerProjection markerProjection;
    private static MapCamera lastCamera;
    private static double detailRadius;
    /**
     * NaN forces the next frame to snap straight to the player's height instead of easing towards
     * it.
     */
    private static double cameraHeight = Double.NaN;
    /**
     * Reset to 0 by close, so the first dt after that is huge and exceeds 0.5, which snaps the
     * height.
     */
    private static long lastFrame;

    public static void draw(
            RenderTarget target, Vec3 center, double zoom, int radius, ResourceKey<Level> dimension,
            boolean cave, boolean lockedNorth, int shape, double cos, double sin
    ) {
        // Drain any pending orientation change before bailing out.
        NativeMapInput.flushOrientation();
        // Cleared before any early return, so a skipped frame leaves painted() false and
        // projectMarker returning null.
        markerProjection = null;
        detailRadius = 0.0;
        Minecraft mc = Minecraft.getInstance();
        // While the full world map is open, the minimap terrain is drawn only if that map uses a
        // transparent background.
        if (ClientScreen.screen(mc) instanceof GuiMap && !WorldMapAppearance.transparentBackground()) return;
        if (!EarthPreferences.ENABLED.get() || !EarthPreferences.MINIMAP_3D.get()) {
            return;
        }
        if (!mc.isSameThread() || mc.level == null || mc.player == null
                || !mc.level.dimension().equals(dimension) || zoom <= 0.0 || radius <= 0) return;
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        // The cave flag must match the processor: a cave layer of Integer.MAX_VALUE means no cave
        // mode, and any mismatch skips the frame.
        if (processor == null || processor.getWorld() != mc.level || processor.isConsideringNetherFairPlay()
                || !processor.isMapWorldUsable() || !processor.isCurrentMultiworldWritable()
                || cave != (processor.getCurrentCaveLayer() != Integer.MAX_VALUE)
                || !dimension.equals(processor.getMapWorld().getCurrentDimensionId())) {
            return;
        }
        if (bridge == null) bridge = new XaeroMapBridge();
        NativeTileSession models = EarthClient.modelsFor(processor);
        if (!bridge.prepareFrame(processor, models)) return;
        if (sceneKey != bridge.sceneKey()) {
            if (renderer != null) renderer.resetSurface();
            sceneKey = bridge.sceneKey();
            cameraHeight = Double.NaN;
        }
        EarthPreferences.View view = NativeMapInput.hudView();
        long now = System.nanoTime();
        double dt = (now - lastFrame) * 1.0e-9;
        lastFrame = now;
        // Equals 1 − e^(−15·dt), so easing does not depend on frame rate; at dt ≈ 0.0167 s it
        // closes about 22% of the remaining gap each frame.
        double heightBlend = -Math.expm1(-dt * 15.0);
        // Snaps instead of easing when the gap exceeds 16 blocks, the frame gap exceeds half a
        // second, or no height exists yet.
        if (!Double.isFinite(cameraHeight) || Math.abs(cameraHeight - center.y) > 16.0 || dt > 0.5) {
            cameraHeight = center.y;
        } else {
            cameraHeight += (center.y - cameraHeight) * heightBlend;
        }
        // Render origin: the live center snapped to this zoom's screen-pixel lattice, so the terrain
        // sits at a screen-stable offset from the canvas center.
        double renderX = target.width / 2.0 + centerOffset(center.x, zoom);
        double renderZ = target.height / 2.0 + centerOffset(center.z, zoom);
        // Rotating non-circular views get √2 of padding so the corners fill with terrain;
        // north-locked or circular views render edge-to-edge.
        int padded = (int) Math.ceil(radius * (!lockedNorth && shape != 1 ? Math.sqrt(2.0) : 1.0)) + 4;
        // The padded canvas never exceeds the target, so padding is lost on small targets.
        int canvasW = Math.min(target.width, padded);
        int canvasH = Math.min(target.height, padded);
        double renderCos = lockedNorth ? 1.0 : cos;
        double renderSin = lockedNorth ? 0.0 : sin;
        // Top-down or north-locked views stay upright; otherwise the live compass heading is kept.
        double heading = view == EarthPreferences.View.TOP || lockedNorth
                ? 0.0
                : Math.atan2(renderSin, renderCos);
        // North-locked views take the HUD yaw; otherwise the yaw follows the heading.
        double hudYaw = lockedNorth ? NativeMapInput.hudYaw() : -heading;
        double hudAngle = NativeMapInput.hudAngle();
        MapCamera camera = new MapCamera(
                center.x, cameraHeight, center.z, zoom, hudYaw, hudAngle,
                view.name().toLowerCase(Locale.ROOT), target.width, target.height, 1.0, 75.0,
                canvasW, canvasH,
                renderX - canvasW / 2.0, renderZ - canvasH / 2.0, heading, false, true);
        // Half the canvas diagonal in blocks; for a 75×75 canvas at zoom 2 that is 106.07 / 4 ≈
        // 26.5. The cosine is floored at 0.25, so groundRadius is at most four times screenRadius.
        double screenRadius = Math.hypot(canvasW, canvasH) / (2.0 * zoom);
        double yawScale = Math.max(0.25, Math.cos(camera.angle()));
        double groundRadius = screenRadius / yawScale;
        detailRadius = TerrainDetail.radius(zoom, groundRadius);
        // A failed capture still draws if an earlier surface is kept; the frame is skipped only
        // when there is neither a surface nor any visible model.
        if (!bridge.capture(processor, models, camera) && bridge.surface() == null) return;
        if (bridge.surface() == null && bridge.visibleModelsView().isEmpty()) return;
        // Created lazily, on the first frame that has something to draw.
        if (renderer == null) renderer = new NativeTerrainScene(100_663_296L);
        MapScope scope = MapScope.selected(processor);
        // Background opacity and brightness follow the minimap's own settings.
        HudMod hudMod = HudMod.INSTANCE;
        ClientConfigManager hudConfigs = hudMod.getHudConfigs().getClientConfigManager();
        int unexploredOpacity = hudConfigs.getEffective(MinimapProfiledConfigOptions.UNDISCOVERED_OPACITY);
        float brightness = hudMod.getSupportMods().worldmapSupport.getMinimapBrightness();
        // The renderer invokes the background callback during the opaque pass; the alpha is resolved afterwards.
        if (renderer.drawOpaque(camera, bridge.surface(), models, bridge.visibleModelsView(), target,
                brightness, cave, false,
                () -> {
                    ALPHA.background(target, unexploredOpacity);
                    return true;
                }, scope)) {
            ALPHA.resolve(target, renderer);
            List<MapMark> marks = MapAnnotations.surfaceMarks(scope);
            renderer.drawTransparent(true, marks, bridge.claims(scope), List.of(), bridge, scope);
            // Stores the unclamped render origin and the rotation used, which projectMarker
            // applies to every projected point.
            markerProjection = new MarkerProjection(
                    camera, renderX, renderZ, renderCos, renderSin, shape == 1, marks);
            lastCamera = camera;
        }
    }

    /** The native zoom scaled by the minimap framing factor when framing is enabled. */
    public static double zoom(double nativeZoom) {
        return MinimapFraming.enabled() ? nativeZoom * MinimapFraming.value() : nativeZoom;
    }

    /** The bridge feeding this view; null before the first frame. */
    static XaeroMapBridge cachedMappedTerrain() {
        return bridge;
    }

    /** Sub-block offset of the coordinate in pixels; at half zoom the block is snapped to an even one. */
    private static double centerOffset(double value, double zoom) {
        // Example: value 10.3 at zoom 2 gives floor 10 and offset 0.6. At zoom 0.5, value 11.3
        // clears the low bit to 10, giving 1.3 × 0.5 = 0.65. For −0.7 the floor −1 becomes −2.
        int floor = Mth.floor(value);
        if (zoom == 0.5) floor &= ~1;
        return (value - floor) * zoom;
    }

    public static Vector3f projectMarker(double x, double height, double z) {
        MarkerProjection projection = markerProjection;
        if (projection == null) return null;
        MapCamera camera = projection.camera();
        // Non-finite heights and the values 32767, Integer.MAX_VALUE and Integer.MIN_VALUE count
        // as unknown. They are replaced by the bridge's terrain height near the camera's y, plus
        // one.
        if (!Double.isFinite(height) || height == 32767.0
                || height == Integer.MAX_VALUE || height == Integer.MIN_VALUE) {
            height = bridge.heightAt(x, z, (int) camera.y()) + 1;
        }
        Vector3f clip = camera.project(x, height, z);
        // Points outside the depth range come back as a NaN vector rather than null; callers test
        // clip.x for finiteness.
        if (!Float.isFinite(clip.x) || Math.abs(clip.z) > 1.0f) return new Vector3f(Float.NaN);
        // Moves the point relative to the render origin, then rotates it by the stored cosine and
        // sine. With cos 0 and sin 1, dx 10 and dy 0 becomes (0, 10). North-locked maps use the
        // identity.
        double dx = clip.x - projection.originX();
        double dy = clip.y - projection.originY();
        clip.x = (float) (projection.cosine() * dx - projection.sine() * dy);
        clip.y = (float) (projection.sine() * dx + projection.cosine() * dy);
        return clip;
    }

    public static void paintLabels(float radius, LabelPainter painter) {
        MarkerProjection projection = markerProjection;
        // Minimaps smaller than 14 pixels in radius get no labels at all.
        if (projection == null || radius < 14.0f) return;
        Minecraft minecraft = Minecraft.getInstance();
        // The navigation distance is placed first; mark labels follow nearest-first,
        // up to four in total and without overlapping.
        String distance = NavigationTrace.distanceLabel(minecraft.level);
        if (distance == null && projection.marks().isEmpty()) return;
        Font font = minecraft.font;
        List<Label> sorted = new ArrayList<>();
        // Labels are cut to at most 72 pixels, or the radius if that is smaller.
        int maximumWidth = Math.min(72, (int) radius);
        double border = radius - 3.0f;
        List<Label> drawn = new ArrayList<>(4);
        if (distance != null) {
            int width = font.width(distance);
            // On circular maps the distance label sits higher, at 70% of the edge.
            double limitY = projection.circular() ? border * 0.7 : border;
            // Example: border 47 on a circular map gives limitY 32.9 and, with lineHeight 9, y =
            // 23. The half-chord is then √(2209 − 1024) ≈ 34.4, so the label shows only if its
            // width is under 68.8.
            int y = (int) limitY - font.lineHeight;
            // Half-chord of the disc at the label's bottom line.
            double limitX = projection.circular()
                    ? Math.sqrt(border * border - (y + font.lineHeight) * (double) (y + font.lineHeight))
                    : border;
            if (width / 2.0 < limitX) {
                Label label = new Label(distance, -width / 2, y, width, 0.0);
                drawn.add(label);
                painter.draw(font, label.text, label.x, label.y);
            }
        }
        for (MapMark mark : projection.marks()) {
            boolean ruler = mark.kind() == MapMark.Kind.MEASURE;
            // Blank texts are skipped, except for measure marks, which always get a generated
            // distance text.
            if (mark.text().isBlank() && !ruler) continue;
            Vec3 worldPoint = mark.points().get(0);
            // A measure mark's label sits at the midpoint of its first two points and shows their
            // rounded distance.
            if (ruler) worldPoint = worldPoint.lerp(mark.points().get(1), 0.5);
            // The label is anchored 0.65 blocks above the point, and its text is drawn 12 pixels
            // higher on screen.
            Vector3f clip = projectMarker(worldPoint.x, worldPoint.y + 0.65, worldPoint.z);
            if (!Float.isFinite(clip.x) || Math.abs(clip.x) >= border || Math.abs(clip.y) >= border) continue;
            String text = ruler
                    ? I18n.get("xaeroearth.marks.hud_distance",
                            Math.round(mark.points().get(0).distanceTo(mark.points().get(1))))
                    : mark.text();
            if (font.width(text) > maximumWidth) {
                // The truncated text plus the ellipsis fits within maximumWidth.
                text = font.plainSubstrByWidth(text, maximumWidth - font.width("…")) + "…";
            }
            int width = font.width(text);
            int x = Math.round(clip.x) - width / 2;
            int y = Math.round(clip.y) - 12;
            // Circular maps test the label's farthest corner against the disc; square maps test each axis.
            double extentX = Math.max(Math.abs(x), Math.abs(x + width));
            double extentY = Math.max(Math.abs(y), Math.abs(y + font.lineHeight));
            double clearance = projection.circular() ? Math.hypot(extentX, extentY) : Math.max(extentX, extentY);
            if (clearance >= border) continue;
            // Marks are projected during collection, but nothing is drawn until every candidate is
            // gathered and sorted.
            sorted.add(new Label(text, x, y, width, clip.x * clip.x + clip.y * clip.y));
        }
        sorted.sort(Comparator.comparingDouble(Label::distance));
        for (Label candidate : sorted) {
            if (drawn.size() >= 4) break;
            // Two labels conflict when their rows are less than lineHeight + 2 apart and their
            // spans overlap with a 2-pixel margin. The earlier, nearer label wins, and at most
            // four labels are drawn, including the distance label.
            boolean overlaps = drawn.stream().anyMatch(other -> Math.abs(candidate.y - other.y) < font.lineHeight + 2
                    && candidate.x < other.x + other.width + 2 && other.x < candidate.x + candidate.width + 2);
            if (overlaps) continue;
            drawn.add(candidate);
            painter.draw(font, candidate.text, candidate.x, candidate.y);
        }
    }

    public static boolean painted() {
        return markerProjection != null;
    }

    public static MapCamera camera() {
        return lastCamera;
    }

    /**
     * Clears the projection, so painted() turns false and no marker is projected until the next
     * successful draw.
     */
    public static void finishMarkers() {
        markerProjection = null;
    }

    public static double detailRadius() {
        return detailRadius;
    }

    /**
     * The alpha helper is closed each time, while the renderer and bridge are closed only if they
     * were created. The next draw rebuilds them lazily.
     */
    public static void close() {
        ALPHA.close();
        if (renderer != null) renderer.close();
        if (bridge != null) bridge.close();
        renderer = null;
        bridge = null;
        sceneKey = -1L;
        markerProjection = null;
        lastCamera = null;
        cameraHeight = Double.NaN;
        lastFrame = 0L;
        detailRadius = 0.0;
    }

    private NativeMinimapTerrain() {}
}
