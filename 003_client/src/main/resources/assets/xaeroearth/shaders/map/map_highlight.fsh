#version 330 core

uniform mat4 HighlightFromClip;
// Depth to clip depth: x * 2 * depth + z.
uniform vec4 HighlightClip;
// The focus's chunk, the slot mask and the longest probe.
uniform vec4 HighlightGrid;
// The focus within its chunk.
uniform vec4 HighlightOffset;
uniform sampler2D TerrainDepth;
// Slots of (chunk x, chunk z, offset) ints, then the tints; a negative offset starts 256 tints.
uniform sampler2D HighlightField;

out vec4 fragColor;

// Rows are found in floats: dividing by a variable integer is avoided, as some drivers fail at it.
ivec2 at(int index) {
    int width = textureSize(HighlightField, 0).x, row = int(floor((float(index) + 0.5) / float(width)));
    return ivec2(index - row * width, row);
}

int fetch(int index) {
    uvec4 bytes = uvec4(round(texelFetch(HighlightField, at(index), 0) * 255.0));
    return int(bytes.r | bytes.g << 8 | bytes.b << 16 | bytes.a << 24);
}

uint hash(int x, int z) {
    uint value = uint(x) * 0x9e3779b9u ^ uint(z) * 0x85ebca6bu;
    value = (value ^ value >> 16) * 0x7feb352du;
    return value ^ value >> 15;
}

// Tints the terrain of each highlighted chunk with its colours.
void main() {
    float depth = texelFetch(TerrainDepth, ivec2(gl_FragCoord.xy), 0).r;
    if (depth >= 1.0) discard;
    vec2 ndc = gl_FragCoord.xy / vec2(textureSize(TerrainDepth, 0)) * 2.0 - 1.0;
    vec4 world = HighlightFromClip * vec4(ndc, depth * 2.0 * HighlightClip.x + HighlightClip.z, 1.0);
    vec2 block = floor(world.xz / world.w + HighlightOffset.xy);
    vec2 chunkOffset = floor(block / 16.0);
    ivec2 chunk = ivec2(chunkOffset + HighlightGrid.xy);
    ivec2 inner = ivec2(block - chunkOffset * 16.0);
    int mask = int(HighlightGrid.z);
    int slot = int(hash(chunk.x, chunk.y)) & mask;
    for (int probe = 0; probe < int(HighlightGrid.w); probe++) {
        int offset = fetch(slot * 3 + 2);
        if (offset == 0) break;
        if (fetch(slot * 3) == chunk.x && fetch(slot * 3 + 1) == chunk.y) {
            fragColor = texelFetch(HighlightField, at(offset < 0 ? inner.y * 16 + inner.x - offset : offset), 0);
            if (fragColor.a == 0.0) discard;
            return;
        }
        slot = (slot + 1) & mask;
    }
    discard;
}
