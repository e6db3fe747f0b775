// Stand-in for a line drawn on XaeroPlus's map, in blocks.
package xaeroplus.feature.render.line;

public record Line(int x1, int z1, int x2, int z2) {
}
