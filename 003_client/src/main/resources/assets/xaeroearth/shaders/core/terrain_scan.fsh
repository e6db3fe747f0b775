#version 330 core

#moj_import <xaeroearth:terrain_scan.glsl>

uniform sampler2D SceneColor;
uniform sampler2D SceneDepth;
uniform mat4 WorldFromClip;
// The scan's centre from the camera.
uniform vec4 Origin;
// x, y: the forward direction's world x and z; z: the cosine of the sector's half angle.
uniform vec4 Direction;
// The ring's radius, the intensity and the spacing of its lines.
uniform vec4 Scan;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 scene = texture(SceneColor, texCoord);
    float depth = texture(SceneDepth, texCoord).r;
    vec4 world = WorldFromClip * vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    float glow = depth < 1.0 ? scanGlow(world.xyz / world.w - Origin.xyz, Direction.xyz, Scan.xyz) : 0.0;
    fragColor = vec4(mix(scene.rgb, vec3(0.35, 0.9, 1.0), glow), scene.a);
}
