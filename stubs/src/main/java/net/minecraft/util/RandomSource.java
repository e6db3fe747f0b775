// Stand-in for the game's random source; the stand-in block renderer draws no random variants.
package net.minecraft.util;

public interface RandomSource {
    /**
     * The source has no methods; the game's draws numbers.
     */
    static RandomSource m_216327_() {
        return new RandomSource() {};
    }
}
