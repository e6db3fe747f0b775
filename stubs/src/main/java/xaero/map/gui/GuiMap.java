// Stand-in for Xaero's World Map screen: its processor, camera and last right-click.
package xaero.map.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import xaero.map.MapProcessor;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;

public class GuiMap extends Screen {
    private final MapProcessor mapProcessor;
    private double cameraX;
    private double cameraZ;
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

    public MapProcessor getMapProcessor() {
        return mapProcessor;
    }
}
