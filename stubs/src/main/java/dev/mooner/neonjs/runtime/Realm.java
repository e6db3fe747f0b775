// Stand-in for the neonjs engine's Realm, implemented over Rhino: one global scope; every realm of
// an agent runs on that agent's Rhino context.
package dev.mooner.neonjs.runtime;

import dev.mooner.neonjs.NeonContext;

import org.mozilla.javascript.TopLevel;

import java.util.function.Supplier;

public final class Realm {
    public final NeonContext agent;
    private final JSObject global = JSObject.of(new TopLevel());

    public Realm(NeonContext agent) {
        this.agent = agent;
    }

    public <T> T enter(Supplier<T> block) {
        return agent.enter(block);
    }

    public JSObject getGlobalObject() {
        return global;
    }
}
