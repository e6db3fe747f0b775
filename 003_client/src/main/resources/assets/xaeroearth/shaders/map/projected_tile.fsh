#version 330 core

uniform sampler2D LowColor;
uniform sampler2D HighColor;
uniform sampler2D TileDepth;
// x, y: the cell's origin in target pixels from the top left; z, w: the target's size.
uniform vec4 Rect;
// x: sky light, y: depth shift, z: texels across the cell, w: border texels on each side.
uniform vec4 TileParams;

out vec4 fragColor;

void main() {
    vec2 local = vec2(gl_FragCoord.x, Rect.w - gl_FragCoord.y) - Rect.xy + TileParams.w;
    ivec2 texel = ivec2(floor(local));
    int size = int(TileParams.z + 2.0 * TileParams.w);
    if (any(lessThan(texel, ivec2(0))) || any(greaterThanEqual(texel, ivec2(size)))) discard;
    texel.y = size - 1 - texel.y;
    float depth = texelFetch(TileDepth, texel, 0).r;
    if (depth >= 1.0) discard;
    fragColor = vec4(mix(texelFetch(LowColor, texel, 0).rgb, texelFetch(HighColor, texel, 0).rgb, TileParams.x), 1.0);
    gl_FragDepth = depth + TileParams.y;
}
