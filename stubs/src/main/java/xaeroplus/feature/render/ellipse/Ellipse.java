// Stand-in for an ellipse drawn on XaeroPlus's map, in blocks.
package xaeroplus.feature.render.ellipse;

public record Ellipse(int centerX, int centerZ, int radiusX, int radiusZ) {
}
