// Stand-in for XaeroPlus's colour picker: a palette as wide as it is made, with an entry box for each of the colour's
// four components (alpha, red, green, blue) along its bottom.
package xaeroplus.feature.drawing;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import xaeroplus.util.Color;

public class ColorPickerWidget extends AbstractWidget {
    private final EditBox[] colorEntryBoxes = new EditBox[4];

    public ColorPickerWidget(int x, int y, int width, Color color, Consumer<Color> picked) {
        super(x, y, width, width * 8 / 9, Component.m_237119_());
        int box = width / 4;
        for (int i = 0; i < 4; i++) {
            colorEntryBoxes[i] = new EditBox(Minecraft.m_91087_().f_91062_, x + i * box, y + f_93619_ - 20, box - 4, 20, Component.m_237119_());
            colorEntryBoxes[i].m_94144_(String.valueOf(color.getInt() >>> 24 - 8 * i & 255));
        }
    }
}
