/*
 * Immutable x and y offset, with ZERO as the origin.
 */
package io.github.lanlara.kltytonui.layout;

public record Position(double x, double y) {
    public static final Position ZERO = new Position(0, 0);
}
