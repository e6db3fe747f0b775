#version 330 core

uniform vec4 Draw;

in vec4 vertexColor;
in vec2 tilePosition;

out vec4 fragColor;

void main() {
    ivec2 part = ivec2(greaterThanEqual(tilePosition, vec2(16.0)));
    if (((int(Draw.y) >> (part.x + 2 * part.y)) & 1) == 0) discard;
    fragColor = vertexColor;
}
