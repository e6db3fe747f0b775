// Stand-in for the game's vertex format; only its primitive modes are used.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        LINES,
        TRIANGLES,
        QUADS
    }
}
