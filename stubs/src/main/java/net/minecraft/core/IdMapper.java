// Stand-in for the game's id map: its size, the number of ids given out so far, and the values in id order.
package net.minecraft.core;

import java.util.Iterator;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.stream.IntStream;

public class IdMapper<T> implements Iterable<T> {
    private final IntSupplier size;
    private IntFunction<T> byId;

    public IdMapper(IntSupplier size) {
        this.size = size;
    }

    public IdMapper(IntSupplier size, IntFunction<T> byId) {
        this(size);
        this.byId = byId;
    }

    public int m_13562_() {
        return m_183450_();
    }

    /** The values in id order. */
    @Override
    public Iterator<T> iterator() {
        return IntStream.range(0, m_183450_()).mapToObj(byId).iterator();
    }

    public int m_183450_() {
        return size.getAsInt();
    }
}
