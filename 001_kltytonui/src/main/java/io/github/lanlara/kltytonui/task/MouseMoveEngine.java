/*
 * Forwards the current mouse position to Operation once per poll, reading the supplier exactly
 * once per call.
 */
package io.github.lanlara.kltytonui.task;

import io.github.lanlara.kltytonui.layout.Position;
import io.github.lanlara.kltytonui.render.Operation;

import java.util.function.Supplier;

public final class MouseMoveEngine {
    private MouseMoveEngine() {
    }

    public static void poll(Supplier<Position> mousePosition) {
        Operation.onMouseMoveFrame(mousePosition.get());
    }
}
