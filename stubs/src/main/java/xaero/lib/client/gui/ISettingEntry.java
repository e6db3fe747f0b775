// Stand-in for xaero.lib's settings screen entry: the widget it is laid out as.
package xaero.lib.client.gui;

import net.minecraft.client.gui.components.AbstractWidget;

public interface ISettingEntry {
    AbstractWidget createWidget(int x, int y, int width);
}
