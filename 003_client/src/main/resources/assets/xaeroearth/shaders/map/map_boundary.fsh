#version 330 core

uniform mat4 WorldFromClip;
// x, z: the surface's corner from the focus; then its step and the field's first row.
uniform vec4 BoundaryOrigin;
// Cells across and down, the feather width in field units, width over height.
uniform vec4 BoundaryView;
uniform sampler2D TerrainDepth;
// Distances to unexplored cells, a byte a cell, four to a texel.
uniform usampler2D BoundaryField;

out vec4 fragColor;

// Fades terrain into the haze as it nears ground the map has not explored.
void main() {
    float depth = texelFetch(TerrainDepth, ivec2(gl_FragCoord.xy), 0).r;
    if (depth >= 1.0) discard;
    vec2 ndc = gl_FragCoord.xy / vec2(textureSize(TerrainDepth, 0)) * 2.0 - 1.0;
    vec4 world = WorldFromClip * vec4(ndc, depth * 2.0 - 1.0, 1.0);
    ivec2 cell = ivec2(floor((world.xz / world.w - BoundaryOrigin.xy) / BoundaryOrigin.z));
    ivec2 size = ivec2(BoundaryView.xy);
    if (any(lessThan(cell, ivec2(0))) || any(greaterThanEqual(cell, size))) discard;
    int index = cell.y * size.x + cell.x;
    // Rows are found in floats: dividing by a variable integer is avoided, as some drivers fail at it.
    int texel = index >> 2, row = int(floor((float(texel) + 0.5) / BoundaryView.x));
    uint bits = texelFetch(BoundaryField, ivec2(texel - row * size.x, int(BoundaryOrigin.w) + row), 0).r;
    float distance = float((bits >> uint((index & 3) * 8)) & 255u);
    float fade = 1.0 - clamp(distance / BoundaryView.z, 0.0, 1.0);
    if (fade <= 0.0) discard;
    fragColor = vec4(0.66, 0.74, 0.82, fade);
}
