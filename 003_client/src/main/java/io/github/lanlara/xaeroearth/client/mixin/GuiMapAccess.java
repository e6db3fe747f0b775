/*
 * Mixin accessor that exposes GuiMap's private fields as methods. These are the open right-click
 * menu, the block position and dimension that menu was opened for, and the camera's x and z. Code
 * reaches them by casting the screen to this interface.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;

@Mixin(value = GuiMap.class, remap = false)
public interface GuiMapAccess {
    @Accessor("rightClickMenu")
    GuiRightClickMenu earth$rightClickMenu();

    @Accessor("rightClickX")
    int earth$rightClickX();

    @Accessor("rightClickY")
    int earth$rightClickY();

    @Accessor("rightClickZ")
    int earth$rightClickZ();

    @Accessor("rightClickDim")
    ResourceKey<Level> earth$rightClickDimension();

    @Accessor("cameraX")
    double earth$cameraX();

    @Accessor("cameraZ")
    double earth$cameraZ();
}
