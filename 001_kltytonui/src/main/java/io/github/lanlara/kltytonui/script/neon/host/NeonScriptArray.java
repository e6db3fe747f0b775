/*
 * Presents a guest JavaScript array as a mutable Java List that reads and writes the live array
 * instead of a copy. Every operation runs inside owner.accessValue, goes through the engine API's
 * read, write and call members, and converts values with the engine converter in both directions.
 * Size is the guest length property, fetched on each call, so changes made by script show up at
 * once. Insertion and removal use splice, and append uses push.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import dev.mooner.neonjs.NeonValue;

import io.github.lanlara.kltytonui.script.neon.NeonDocumentRuntime;

import java.util.AbstractList;
import java.util.Objects;

public final class NeonScriptArray extends AbstractList<Object> implements NeonScriptValue {
    private final NeonDocumentRuntime owner;
    private final NeonValue source;

    public NeonScriptArray(NeonDocumentRuntime owner, NeonValue source) {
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
    public int size() {
        return owner.accessValue(context -> source.getMember("length").asInt());
    }

    @Override
    public Object get(int index) {
        return owner.accessValue(context -> {
            // The index is checked against the live length before the guest is read, so with
            // length 3, index 3 throws IndexOutOfBoundsException.
            Objects.checkIndex(index, size());
            return converter().fromGuest(owner.engine().api().callMember(
                    "read",
                    new Object[]{source, index}
            ));
        });
    }

    @Override
    public Object set(int index, Object value) {
        return owner.accessValue(context -> {
            // Reading the old element first also applies get's bounds check, so a bad index fails
            // before any write is attempted.
            Object previous = get(index);
            if (!owner.engine().api().callMember(
                    "write",
                    new Object[]{source, index, converter().toGuest(value)}
            ).asBoolean()) {
                throw new IllegalStateException("JavaScript array element is not writable");
            }
            return previous;
        });
    }

    @Override
    public void add(int index, Object value) {
        owner.accessValue(context -> {
            // Unlike get, an index equal to size is allowed. With length 3, index 3 inserts at the
            // end and index 4 throws.
            if (index < 0 || index > size()) {
                throw new IndexOutOfBoundsException(index);
            }
            // A splice delete count of 0 inserts the converted value at index without removing
            // anything.
            owner.engine().api().callMember(
                    "call",
                    new Object[]{source, "splice", index, 0, converter().toGuest(value)}
            );
            return null;
        });
    }

    @Override
    public boolean add(Object value) {
        owner.accessValue(context -> {
            owner.engine().api().callMember(
                    "call",
                    new Object[]{source, "push", converter().toGuest(value)}
            );
            return null;
        });
        // This always returns true, as the List contract requires of add.
        return true;
    }

    @Override
    public Object remove(int index) {
        return owner.accessValue(context -> {
            Objects.checkIndex(index, size());
            // splice returns the removed elements as a new array. After the bounds check it holds
            // one element, which is read back at index 0.
            NeonValue removed = owner.engine().api().callMember(
                    "call",
                    new Object[]{source, "splice", index, 1}
            );
            return converter().fromGuest(owner.engine().api().callMember(
                    "read",
                    new Object[]{removed, 0}
            ));
        });
    }

    private NeonHostConverter converter() {
        return owner.engine().converter();
    }
}
