#version 330 core

uniform mat4 ViewProjection;
// x, z: the surface's corner from the focus; its step; brightness.
uniform vec4 SurfaceOrigin;
// Cells across and down, the focus height.
uniform vec4 SurfaceSize;
uniform sampler2D SurfaceColor;
// Cell top heights as float bits.
uniform usampler2D SurfaceHeight;
// Set where a drawn model covers the cell.
uniform sampler2D DetailMask;

flat out vec3 cellColor;

const ivec2 CORNERS[6] = ivec2[](ivec2(0, 0), ivec2(0, 1), ivec2(1, 1), ivec2(0, 0), ivec2(1, 1), ivec2(1, 0));

// The mean top of the known cells around a corner, clamped at the edges.
float corner(ivec2 at, ivec2 size) {
    float total = 0.0;
    int count = 0;
    for (int dz = -1; dz <= 0; dz++) {
        for (int dx = -1; dx <= 0; dx++) {
            ivec2 cell = clamp(at + ivec2(dx, dz), ivec2(0), size - 1);
            if (texelFetch(SurfaceColor, cell, 0).a == 0.0) continue;
            total += uintBitsToFloat(texelFetch(SurfaceHeight, cell, 0).r);
            count++;
        }
    }
    return total / float(count);
}

// Two triangles a cell, split where x equals z; unknown cells and those a model covers collapse to nothing.
void main() {
    ivec2 size = ivec2(SurfaceSize.xy);
    // Rows are found in floats: dividing by a variable integer is avoided, as some drivers fail at it.
    int index = gl_VertexID / 6, row = int(floor((float(index) + 0.5) / SurfaceSize.x));
    ivec2 cell = ivec2(index - row * size.x, row);
    vec4 color = texelFetch(SurfaceColor, cell, 0);
    cellColor = color.rgb * SurfaceOrigin.w;
    // A fluid top (alpha below 1) stays: the models draw only what is opaque.
    if (color.a == 0.0 || color.a == 1.0 && texelFetch(DetailMask, cell, 0).r > 0.5) {
        gl_Position = vec4(2.0, 2.0, 2.0, 1.0);
        return;
    }
    ivec2 at = cell + CORNERS[gl_VertexID % 6];
    vec3 position = vec3(SurfaceOrigin.x + at.x * SurfaceOrigin.z, corner(at, size) - SurfaceSize.z, SurfaceOrigin.y + at.y * SurfaceOrigin.z);
    gl_Position = ViewProjection * vec4(position, 1.0);
}
