package io.github.lanlara.xaeroearth.client.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.pipeline.RenderTarget;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.MapTerrainHit;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTileSession;
import io.github.lanlara.xaeroearth.client.chunkmap.picking.MapDepthPicker;
import io.github.lanlara.xaeroearth.client.integration.companion.CompanionPortraits;
import io.github.lanlara.xaeroearth.client.integration.xaeroplus.DrapedDrawings;
import io.github.lanlara.xaeroearth.client.integration.xaeroplus.WorldMapAppearance;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.render.entity.EntityPreview;
import io.github.lanlara.xaeroearth.client.render.map.MapHighlightRenderer;
import io.github.lanlara.xaeroearth.client.render.navigation.NavigationRenderer;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;

/**
 * The world map screen drawn in 3D, run by the screen's render hook: terrain, Xaero's highlights,
 * XaeroPlus drawings, claims, marks, the route and entity previews, with the terrain's depth under
 * the pointer kept for picking; then its GUI layer.
 */
public final class NativeMapTerrain extends TerrainAccess {
    /** An entity preview is drawn at least this many pixels tall. */
    private static final double ENTITY_PIXELS = 18;
    private static final MapDepthPicker PICKER = new MapDepthPicker();
    private static final MapHighlightRenderer HIGHLIGHTS = new MapHighlightRenderer(), DRAWN_AREAS = new MapHighlightRenderer();
    private static final DrapedDrawings DRAWINGS = new DrapedDrawings();
    private static XaeroMapBridge bridge;
    private static GuiMap shown;
    private static MapCamera camera;
    private static MapDepthPicker.View view;
    private static double guiScale = 1, focusY = Double.NaN;
    private static double pointerX = Double.NaN, pointerY = Double.NaN;
    private static long sceneKey = -1;

    /**
     * Draws the map screen's view, centred on Xaero's camera at its zoom (screen pixels per block,
     * in GUI units). False, leaving the map to Xaero, when Earth does not draw it.
     */
    public static boolean render(GuiMap map, double cameraX, double cameraZ, double scale, float partialTick) {
        // Cleared first, so every early return leaves camera() null and shows() false for this
        // frame.
        camera = null;
        shown = null;
        if (!EarthClient.themed(map)) return false;
        Minecraft minecraft = Minecraft.m_91087_();
        MapProcessor processor = map.getMapProcessor();
        // Taken before any check, so key input is used up even on frames left to Xaero.
        NativeMapInput.flushOrientation();
        if (bridge == null) bridge = new XaeroMapBridge();
        NativeTileSession models = EarthClient.modelsFor(processor);
        if (!bridge.prepareFrame(processor, models)) return false;
        // A new scene drops the surface, the remembered focus height and the picker's depth
        // samples, all of which belong to the old one.
        if (sceneKey != bridge.sceneKey()) {
            if (renderer != null) renderer.resetSurface();
            sceneKey = bridge.sceneKey();
            focusY = Double.NaN;
            PICKER.invalidate();
        }
        RenderTarget target = mainTarget(minecraft);
        // Target pixels per GUI unit: a 1920-pixel target for a 960-wide screen gives 2. A width
        // of 0 gives 1.
        guiScale = map.f_96543_ > 0 ? target.f_83915_ / (double) map.f_96543_ : 1;
        // Integer.MIN_VALUE marks unknown ground; 64 is used only before any height was known.
        int ground = bridge.heightAt(cameraX, cameraZ, Integer.MIN_VALUE);
        // The focus sits on the ground under Xaero's camera, keeping its last height over unknown ground.
        if (ground != Integer.MIN_VALUE) focusY = ground + 1;
        else if (Double.isNaN(focusY)) focusY = 64;
        // scale * guiScale turns Xaero's pixels per block from GUI units into target pixels.
        MapCamera next = new MapCamera(cameraX, focusY, cameraZ, scale * guiScale, NativeMapInput.mapYaw(), NativeMapInput.hudAngle(),
                NativeMapInput.hudView().name().toLowerCase(Locale.ROOT), target.f_83915_, target.f_83916_, 1, 70,
                target.f_83915_, target.f_83916_, 0, 0, 0, false, false);
        bridge.capture(processor, models, next);
        // 256L << 20 is 268435456 (256 × 2^20).
        if (renderer == null) renderer = new NativeTerrainScene(256L << 20);
        MapScope scope = MapScope.selected(processor);
        // Any cave layer other than Integer.MAX_VALUE draws as a cave.
        boolean cave = processor.getCurrentCaveLayer() != Integer.MAX_VALUE;
        // XaeroPlus's transparent background leaves the world drawn behind the screen.
        if (!renderer.drawOpaque(next, bridge.surface(), models, bridge.visibleModelsView(), target, 1F, cave, true,
                WorldMapAppearance::transparentBackground, scope)) {
            // The frame goes back to Xaero with camera and shown still null.
            return false;
        }
        // Highlights and drawn areas come after the opaque pass and use its depth; the transparent
        // pass comes after them.
        HIGHLIGHTS.draw(target, renderer.depthTarget(), next, bridge.highlights());
        List<MapMark> drapes = DRAWINGS.project(scope, next, bridge, renderer);
        DRAWN_AREAS.draw(target, renderer.depthTarget(), next, DRAWINGS.highlights());
        List<MapMark> marks = MapAnnotations.surfaceMarks(scope), draft = MapAnnotations.preview(map, scope);
        // The draft is appended only when there is one, leaving the surface marks uncopied
        // otherwise.
        if (!draft.isEmpty()) marks = Stream.concat(marks.stream(), draft.stream()).toList();
        renderer.drawTransparent(false, marks, bridge.claims(scope), drapes, bridge, scope);
        NavigationRenderer.drawMap(target, next, renderer.depthTarget());
        NativeTerrainScene.Surface surface = renderer.visibleSurface();
        // A surface revision of -1 stands for no visible surface.
        view = new MapDepthPicker.View(next, scope.hashCode(), sceneKey, surface == null ? -1 : surface.revision());
        // Pointer coordinates are NaN until the first updatePointer and after close, and then no
        // depth is read back.
        if (Double.isFinite(pointerX)) captureMapDepth(target, PICKER, view, pointerX * guiScale, pointerY * guiScale);
        // Set only after the scene is drawn, so overlay and pickKnown see a finished frame.
        camera = next;
        shown = map;
        drawEntities(processor, partialTick);
        return true;
    }

    /** The level's entities in view, as their models, over the terrain. */
    private static void drawEntities(MapProcessor processor, float partialTick) {
        List<EntityPreview.Model> models = new ArrayList<>();
        for (Entity entity : processor.getWorld().m_104735_()) {
            Vector3f pixel = camera.project(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            // Skipped when the projection is not finite, outside depth -1 to 1, or off the target.
            if (!Float.isFinite(pixel.x) || Math.abs(pixel.z) > 1 || pixel.x < 0 || pixel.y < 0 || pixel.x >= camera.width() || pixel.y >= camera.height()) continue;
            // At least 0.25 blocks tall. With 2 pixels per block, a 1.8-block entity gets 18 / 3.6
            // = 5; the scale is never below 1.
            double height = Math.max(0.25, entity.m_6095_().height());
            models.add(EntityPreview.capture(entity, partialTick, Math.max(1, ENTITY_PIXELS / (camera.pixelsPerBlock() * height))));
        }
        EntityIndicatorPlatform.drawModels(camera, models, EntityIndicatorPlatform.mainTarget());
    }

    /**
     * The screen's GUI layer over the 3D map, run after Xaero drew the screen: the terrain under the
     * pointer for a draft and the ruler, the companion portraits, the ruler and the marks' labels.
     */
    public static void overlay(GuiMap map, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only for the screen the last frame drew in 3D.
        if (!shows(map)) return;
        Vec3 point = EarthMapProjection.pick(map, mouseX, mouseY);
        MapAnnotations.cursor(map, point);
        MapAnnotations.drag(map, mouseX, mouseY);
        MapRuler.preview(map, point);
        CompanionPortraits.draw(map, graphics, mouseX, mouseY, partialTick);
        Font font = Minecraft.m_91087_().f_91062_;
        JsonObject ruler = MapRuler.presentation(map, 1);
        if (ruler != null) {
            int x = ruler.get("x").getAsInt(), y = ruler.get("y").getAsInt();
            int endX = ruler.has("endX") ? ruler.get("endX").getAsInt() : x, endY = ruler.has("endY") ? ruler.get("endY").getAsInt() : y;
            // A dotted line between the ends, a dot every 6 pixels.
            int dots = Math.max(1, (int) (Math.hypot(endX - x, endY - y) / 6));
            for (int i = 0; i <= dots; i++) {
                // Integer division puts each dot on a whole pixel, the last exactly on the end.
                int dx = x + (endX - x) * i / dots, dy = y + (endY - y) * i / dots;
                graphics.m_280509_(dx - 1, dy - 1, dx + 2, dy + 2, 0xFFFFFFFF);
            }
            // Labels sit 12 pixels above their point, centred on its x.
            label(graphics, font, ruler.get("label").getAsString(), (x + endX) / 2, (y + endY) / 2 - 12);
        }
        for (JsonElement label : MapAnnotations.labels(map, 1)) {
            JsonObject at = label.getAsJsonObject();
            label(graphics, font, at.get("text").getAsString(), at.get("x").getAsInt(), at.get("y").getAsInt() - 12);
        }
    }

    private static void label(GuiGraphics graphics, Font font, String text, int x, int y) {
        graphics.m_280488_(font, text, x - font.m_92895_(text) / 2, y, 0xFFFFFFFF);
    }

    /** The pointer on the map screen, in its GUI units; the depth under it is read back on the next frames. */
    public static void updatePointer(GuiMap map, double x, double y) {
        pointerX = x;
        pointerY = y;
    }

    /** The view drawn last, or null when the map was not drawn in 3D. */
    public static MapCamera camera() {
        return camera;
    }

    public static boolean active() {
        return camera != null;
    }

    /** Whether the last frame drew this screen in 3D. */
    public static boolean shows(GuiMap map) {
        return camera != null && shown == map;
    }

    /** Target pixels per GUI unit of the screen drawn last. */
    public static double guiScale() {
        return guiScale;
    }

    /**
     * The terrain under a point of the screen (GUI units): from the depth read back under the
     * pointer when it covers the point, else by marching the view's ray over the map's heights.
     */
    public static Vec3 pickKnown(double x, double y) {
        if (camera == null) return null;
        double px = x * guiScale, py = y * guiScale;
        MapDepthPicker.Sample sample = PICKER.pick(view, px, py);
        // Without a read-back sample under the point, the ray is marched over the heights instead.
        return sample != null ? sample.hit() : MapTerrainHit.pick(camera, bridge, renderer, px, py);
    }

    /** Frees what the view holds on the GPU, as when leaving a world; the next view starts afresh. */
    public static void close() {
        if (renderer != null) renderer.close();
        if (bridge != null) bridge.close();
        PICKER.close();
        HIGHLIGHTS.close();
        DRAWN_AREAS.close();
        DRAWINGS.clear();
        renderer = null;
        bridge = null;
        camera = null;
        shown = null;
        sceneKey = -1;
        // Until the pointer moves again no depth is read back.
        pointerX = pointerY = Double.NaN;
    }
}
