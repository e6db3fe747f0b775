/*
 * Key-binding lookups for UI actions. matches treats -1 as unbound, so matches(-1, -1) is false.
 */
package io.github.lanlara.kltytonui.spi;

public interface KuiKeyService {
    boolean isReleaseMouseDown();

    int devToolsKey();

    int resourceManagerKey();

    int reloadKey();

    static boolean matches(int eventKey, int boundKey) {
        return eventKey != -1 && boundKey != -1 && eventKey == boundKey;
    }
}
