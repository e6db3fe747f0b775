#version 330 core

// x: seconds within the animation's cycle.
uniform vec4 RouteAnimation;

in vec2 route;

out vec4 fragColor;

// A bright band, soft at its sides, with dashes running along the route.
void main() {
    float side = 1.0 - smoothstep(0.6, 1.0, abs(route.y));
    float dash = step(0.5, fract(route.x * 0.25 - RouteAnimation.x * 0.5));
    fragColor = vec4(mix(vec3(0.2, 0.75, 1.0), vec3(1.0), dash * 0.6), side * 0.85);
}
