/*
 * Mixin accessor exposing a GuiTexturedButton's private textureW and textureH fields under earth$
 * names.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import xaero.map.gui.GuiTexturedButton;

@Mixin(value = GuiTexturedButton.class, remap = false)
public interface GuiTexturedButtonAccess {
    @Accessor("textureW")
    int earth$textureWidth();

    @Accessor("textureH")
    int earth$textureHeight();
}
