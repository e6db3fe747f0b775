// Stand-in for XaeroPlus's number setting: a value from minimum to maximum in steps, told to its action when it
// changes, and shown in Xaero's settings screens as a slider entry over its steps.
package xaeroplus.settings;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import xaero.lib.common.gui.widget.TooltipInfo;
import xaeroplus.feature.extensions.XaeroPlusCustomSettingEntry;

public class DoubleSetting extends XaeroPlusSetting {
    private final String comment;
    private final double minimum;
    private final double maximum;
    private final double step;
    private final DoubleConsumer action;
    private final BooleanSupplier enabled;
    private double value;

    public DoubleSetting(String name, String translationKey, String comment, KeyMapping keybind, double minimum, double maximum, double step,
                         double defaultValue, DoubleConsumer action, BooleanSupplier enabled) {
        super(translationKey);
        this.comment = comment;
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
        this.action = action;
        this.enabled = enabled;
        value = defaultValue;
    }

    public XaeroPlusCustomSettingEntry toXaeroSettingEntry() {
        return new XaeroPlusCustomSettingEntry(this, Component.m_237115_(getTranslationKey()), new TooltipInfo(comment), true, () -> value,
                0, (int) Math.round((maximum - minimum) / step), index -> minimum + index * step, shown -> Component.m_237113_(String.valueOf(shown)),
                (old, chosen) -> {
                    value = chosen;
                    action.accept(chosen);
                }, enabled);
    }
}
