/*
 * Holds a script value that has no richer Java form, such as a symbol or an opaque object,
 * together with the non-null document that produced it. Reads go through the owner's accessValue.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import dev.mooner.neonjs.NeonValue;

import io.github.lanlara.kltytonui.script.neon.NeonDocumentRuntime;

import java.util.Objects;

public final class NeonReferenceValue implements NeonScriptValue {
    private final NeonDocumentRuntime owner;
    private final NeonValue source;

    public NeonReferenceValue(NeonDocumentRuntime owner, NeonValue source) {
        this.owner = Objects.requireNonNull(owner);
        this.source = Objects.requireNonNull(source);
    }

    @Override
    public NeonDocumentRuntime owner() {
        return owner;
    }

    @Override
    public NeonValue toGuestValue() {
        return owner.accessValue(_ -> source);
    }
}
