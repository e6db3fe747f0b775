// Stand-in for the neonjs engine's NotFound marker: a ContextGate returns it from unwrapValue to
// leave a Java value to the HostBridge's own conversion.
package dev.mooner.neonjs.runtime;

public enum NotFound {
    INSTANCE
}
