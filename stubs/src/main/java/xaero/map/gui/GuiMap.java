// Stand-in for Xaero's World Map screen: its processor, camera and zoom, and last right-click; drawing it asks for the
// regions in view to be loaded, as Xaero's screen does.
package xaero.map.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import xaero.map.MapProcessor;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;
import xaero.map.region.MapRegion;
import java.util.ArrayList;
import xaero.map.gui.dropdown.rightclick.RightClickOption;
import xaero.map.region.MapBlock;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;

public class GuiMap extends Screen {
    private final MapProcessor mapProcessor;
    private double cameraX;
    private double cameraZ;
    /** Screen pixels per block. */
    private double scale = 3;
    private int rightClickX;
    private int rightClickY;
    private int rightClickZ;
    private ResourceKey<Level> rightClickDim;
    private GuiRightClickMenu rightClickMenu;

    /** The map opens centred on the player. */
    public GuiMap(Screen parent, Screen escape, MapProcessor mapProcessor, Entity player) {
        super(Component.m_237115_("gui.xaero_world_map_screen"));
        this.mapProcessor = mapProcessor;
        cameraX = player.m_20185_();
        cameraZ = player.m_20189_();
    }

    /** Asks for the regions of the view (512 blocks each) that are not loaded yet. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        double halfWidth = f_96543_ / 2.0 / scale, halfHeight = f_96544_ / 2.0 / scale;
        for (int x = (int) Math.floor((cameraX - halfWidth) / 512); x <= (int) Math.floor((cameraX + halfWidth) / 512); x++)
            for (int z = (int) Math.floor((cameraZ - halfHeight) / 512); z <= (int) Math.floor((cameraZ + halfHeight) / 512); z++) {
                MapRegion region = mapProcessor.getLeafMapRegion(mapProcessor.getCurrentCaveLayer(), x, z, true);
                if (!region.isLoaded()) mapProcessor.getMapSaveLoad().requestLoad(region, "view", false);
            }
    }

    /** Xaero's buttons: settings, caves and waypoints down the bottom left corner. */
    @Override
    protected void m_7856_() {
        String[] keys = {"gui.xaero_box_settings", "gui.xaero_box_caves", "gui.xaero_box_waypoints"};
        for (int i = 0; i < keys.length; i++)
            m_142416_(new GuiTexturedButton(0, f_96544_ - 20 * (keys.length - i), 20, 20, 16, 16, Component.m_237115_(keys[i])));
    }

    /** The stand-in screen has no widgets to take a click. */
    public boolean m_6375_(double x, double y, int button) {
        return false;
    }

    public boolean m_6348_(double x, double y, int button) {
        return false;
    }

    public MapProcessor getMapProcessor() {
        return mapProcessor;
    }

    /** Whether the map's UI is hidden. */
    public static boolean hiddenUI;

    /** The right-click menu's entries; Xaero's own (waypoints, teleport) are left out here. */
    public ArrayList<RightClickOption> getRightClickOptions() {
        return new ArrayList<>();
    }

    /**
     * A right click: keeps the block under the point on Xaero's flat map (its height 32767 where the
     * map knows none) and the dimension, and opens the menu.
     */
    public void rightClick(double x, double y) {
        rightClickX = (int) Math.floor(cameraX + (x - f_96543_ / 2.0) / scale);
        rightClickZ = (int) Math.floor(cameraZ + (y - f_96544_ / 2.0) / scale);
        MapRegion region = mapProcessor.getLeafMapRegion(mapProcessor.getCurrentCaveLayer(), rightClickX >> 9, rightClickZ >> 9, false);
        MapTileChunk chunk = region == null || !region.isLoaded() ? null : region.getChunk(rightClickX >> 6 & 7, rightClickZ >> 6 & 7);
        MapTile tile = chunk == null ? null : chunk.getTile(rightClickX >> 4 & 3, rightClickZ >> 4 & 3);
        MapBlock block = tile == null ? null : tile.getBlock(rightClickX & 15, rightClickZ & 15);
        rightClickY = block == null ? Short.MAX_VALUE : block.getHeight();
        rightClickDim = mapProcessor.getWorld().m_46472_();
        rightClickMenu = new GuiRightClickMenu(getRightClickOptions());
    }
}
