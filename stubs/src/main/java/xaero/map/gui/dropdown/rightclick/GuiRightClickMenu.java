// Stand-in for Xaero's World Map right-click menu.
package xaero.map.gui.dropdown.rightclick;

import java.util.List;
import net.minecraft.client.gui.screens.Screen;

public class GuiRightClickMenu {
    private final List<RightClickOption> options;
    private boolean closed;

    /** Opens with the entries its screen gave. */
    public GuiRightClickMenu(List<RightClickOption> options) {
        this.options = options;
    }

    public boolean isClosed() {
        return closed;
    }

    /** A click on the entry named by the key: the menu closes and the entry acts. */
    public void choose(String key, Screen screen) {
        closed = true;
        for (RightClickOption option : options)
            if (option.name.equals(key)) {
                option.onAction(screen);
                return;
            }
        throw new IllegalArgumentException("No menu entry " + key + " in " + options.stream().map(option -> option.name).toList());
    }
}
