/*
 * Presents a guest JavaScript object as a mutable Java Map keyed by property name, working on the
 * live object instead of a copy. Each access runs inside owner.accessValue and uses the engine
 * API's hasOwn, read, write, remove and ownNames members, with the engine converter translating
 * values. Keys other than String are never sent to the guest, so lookups and removals with them
 * report absence. Size and entry iteration both start from a list of own names fetched afresh.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import dev.mooner.neonjs.NeonValue;

import io.github.lanlara.kltytonui.script.neon.NeonDocumentRuntime;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class NeonScriptObject extends AbstractMap<String, Object> implements NeonScriptValue {
    private final NeonDocumentRuntime owner;
    private final NeonValue source;

    public NeonScriptObject(NeonDocumentRuntime owner, NeonValue source) {
        this.owner = Objects.requireNonNull(owner);
        this.source = Objects.requireNonNull(source);
    }

    @Override
    public NeonDocumentRuntime owner() {
        return owner;
    }

    @Override
    public NeonValue toGuestValue() {
        return owner.accessValue(context -> source);
    }

    @Override
    public boolean containsKey(Object key) {
        // A non-String key yields false without touching the guest. Otherwise the answer comes
        // from hasOwn, so only own properties count.
        return key instanceof String property && owner.accessValue(context ->
                owner.engine().api().callMember("hasOwn", new Object[]{source, property}).asBoolean()
        );
    }

    @Override
    public Object get(Object key) {
        if (!(key instanceof String property)) {
            return null;
        }
        // Presence is tested here with source.hasMember rather than hasOwn. A property that is
        // absent yields null without a call to read.
        return owner.accessValue(context -> source.hasMember(property)
                ? converter().fromGuest(owner.engine().api().callMember("read", new Object[]{source, property}))
                : null);
    }

    @Override
    public Object put(String key, Object value) {
        Objects.requireNonNull(key);
        return owner.accessValue(context -> {
            // The previous value is null when containsKey is false, as Map.put expects for a new
            // key. A false result from write raises IllegalStateException.
            Object previous = containsKey(key) ? get(key) : null;
            if (!owner.engine().api().callMember(
                    "write",
                    new Object[]{source, key, converter().toGuest(value)}
            ).asBoolean()) {
                throw new IllegalStateException("JavaScript property is not writable: " + key);
            }
            return previous;
        });
    }

    @Override
    public Object remove(Object key) {
        if (!(key instanceof String property)) {
            return null;
        }
        return owner.accessValue(context -> {
            // A missing key returns null without a delete being attempted. The old value is read
            // first because it cannot be read after removal.
            if (!containsKey(property)) {
                return null;
            }
            Object previous = get(property);
            if (!owner.engine().api().callMember("remove", new Object[]{source, property}).asBoolean()) {
                throw new IllegalStateException("JavaScript property cannot be deleted: " + property);
            }
            return previous;
        });
    }

    private List<String> keys() {
        return owner.accessValue(context -> {
            // The names are copied into a new Java list, so later changes to the object do not
            // alter it. size calls this method again each time.
            NeonValue names = owner.engine().api().callMember("ownNames", new Object[]{source});
            List<String> result = new ArrayList<>();
            for (long i = 0; i < names.getArraySize(); i++) {
                result.add(names.getElement(i).asString());
            }
            return result;
        });
    }

    @Override
    public int size() {
        return keys().size();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // Names are fetched once here, so the set and its iterator walk this snapshot. Each value
        // is read from the live object only when next builds its entry.
        List<String> keys = keys();
        return new AbstractSet<>() {
            @Override
            public int size() {
                return keys.size();
            }

            @Override
            public Iterator<Entry<String, Object>> iterator() {
                Iterator<String> iterator = keys.iterator();
                return new Iterator<>() {
                    private String current;
                    private boolean removable;

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Entry<String, Object> next() {
                        current = iterator.next();
                        removable = true;
                        String key = current;
                        return new SimpleEntry<>(key, NeonScriptObject.this.get(key)) {
                            @Override
                            public Object setValue(Object value) {
                                // The value is written to the guest first, then the entry's own
                                // copy is updated so getValue agrees. The guest's previous value
                                // is returned.
                                Object previous = NeonScriptObject.this.put(key, value);
                                super.setValue(value);
                                return previous;
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        // remove is allowed once per next and throws before the first next.
                        // Deleting from the object leaves the snapshot unchanged, so iteration
                        // goes on over the remaining names.
                        if (!removable) {
                            throw new IllegalStateException();
                        }
                        NeonScriptObject.this.remove(current);
                        removable = false;
                    }
                };
            }
        };
    }

    private NeonHostConverter converter() {
        return owner.engine().converter();
    }
}
