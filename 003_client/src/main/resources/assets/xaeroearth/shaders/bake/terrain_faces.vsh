#version 330 core

// Four-corner faces of 32-byte vertices, two texels a vertex.
uniform usamplerBuffer FaceVertices;

// One triangle vertex, captured by transform feedback.
flat out uvec4 VertexHead;
flat out uvec4 VertexTail;

const int CORNERS[6] = int[](0, 1, 2, 2, 3, 0);

// Output vertex i is corner CORNERS[i % 6] of face i / 6.
void main() {
    int texel = (gl_VertexID / 6 * 4 + CORNERS[gl_VertexID % 6]) * 2;
    VertexHead = texelFetch(FaceVertices, texel);
    VertexTail = texelFetch(FaceVertices, texel + 1);
    gl_Position = vec4(0.0);
}
