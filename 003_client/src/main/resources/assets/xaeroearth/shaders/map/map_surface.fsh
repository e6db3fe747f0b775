#version 330 core

flat in vec3 cellColor;

out vec4 fragColor;

void main() {
    fragColor = vec4(cellColor, 1.0);
}
