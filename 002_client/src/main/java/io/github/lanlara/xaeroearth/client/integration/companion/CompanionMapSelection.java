/*
 * Keeps static, per-screen state for RTS-style control of companions on the native map. frame runs
 * every render: it projects visible companions to on-screen portrait anchors and prunes selected
 * ids that are no longer present. press, drag and release form one mouse gesture. press decides
 * whether the map click is claimed. drag grows a box once the cursor moves 5 pixels. release then
 * selects by box, toggles a clicked portrait, or sends the selection to the clicked terrain point.
 * All state resets when a different GuiMap instance appears or clear() runs.
 */
package io.github.lanlara.xaeroearth.client.integration.companion;

import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;

/**
 * Native-map RTS-style interaction: select CompanionCall companions by click or box and send them
 * to a clicked map position. Only entity UUIDs and entity IDs are exchanged with CompanionCall.
 */
public final class CompanionMapSelection {
    /**
     * Half-width of the square used both for drawing a portrait and for hit-testing it.
     */
    public static final int PORTRAIT_RADIUS = 10;
    /**
     * Cap on how many companions the selection grows to through box selection or shift-click
     * adding.
     */
    private static final int MAX_SELECTION = 32;

    public record Portrait(Entity entity, int x, int y, boolean selected) {
    }

    public record Box(int left, int top, int right, int bottom) {
    }

    private static final Set<UUID> selected = new LinkedHashSet<>();
    /**
     * The GuiMap instance that the current selection, portraits and gesture state belong to.
     */
    private static GuiMap screen;

    // Holder class so the API lookup happens lazily on first use.
    private static final class Provider {
        /**
         * connect() may return null, which leaves the integration off for the rest of the session.
         */
        private static final CompanionMapAccess INSTANCE = CompanionCallMapAccess.connect();
    }

    private static List<Portrait> portraits = List.of();
    private static Box box;
    private static boolean pressed;
    private static boolean extend;
    private static int startX;
    private static int startY;

    public static List<Portrait> frame(GuiMap map, float partialTicks) {
        // A new map screen instance starts with empty selection and gesture state.
        if (screen != map) {
            clear();
            screen = map;
        }
        // When the integration is unavailable, the state is dropped so that no stale selection
        // survives.
        if (!available(map)) {
            portraits = List.of();
            selected.clear();
            pressed = false;
            box = null;
            return List.of();
        }
        Minecraft mc = Minecraft.getInstance();
        MapCamera camera = NativeMapTerrain.camera();
        ArrayList<Portrait> next = new ArrayList<>();
        LinkedHashSet<UUID> present = new LinkedHashSet<>();
        // Companions sharing the player's root vehicle, such as the mount being ridden, are not
        // offered as portraits.
        Entity vehicle = mc.player.isPassenger() ? mc.player.getRootVehicle() : null;
        for (Entity companion : Provider.INSTANCE.visibleCompanions(mc.level)) {
            if (vehicle != null && companion.getRootVehicle() == vehicle) continue;
            // present is filled before projection, so off-screen companions stay selected while
            // removed or skipped ones are pruned.
            if (companion.isRemoved() || mc.level.getEntity(companion.getId()) != companion) continue;
            present.add(companion.getUUID());
            Vec3 position = companion.getPosition(partialTicks);
            // The anchor is the top of the bounding box at the interpolated position, so each
            // portrait sits above the entity's head.
            Vector3f point = camera.project(position.x, position.y + companion.getBbHeight(), position.z);
            // Points with non-finite screen coordinates or a depth outside -1..1 are skipped.
            if (!Float.isFinite(point.x) || !Float.isFinite(point.y) || Math.abs(point.z) > 1.0F) continue;
            if (point.x < 0F || point.y < 0F || point.x >= map.width || point.y >= map.height) continue;
            next.add(new Portrait(companion, Math.round(point.x), Math.round(point.y), selected.contains(companion.getUUID())));
        }
        selected.retainAll(present);
        // Unselected portraits sort first (false before true), then by y and by UUID for a stable
        // order. Later entries are drawn on top, so press keeps the last hit and release scans
        // backwards to find the topmost one.
        next.sort(Comparator.comparing(Portrait::selected).thenComparingInt(Portrait::y)
                .thenComparing(portrait -> portrait.entity.getUUID()));
        portraits = List.copyOf(next);
        return portraits;
    }

    private static boolean available(GuiMap map) {
        CompanionMapAccess access = Provider.INSTANCE;
        Minecraft mc = Minecraft.getInstance();
        MapProcessor processor = map.getMapProcessor();
        return access != null && mc.level != null && mc.player != null && !GuiMap.hiddenUI
                && EarthClient.themed(map) && NativeMapTerrain.active()
                && processor.getWorld() == mc.level && processor.isMapWorldUsable()
                && processor.isCurrentMultiworldWritable() && !processor.isCurrentMapLocked()
                && !processor.isConsideringNetherFairPlay()
                && mc.level.dimension().equals(processor.getMapWorld().getCurrentDimensionId())
                && access.available(mc.level);
    }

    public static boolean press(GuiMap map, double x, double y, boolean shift) {
        // Clicks on map widgets, or while the right-click menu is open, are left to the map.
        if (screen != map || !available(map) || map.getChildAt(x, y).isPresent()) return false;
        GuiRightClickMenu menu = ((GuiMapAccess) map).earth$rightClickMenu();
        if (menu != null && !menu.isClosed()) return false;
        Portrait hit = null;
        for (Portrait portrait : portraits) {
            if (Math.abs(portrait.x - x) <= PORTRAIT_RADIUS && Math.abs(portrait.y - y) <= PORTRAIT_RADIUS) {
                hit = portrait;
            }
        }
        // A plain click on empty map with nothing selected is not claimed. A shift-click can start
        // a box, and with a selection the click may become a move order.
        if (hit == null && !shift && selected.isEmpty()) return false;
        pressed = true;
        extend = shift;
        startX = (int) x;
        startY = (int) y;
        box = null;
        return true;
    }

    public static void drag(double x, double y) {
        if (!pressed) return;
        // Example: a press at (100,100) with the cursor at (103,104) gives a distance of exactly
        // 5, which creates the box. Once the box exists it follows the cursor even back inside 5
        // pixels.
        if (box == null && Math.hypot(x - startX, y - startY) < 5.0) return;
        box = new Box(Math.min(startX, (int) x), Math.min(startY, (int) y),
                Math.max(startX, (int) x), Math.max(startY, (int) y));
    }

    public static boolean release(GuiMap map, double x, double y) {
        if (screen != map || !pressed) return false;
        // Folds the release position into the box before it is read.
        drag(x, y);
        Box area = box;
        pressed = false;
        box = null;
        // The gesture is still consumed when the integration became unavailable mid-drag.
        if (!available(map)) return true;
        if (area != null) {
            // A box without shift replaces the selection; with shift it adds up to MAX_SELECTION.
            if (!extend) selected.clear();
            for (Portrait portrait : portraits) {
                if (selected.size() < MAX_SELECTION
                        && portrait.x >= area.left && portrait.x <= area.right
                        && portrait.y >= area.top && portrait.y <= area.bottom) {
                    selected.add(portrait.entity.getUUID());
                }
            }
        } else {
            for (int i = portraits.size() - 1; i >= 0; i--) {
                Portrait portrait = portraits.get(i);
                if (Math.abs(portrait.x - x) <= PORTRAIT_RADIUS && Math.abs(portrait.y - y) <= PORTRAIT_RADIUS) {
                    if (!extend) selected.clear();
                    UUID id = portrait.entity.getUUID();
                    // Shift-click toggles: an already selected id is removed, otherwise it is
                    // added while under the cap. A plain click clears the selection first and
                    // always selects just this portrait.
                    if (!extend || !selected.remove(id)) {
                        if (selected.size() < MAX_SELECTION || !extend) selected.add(id);
                    }
                    return true;
                }
            }
            Vec3 point = NativeMapTerrain.pickKnown(x, y);
            // Shift-clicking terrain never issues a move, and a click where no known terrain is
            // picked does nothing.
            if (!extend && point != null && !selected.isEmpty()) {
                // Flooring maps negative coordinates correctly, for example -0.5 becomes block -1
                // rather than 0.
                BlockPos goal = new BlockPos((int) Math.floor(point.x), (int) Math.floor(point.y), (int) Math.floor(point.z));
                // Set.copyOf hands over an immutable copy, so later selection changes do not alter
                // the request.
                if (!Provider.INSTANCE.move(Minecraft.getInstance().level, Set.copyOf(selected), goal)) {
                    PlayerNavigation.playerMessage("xaeroearth.navigation.companion_unavailable");
                }
            }
        }
        return true;
    }

    public static Box box() {
        return box;
    }

    public static void clear() {
        screen = null;
        portraits = List.of();
        selected.clear();
        pressed = false;
        box = null;
        // Reading Provider.INSTANCE here may trigger connect() on first use. The snapshot is
        // cleared so the next screen reads fresh data.
        if (Provider.INSTANCE != null) Provider.INSTANCE.clearSnapshot();
    }

    private CompanionMapSelection() {
    }
}
