#version 150
in vec3 Position;
in vec2 UV0;
in vec4 Color;
in vec3 Normal;
uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
out vec2 texcoord;
out vec4 tint;
out vec3 viewPos;
out vec3 viewNormal;

void main() {
    vec4 view = ModelViewMat * vec4(Position, 1.0);
    viewPos = view.xyz;
    viewNormal = mat3(ModelViewMat) * Normal;
    texcoord = UV0;
    tint = Color;
    gl_Position = ProjMat * view;
}
