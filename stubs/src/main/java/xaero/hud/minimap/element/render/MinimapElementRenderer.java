// Stand-in for a renderer of Xaero's Minimap elements (waypoints, entities) of one kind: it draws an element at its
// place on the map, in pixels from the map's centre.
package xaero.hud.minimap.element.render;

import com.mojang.blaze3d.vertex.PoseStack;

public abstract class MinimapElementRenderer<E, C> {
    public abstract void renderElement(E element, PoseStack pose, double x, double y);
}
