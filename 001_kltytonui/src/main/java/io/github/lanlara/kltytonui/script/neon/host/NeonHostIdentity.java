/*
 * Maps host objects by reference identity to weak script references to their proxies, so neither
 * side is kept alive. Keys are WeakReferences compared by referent identity, and values come from
 * the api's weak and are read through deref. Each get first purges keys enqueued after their host
 * was collected; a proxy already gone on the script side is removed and reported as null.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import dev.mooner.neonjs.NeonValue;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

final class NeonHostIdentity {
    private final ReferenceQueue<Object> collected = new ReferenceQueue<>();
    private final Map<Key, NeonValue> hosts = new HashMap<>();
    private final NeonValue api;

    NeonHostIdentity(NeonValue api) {
        this.api = api;
    }

    NeonValue get(Object host) {
        Key stale;
        while ((stale = (Key) collected.poll()) != null) {
            hosts.remove(stale);
        }
        NeonValue weak = hosts.get(new Key(host, null));
        if (weak == null) return null;
        NeonValue value = api.callMember("deref", weak);
        if (api.callMember("isUndefined", value).asBoolean()) {
            hosts.remove(new Key(host, null));
            return null;
        }
        return value;
    }

    void put(Object host, NeonValue value) {
        hosts.put(new Key(host, collected), api.callMember("weak", value));
    }

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object value, ReferenceQueue<Object> queue) {
            super(value, queue);
            this.hash = System.identityHashCode(value);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object that) {
            // A cleared key equals only itself, so a stale entry can still be removed through the
            // queue while no lookup matches it.
            return this == that || that instanceof Key key && get() != null && get() == key.get();
        }
    }
}
