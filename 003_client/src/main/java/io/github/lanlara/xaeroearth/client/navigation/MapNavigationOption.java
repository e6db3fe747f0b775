/*
 * Adds two entries, a guide and an automatic start, to the world map's right-click menu. They are
 * placed just after any teleport entry and target the block above the clicked surface. `onAction`
 * repeats the same world checks before calling `PlayerNavigation.start`, and shows an unreachable
 * message if the checks or the start fail.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class MapNavigationOption extends RightClickOption {
    private final GuiMap map;
    private final BlockPos destination;
    private final boolean automatic;

    private MapNavigationOption(GuiMap map, int index, BlockPos destination, boolean automatic) {
        super(automatic ? "xaeroearth.navigation.start" : "xaeroearth.navigation.guide", index, map);
        this.map = map;
        this.destination = destination;
        this.automatic = automatic;
    }

    public static void add(GuiMap map, List<RightClickOption> options) {
        // Entries are added only for themed maps showing the player's current, usable world.
        if (!EarthClient.themed(map) || !currentWorld(map)) return;
        GuiMapAccess coordinates = (GuiMapAccess) map;
        int x = coordinates.earth$rightClickX();
        int z = coordinates.earth$rightClickZ();
        int height = coordinates.earth$rightClickY();
        // These extreme heights are treated as no usable surface, so no entries are added.
        if (height == Short.MAX_VALUE || height == Integer.MAX_VALUE || height == Integer.MIN_VALUE) return;
        // Entries are appended at the end unless a teleport entry is found below.
        int index = options.size();
        for (int i = 0; i < options.size(); i++) {
            String key = NavigationPlatform.translationKey(options.get(i).getDisplayName());
            if (key.equals("gui.xaero_right_click_map_teleport")
                    || key.equals("gui.xaero_wm_right_click_map_teleport_not_allowed")
                    || key.equals("gui.xaero_right_click_map_cant_teleport")) {
                index = i + 1;
                break;
            }
        }
        // One block above the clicked surface height, where the player would stand.
        BlockPos destination = new BlockPos(x, height + 1, z);
        options.add(index, new MapNavigationOption(map, index, destination, false));
        // The automatic entry follows the guide entry; each gets its own list position as its
        // index.
        options.add(index + 1, new MapNavigationOption(map, index + 1, destination, true));
    }

    private static boolean currentWorld(GuiMap map) {
        Minecraft mc = Minecraft.m_91087_();
        GuiMapAccess access = (GuiMapAccess) map;
        MapProcessor processor = map.getMapProcessor();
        // Requires a loaded world matching the map's world, a usable, writable, unlocked map, and
        // a match between both the click and map dimension and the player's.
        return mc.f_91073_ != null && processor.getWorld() == mc.f_91073_ && processor.isMapWorldUsable() && processor.isCurrentMultiworldWritable()
                && !processor.isCurrentMapLocked()
                && mc.f_91073_.m_46472_().equals(access.earth$rightClickDimension())
                && mc.f_91073_.m_46472_().equals(processor.getMapWorld().getCurrentDimensionId());
    }

    @Override
    public void onAction(Screen screen) {
        // Conditions are rechecked because the world may change while the menu is open; `m_7379_`
        // is called on the map only when navigation starts.
        if (EarthClient.themed(map) && currentWorld(map) && PlayerNavigation.start(destination, automatic)) map.m_7379_();
        else PlayerNavigation.playerMessage("xaeroearth.navigation.unreachable");
    }
}
