// Stand-in for the game's id map: here only its size, the number of ids given out so far.
package net.minecraft.core;

import java.util.function.IntSupplier;

public class IdMapper<T> {
    private final IntSupplier size;

    public IdMapper(IntSupplier size) {
        this.size = size;
    }

    public int m_183450_() {
        return size.getAsInt();
    }
}
