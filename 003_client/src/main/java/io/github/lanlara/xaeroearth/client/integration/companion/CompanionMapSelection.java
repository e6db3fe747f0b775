/*
 * Keeps static per-screen state for companion portraits on the map. frame() runs on each draw and
 * stores the projected on-screen portraits. press, drag and release read that stored list to
 * select by click, toggle with shift, select by box, or send the selection to a clicked terrain
 * point. Passing a different GuiMap to frame() resets everything, and press and release ignore any
 * map other than the one last framed. The selection keeps insertion order, holds at most 32 UUIDs,
 * and is pruned each frame to companions the API still reports.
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
 * Frame-cached companion portraits and selection shared by drawing and input.
 */
public final class CompanionMapSelection {
    /**
     * Half the side of the portrait square; hits are tested per axis, so a click within 10 px in
     * both x and y (a 21 px square) counts.
     */
    public static final int PORTRAIT_RADIUS = 10;
    private static final int MAX_SELECTION = 32;

    public record Portrait(Entity entity, int x, int y, boolean selected) {}

    public record Box(int left, int top, int right, int bottom) {}

    /**
     * Holder class: INSTANCE is built by connect only when Provider is first touched, and stays
     * null when the API is missing or mismatched.
     */
    private static final class Provider {
        private static final CompanionMapAccess INSTANCE = CompanionCallMapAccess.connect();
    }

    private static GuiMap screen;
    private static final Set<UUID> selected = new LinkedHashSet<>();
    private static List<Portrait> portraits = List.of();
    private static Box box;
    private static boolean pressed;
    private static boolean extend;
    private static int startX;
    private static int startY;

    public static List<Portrait> frame(final GuiMap map, final float partialTicks) {
        if (screen != map) {
            clear();
            screen = map;
        }
        // Unavailability drops portraits, selection and any gesture but keeps the screen, so a
        // later frame starts with nothing selected.
        if (!available(map)) {
            portraits = List.of();
            selected.clear();
            pressed = false;
            box = null;
            return List.of();
        }
        final Minecraft mc = Minecraft.m_91087_();
        final MapCamera camera = NativeMapTerrain.camera();
        final ArrayList<Portrait> next = new ArrayList<>();
        final LinkedHashSet<UUID> present = new LinkedHashSet<>();
        final Entity vehicle = mc.f_91074_.m_20159_() ? mc.f_91074_.m_20201_() : null;
        for (final Entity companion : Provider.INSTANCE.visibleCompanions(mc.f_91073_)) {
            // Skips a companion sharing the player's m_20201_ entity while the player's m_20159_
            // is true, one for which m_213877_ is true, and one whose numeric id maps to another
            // instance in the current level.
            if ((vehicle != null && companion.m_20201_() == vehicle)
                    || companion.m_213877_()
                    || mc.f_91073_.m_6815_(companion.m_19879_()) != companion) continue;
            // Recorded before the on-screen test, so a companion outside the view stays selected;
            // only companions missing from the API list are pruned below.
            present.add(companion.m_20148_());
            final Vec3 point = companion.m_20318_(partialTicks);
            final Vector3f screenPoint = camera.project(
                    point.f_82479_, point.f_82480_ + companion.m_20206_(), point.f_82481_);
            // Drops non-finite points, depth outside -1 to 1, and anything off screen; on a
            // 400-wide screen x = 399.9 stays and x = 400 is dropped.
            if (!Float.isFinite(screenPoint.x) || !Float.isFinite(screenPoint.y)
                    || Math.abs(screenPoint.z) > 1f
                    || screenPoint.x < 0f || screenPoint.y < 0f
                    || screenPoint.x >= map.f_96543_ || screenPoint.y >= map.f_96544_) continue;
            next.add(new Portrait(
                    companion, Math.round(screenPoint.x), Math.round(screenPoint.y),
                    selected.contains(companion.m_20148_())));
        }
        selected.retainAll(present);
        // Unselected first, then by screen y, then by UUID for a stable order. Portraits are
        // painted in list order, so selected ones land on top. Press keeps the last hit and
        // release walks backwards, so both pick the topmost portrait.
        next.sort(Comparator.comparing(Portrait::selected)
                .thenComparingInt(Portrait::y)
                .thenComparing(portrait -> portrait.entity.m_20148_()));
        portraits = List.copyOf(next);
        return portraits;
    }

    private static boolean available(final GuiMap map) {
        final CompanionMapAccess access = Provider.INSTANCE;
        final Minecraft mc = Minecraft.m_91087_();
        final MapProcessor processor = map.getMapProcessor();
        return access != null && mc.f_91073_ != null && mc.f_91074_ != null
                && !GuiMap.hiddenUI && EarthClient.themed(map)
                && NativeMapTerrain.active()
                && processor.getWorld() == mc.f_91073_
                && processor.isMapWorldUsable()
                && processor.isCurrentMultiworldWritable()
                && !processor.isCurrentMapLocked()
                && !processor.isConsideringNetherFairPlay()
                && mc.f_91073_.m_46472_().equals(processor.getMapWorld().getCurrentDimensionId())
                && access.available(mc.f_91073_);
    }

    public static boolean press(final GuiMap map, final double x, final double y, final boolean shift) {
        // Returns false to leave the click to the map when m_94729_ finds an element, the
        // right-click menu is open, or there is nothing to act on.
        if (screen != map || !available(map) || map.m_94729_(x, y).isPresent()) return false;
        final GuiRightClickMenu menu = ((GuiMapAccess) map).earth$rightClickMenu();
        if (menu != null && !menu.isClosed()) return false;
        Portrait hit = null;
        for (final Portrait portrait : portraits) {
            if (Math.abs(portrait.x - x) <= PORTRAIT_RADIUS && Math.abs(portrait.y - y) <= PORTRAIT_RADIUS) hit = portrait;
        }
        // A press on empty map still starts a gesture when shift is held or something is selected,
        // so release can move companions or build a box.
        if (hit == null && !shift && selected.isEmpty()) return false;
        pressed = true;
        extend = shift;
        startX = (int) x;
        startY = (int) y;
        box = null;
        return true;
    }

    public static void drag(final double x, final double y) {
        if (!pressed) return;
        // A box appears only once the pointer is at least 5 px from the press: from (100,100) to
        // (103,104) the distance is exactly 5, giving box (100,100,103,104). After that, every
        // move updates the box.
        if (box == null && Math.hypot(x - startX, y - startY) < 5) return;
        box = new Box(Math.min(startX, (int) x), Math.min(startY, (int) y),
                Math.max(startX, (int) x), Math.max(startY, (int) y));
    }

    public static boolean release(final GuiMap map, final double x, final double y) {
        if (screen != map || !pressed) return false;
        // The release point is folded into the box, and the gesture is cleared before the
        // availability check, so no gesture survives a release.
        drag(x, y);
        final Box area = box;
        pressed = false;
        box = null;
        if (!available(map)) return true;
        if (area != null) {
            // Without shift the box replaces the selection; with shift it adds, and portraits
            // beyond the 32 cap in list order are left out either way.
            if (!extend) selected.clear();
            for (final Portrait portrait : portraits) {
                if (selected.size() < MAX_SELECTION
                        && portrait.x >= area.left && portrait.x <= area.right
                        && portrait.y >= area.top && portrait.y <= area.bottom) {
                    selected.add(portrait.entity.m_20148_());
                }
            }
            return true;
        }

        for (int i = portraits.size() - 1; i >= 0; i--) {
            final Portrait portrait = portraits.get(i);
            if (Math.abs(portrait.x - x) > PORTRAIT_RADIUS || Math.abs(portrait.y - y) > PORTRAIT_RADIUS) continue;
            if (!extend) selected.clear();
            final UUID id = portrait.entity.m_20148_();
            // Without shift the cleared set gets just this id. With shift a selected id is
            // removed, otherwise it is added if under the cap. So with 32 selected, shift-clicking
            // an unselected portrait does nothing.
            if (!extend || !selected.remove(id) && selected.size() < MAX_SELECTION) selected.add(id);
            return true;
        }

        final Vec3 point = NativeMapTerrain.pickKnown(x, y);
        // A plain click on terrain with a known pick point sends the selection there; a
        // shift-click on empty terrain changes nothing but is still consumed.
        if (!extend && point != null && !selected.isEmpty()) {
            // Floors each coordinate so negatives round down: x = -0.5 gives block -1, where an
            // int cast would give 0.
            final BlockPos goal = new BlockPos(
                    (int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82480_),
                    (int) Math.floor(point.f_82481_));
            if (!Provider.INSTANCE.move(Minecraft.m_91087_().f_91073_, Set.copyOf(selected), goal)) {
                PlayerNavigation.playerMessage("xaeroearth.navigation.companion_unavailable");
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
        if (Provider.INSTANCE != null) Provider.INSTANCE.clearSnapshot();
    }

    private CompanionMapSelection() {}
}
