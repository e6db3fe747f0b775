package io.github.lanlara.kltytonui.render;

import io.github.lanlara.kltytonui.spi.FboHandle;
import io.github.lanlara.kltytonui.spi.KuiRenderService;

import org.lwjgl.opengl.GL11;

public final class FilterRenderer {
    private FilterRenderer() {
    }

    /** Makes the target the logical screen: drawing covers its whole size until the scope closes. */
    public static KuiRenderService.Scope pushScreenTarget(FboHandle target) {
        // Quads queued for the old viewport are flushed before it changes.
        Base.commitDraws();
        int[] previous = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, previous);
        GL11.glViewport(0, 0, target.width, target.height);
        return () -> {
            // Flushes inside the target's viewport before the previous one is restored.
            Base.commitDraws();
            GL11.glViewport(previous[0], previous[1], previous[2], previous[3]);
        };
    }
}
