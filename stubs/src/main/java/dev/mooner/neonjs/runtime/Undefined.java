// Stand-in for the neonjs engine's undefined value (Rhino's Undefined.instance as a raw value).
package dev.mooner.neonjs.runtime;

public enum Undefined {
    INSTANCE
}
