// Stand-in for Xaero's Minimap configs: its client config manager.
package xaero.common.config;

import xaero.lib.client.config.ClientConfigManager;

public class HudConfigs {
    private final ClientConfigManager clientConfigManager = new ClientConfigManager();

    public ClientConfigManager getClientConfigManager() {
        return clientConfigManager;
    }
}
