// Stand-in for Xaero's config option: a key with its default value.
package xaero.lib.common.config.option;

public class ConfigOption<T> {
    private final T defaultValue;

    public ConfigOption(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
