// Stand-in for xaero.lib's slider setting entry: it reads the current value, maps each step of its range to a value,
// labels it and applies a change, through the functions it is made with; it is shown while active and takes no input
// while disabled.
package xaero.lib.client.gui;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import xaero.lib.common.gui.widget.TooltipInfo;

public class CustomSettingEntry implements ISettingEntry {
    private final BooleanSupplier disabled;
    private final Supplier<?> current;
    private final int minimum;
    private final int maximum;
    private final IntFunction<?> step;
    private final Function<Object, Component> label;
    private final BiConsumer<Object, Object> change;
    private final BooleanSupplier active;

    @SuppressWarnings("unchecked")
    public <T> CustomSettingEntry(BooleanSupplier disabled, Component name, TooltipInfo tooltip, boolean slider,
                                  Supplier<T> current, int minimum, int maximum, IntFunction<T> step,
                                  Function<T, Component> label, BiConsumer<T, T> change, BooleanSupplier active) {
        this.disabled = disabled;
        this.current = current;
        this.minimum = minimum;
        this.maximum = maximum;
        this.step = step;
        this.label = (Function<Object, Component>) label;
        this.change = (BiConsumer<Object, Object>) change;
        this.active = active;
    }

    /** A slider across the range: a click or drag at a point picks the step there and applies its value. */
    @Override
    public AbstractWidget createWidget(int x, int y, int width) {
        AbstractWidget slider = new AbstractWidget(x, y, width, 20, label.apply(current.get())) {
            @Override
            protected void m_5716_(double mouseX, double mouseY) {
                pick(mouseX);
            }

            @Override
            protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
                pick(mouseX);
            }

            private void pick(double mouseX) {
                double along = Math.min(1, Math.max(0, (mouseX - m_252754_()) / f_93618_));
                Object value = step.apply(minimum + (int) Math.round(along * (maximum - minimum)));
                change.accept(current.get(), value);
                m_93666_(label.apply(value));
            }
        };
        slider.f_93623_ = !disabled.getAsBoolean();
        slider.f_93624_ = active.getAsBoolean();
        return slider;
    }
}
