#version 330 core

// x: width over height, y: cave, z: the depth to draw at.
uniform vec4 FogView;

out vec2 screen;

// One triangle over the whole target at the given depth.
void main() {
    vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
    screen = corner * 2.0 - 1.0;
    gl_Position = vec4(screen, FogView.z * 2.0 - 1.0, 1.0);
}
