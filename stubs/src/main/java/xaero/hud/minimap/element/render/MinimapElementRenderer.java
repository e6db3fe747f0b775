// Stand-in for a renderer of Xaero's Minimap elements (waypoints, entities) of one kind.
package xaero.hud.minimap.element.render;

public abstract class MinimapElementRenderer<E, C> {
}
