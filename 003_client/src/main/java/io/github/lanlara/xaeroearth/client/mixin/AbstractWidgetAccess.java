/*
 * Mixin accessor that exposes AbstractWidget's isHovered field as earth$isHovered for code outside
 * the widget.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractWidget.class)
public interface AbstractWidgetAccess {
    @Accessor("isHovered")
    boolean earth$isHovered();
}
