#version 330 core

// The mesh's 32-byte vertices as triangles, two texels a vertex.
uniform usamplerBuffer TerrainVertices;
// Per block state: the shader pack's id and a second value.
uniform isamplerBuffer MaterialIds;
uniform int VertexCount;
uniform int MaterialCount;

// One 32-byte record a vertex: light and colour, the sprite's centre, tangent and offset to the
// block's middle, and the material.
flat out uvec2 LightAndColor;
out vec2 SpriteCenter;
flat out uvec2 TangentAndMidBlock;
flat out ivec2 Material;

uint snorm(vec4 value) {
    uvec4 bytes = uvec4(ivec4(round(clamp(value, -1.0, 1.0) * 127.0)) & 255);
    return bytes.x | bytes.y << 8 | bytes.z << 16 | bytes.w << 24;
}

uvec4 head(int vertex) {
    return texelFetch(TerrainVertices, vertex * 2);
}

uvec4 tail(int vertex) {
    return texelFetch(TerrainVertices, vertex * 2 + 1);
}

void main() {
    int vertex = min(gl_VertexID, VertexCount - 1);
    // Corners 0, 1, 2 and 3 of the vertex's face are its triangles' vertices 0, 1, 2 and 4.
    int face = vertex / 6 * 6;
    int corners[4] = int[](face, face + 1, face + 2, face + 4);
    vec2 uv = vec2(0.0);
    int state = 0;
    for (int corner = 0; corner < 4; corner++) {
        uvec4 data = tail(corners[corner]);
        uv += uintBitsToFloat(data.xy) * 0.25;
        state |= int(data.w >> 24) << (corner * 8);
    }
    vec3 tangent = uintBitsToFloat(head(face + 1).xyz) - uintBitsToFloat(head(face).xyz);
    vec3 middle = floor(uintBitsToFloat(head(vertex).xyz)) + 0.5 - uintBitsToFloat(head(vertex).xyz);
    LightAndColor = uvec2(tail(vertex).z, head(vertex).w);
    SpriteCenter = uv;
    TangentAndMidBlock = uvec2(snorm(vec4(length(tangent) > 0.0 ? normalize(tangent) : vec3(1.0, 0.0, 0.0), 1.0)),
            snorm(vec4(middle, 0.0)));
    // A material of 0 or with bit 0 set (a fluid) names no block state; else the state is (material >> 1) - 1.
    int id = (state & 1) == 0 && state != 0 ? (state >> 1) - 1 : -1;
    Material = id >= 0 && id < MaterialCount ? texelFetch(MaterialIds, id).xy : ivec2(-1, 0);
    gl_Position = vec4(0.0);
}
