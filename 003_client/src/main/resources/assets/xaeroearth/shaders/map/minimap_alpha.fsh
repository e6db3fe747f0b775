#version 330 core

out vec4 fragColor;

// Full alpha wherever terrain was drawn.
void main() {
    fragColor = vec4(0.0, 0.0, 0.0, 1.0);
}
