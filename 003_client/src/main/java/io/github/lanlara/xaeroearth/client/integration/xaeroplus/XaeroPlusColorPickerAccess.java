package io.github.lanlara.xaeroearth.client.integration.xaeroplus;

import net.minecraft.client.gui.components.EditBox;

/** Exposes the color entry boxes of the XaeroPlus color picker. */
public interface XaeroPlusColorPickerAccess {
    /**
     * The earth$ prefix keeps this accessor from clashing with members of the XaeroPlus class it
     * is mixed into.
     */
    EditBox[] earth$colorEntryBoxes();
}
