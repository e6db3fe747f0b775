// How much of the scan lights a point (offset from the scan's centre): a ring at the radius and
// fainter lines every spacing blocks behind it, within the forward sector, scaled by intensity.
float scanGlow(vec3 offset, vec3 direction, vec3 scan) {
    float distance = length(offset.xz);
    if (distance > scan.x || distance < 0.001) return 0.0;
    if (dot(offset.xz / distance, direction.xy) < direction.z) return 0.0;
    float ring = 1.0 - smoothstep(0.0, 1.5, scan.x - distance);
    float lines = scan.z > 0.0 ? 0.35 * step(0.9, fract(distance / scan.z)) : 0.0;
    return clamp((ring + lines) * scan.y, 0.0, 1.0);
}
