#version 330 core

layout(location = 0) in vec3 Position;
// x: distance along the route, y: -1 to 1 across it.
layout(location = 2) in vec2 UV0;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;

out vec2 route;
// A map mark's style (-10 and below) and tint, not blended across the triangle.
flat out vec2 mark;

void main() {
    gl_Position = ProjMat * ModelViewMat * vec4(Position, 1.0);
    route = UV0;
    mark = UV0;
}
