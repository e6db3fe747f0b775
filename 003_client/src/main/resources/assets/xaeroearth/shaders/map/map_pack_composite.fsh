#version 330 core

uniform sampler2D PackColor;
uniform sampler2D PackDepth;
// Output pixel to pack texel: x and y scale, then x and y offset.
uniform vec4 PackRaster;
// The pack region's lower left corner in the output.
uniform vec4 PackOrigin;

out vec4 fragColor;

// The pack's picture and depth, taken over where the pack drew.
void main() {
    ivec2 texel = ivec2(floor((gl_FragCoord.xy - PackOrigin.xy) * PackRaster.xy + PackRaster.zw));
    if (any(lessThan(texel, ivec2(0))) || any(greaterThanEqual(texel, textureSize(PackDepth, 0)))) discard;
    float depth = texelFetch(PackDepth, texel, 0).r;
    if (depth >= 1.0) discard;
    fragColor = vec4(texelFetch(PackColor, texel, 0).rgb, 1.0);
    gl_FragDepth = depth;
}
