package io.github.lanlara.kltytonui.render;

import java.util.List;

/** An element that paints its body with its own nodes instead of the usual background and content. */
public interface BodyRenderNodeProvider {
    /**
     * The nodes to paint for the body, in paint order.
     */
    List<RenderNode> createBodyRenderNodes();
}
