// Stand-in for Xaero's World Map right-click menu.
package xaero.map.gui.dropdown.rightclick;

public class GuiRightClickMenu {
}
