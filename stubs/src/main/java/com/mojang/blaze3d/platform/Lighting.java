// Stand-in for the game's GUI lighting switch; the fixed-function lights it sets are not modelled.
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}

    public static void m_84931_() {
    }
}
