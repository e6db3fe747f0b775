#version 330 core

layout(location = 0) in vec3 Position;
layout(location = 1) in vec4 Color;
layout(location = 3) in ivec2 Light;

uniform mat4 ModelView;
uniform mat4 Projection;
// x: sky light factor, y: chunk mask.
uniform vec4 Draw;

out vec4 vertexColor;
out vec2 tilePosition;

void main() {
    gl_Position = Projection * ModelView * vec4(Position, 1.0);
    float light = max(float(Light.x), float(Light.y & 15) * Draw.x) / 15.0;
    vertexColor = vec4(Color.rgb * mix(0.2, 1.0, light), Color.a);
    tilePosition = Position.xz;
}
