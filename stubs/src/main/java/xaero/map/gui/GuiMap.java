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
}
