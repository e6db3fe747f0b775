#version 330 core

uniform vec4 FogView;

in vec2 screen;

out vec4 fragColor;

// Haze where no terrain was drawn, darkening towards the corners; near black under caves.
void main() {
    vec3 haze = FogView.y > 0.5 ? vec3(0.04, 0.04, 0.05) : vec3(0.66, 0.74, 0.82);
    vec2 reach = screen * vec2(FogView.x, 1.0);
    float edge = dot(reach, reach) / (FogView.x * FogView.x + 1.0);
    fragColor = vec4(haze * (1.0 - 0.25 * edge), 1.0);
}
