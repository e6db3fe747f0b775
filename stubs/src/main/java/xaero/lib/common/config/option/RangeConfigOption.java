// Stand-in for Xaero's whole-number config option over a range of values.
package xaero.lib.common.config.option;

public class RangeConfigOption extends ConfigOption<Integer> {
    public RangeConfigOption(int defaultValue) {
        super(defaultValue);
    }
}
