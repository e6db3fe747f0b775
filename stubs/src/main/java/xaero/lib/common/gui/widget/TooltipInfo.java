// Stand-in for xaero.lib's tooltip of a setting: its translation key.
package xaero.lib.common.gui.widget;

public class TooltipInfo {
    public final String key;

    public TooltipInfo(String key) {
        this.key = key;
    }
}
