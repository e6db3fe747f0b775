// Stand-in for Xaero's Minimap session: the current one (none until a world is joined) and its processor.
package xaero.common;

import xaero.common.minimap.MinimapProcessor;

public class XaeroMinimapSession {
    private static XaeroMinimapSession current;
    private final MinimapProcessor minimapProcessor = new MinimapProcessor();

    public XaeroMinimapSession() {
        current = this;
    }

    public static XaeroMinimapSession getCurrentSession() {
        return current;
    }

    public MinimapProcessor getMinimapProcessor() {
        return minimapProcessor;
    }
}
