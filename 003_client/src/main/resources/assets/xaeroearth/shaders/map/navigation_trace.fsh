#version 330 core

// x: seconds within the animation's cycle.
uniform vec4 RouteAnimation;

in vec2 route;
flat in vec2 mark;

out vec4 fragColor;

// MapMarkMesh's styles from -10: line, area edge, area fill, note, waypoint, measurement, waystone.
const vec4 MARKS[7] = vec4[](vec4(1.0, 0.6, 0.1, 0.9), vec4(0.3, 0.8, 1.0, 0.9), vec4(0.3, 0.8, 1.0, 0.3),
        vec4(1.0, 0.9, 0.3, 1.0), vec4(1.0, 0.3, 0.3, 1.0), vec4(1.0, 1.0, 1.0, 0.9), vec4(0.7, 0.4, 1.0, 1.0));

// Marks take their style's colour, a claim (-17 fill, -18 edge) or a drape (-20 - alpha) its tint;
// the route is a bright band, soft at its sides, with dashes running along it.
void main() {
    if (mark.x < -9.5) {
        int style = int(-mark.x + 0.5);
        vec3 tint = vec3(floor(mark.y / 65536.0), mod(floor(mark.y / 256.0), 256.0), mod(mark.y, 256.0)) / 255.0;
        fragColor = style >= 20 ? vec4(tint, float(style - 20) / 255.0) : style >= 17 ? vec4(tint, style == 17 ? 0.25 : 0.8) : MARKS[style - 10];
        return;
    }
    float side = 1.0 - smoothstep(0.6, 1.0, abs(route.y));
    float dash = step(0.5, fract(route.x * 0.25 - RouteAnimation.x * 0.5));
    fragColor = vec4(mix(vec3(0.2, 0.75, 1.0), vec3(1.0), dash * 0.6), side * 0.85);
}
