// Stand-in for XaeroPlus's slider entry in Xaero's settings screens, made from one of its settings.
package xaeroplus.feature.extensions;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import xaero.lib.client.gui.CustomSettingEntry;
import xaero.lib.common.gui.widget.TooltipInfo;
import xaeroplus.settings.XaeroPlusSetting;

public class XaeroPlusCustomSettingEntry extends CustomSettingEntry {
    public XaeroPlusCustomSettingEntry(XaeroPlusSetting setting, Component name, TooltipInfo tooltip, boolean slider, Supplier<Double> current,
                                       int minimum, int maximum, IntFunction<Double> step, Function<Double, Component> label,
                                       BiConsumer<Double, Double> change, BooleanSupplier active) {
        super(() -> false, name, tooltip, slider, current, minimum, maximum, step, label, change, active);
    }
}
