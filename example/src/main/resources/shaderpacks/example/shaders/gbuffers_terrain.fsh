#version 150
uniform sampler2D Sampler0;
uniform mat4 gbufferProjection;
in vec2 texcoord;
in vec4 tint;
in vec3 viewPos;
in vec3 viewNormal;
out vec4 fragColor;

// Warm light from the eye, darker on faces turned away.
void main() {
    vec3 viewDir = normalize(viewPos);
    float light = 0.55 + 0.45 * max(dot(normalize(viewNormal), -viewDir), 0.0);
    fragColor = texture(Sampler0, texcoord) * tint * vec4(light * vec3(1.0, 0.93, 0.8), 1.0);
}
