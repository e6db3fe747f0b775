// Stand-in for xaero.lib's slider setting entry: how it reads, steps, labels and applies its value.
package xaero.lib.client.gui;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import xaero.lib.common.gui.widget.TooltipInfo;

public class CustomSettingEntry implements ISettingEntry {
    public <T> CustomSettingEntry(BooleanSupplier disabled, Component name, TooltipInfo tooltip, boolean slider,
                                  Supplier<T> current, int minimum, int maximum, IntFunction<T> step,
                                  Function<T, Component> label, BiConsumer<T, T> change, BooleanSupplier active) {
    }
}
