// Stand-in for XaeroPlus's colour picker: a palette as wide as it is made, with an entry box for each of the colour's
// four components (alpha, red, green, blue) along its bottom; a component typed in picks the new colour.
package xaeroplus.feature.drawing;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import xaeroplus.util.Color;

public class ColorPickerWidget extends AbstractWidget {
    private final EditBox[] colorEntryBoxes = new EditBox[4];
    private int argb;

    public ColorPickerWidget(int x, int y, int width, Color color, Consumer<Color> picked) {
        super(x, y, width, width * 8 / 9, Component.m_237119_());
        argb = color.getInt();
        int box = width / 4;
        for (int i = 0; i < 4; i++) {
            int shift = 24 - 8 * i;
            EditBox entry = new EditBox(Minecraft.m_91087_().f_91062_, x + i * box, y + f_93619_ - 20, box - 4, 20, Component.m_237119_());
            entry.m_94144_(String.valueOf(argb >>> shift & 255));
            entry.m_94151_(text -> {
                try {
                    argb = argb & ~(255 << shift) | Math.min(255, Integer.parseInt(text)) << shift;
                    picked.accept(new Color(argb));
                } catch (NumberFormatException ignored) {
                }
            });
            colorEntryBoxes[i] = entry;
        }
    }
}
