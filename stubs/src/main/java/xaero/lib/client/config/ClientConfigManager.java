// Stand-in for Xaero's client config manager: the effective value of each option (its default here) and the primary
// config it falls back to.
package xaero.lib.client.config;

import xaero.lib.common.config.option.ConfigOption;

public class ClientConfigManager {
    private ClientConfigManager primary;

    public <T> T getEffective(ConfigOption<T> option) {
        return option.getDefaultValue();
    }

    public synchronized ClientConfigManager getPrimaryConfigManager() {
        if (primary == null) primary = new ClientConfigManager();
        return primary;
    }
}
