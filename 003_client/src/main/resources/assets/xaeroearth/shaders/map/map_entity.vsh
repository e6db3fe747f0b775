#version 330 core

layout(location = 0) in vec3 Position;
layout(location = 1) in vec3 Normal;
layout(location = 2) in vec4 Color;

uniform mat4 ViewProjection;
// x, y, z: the model's origin from the focus; w: its scale.
uniform vec4 Placement;

out vec4 vertexColor;

// Lit from above and a little south-east.
void main() {
    gl_Position = ViewProjection * vec4(Placement.xyz + Position * Placement.w, 1.0);
    float light = 0.55 + 0.45 * max(dot(normalize(Normal), normalize(vec3(0.3, 1.0, 0.5))), 0.0);
    vertexColor = vec4(Color.rgb * light, Color.a);
}
