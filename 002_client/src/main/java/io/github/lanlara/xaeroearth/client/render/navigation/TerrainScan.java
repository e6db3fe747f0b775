/*
 * Animates one expanding scan pulse. start records the origin, facing and current profile. tick
 * advances a whole-tick age and ends the pulse once burst plus travel plus fade ticks have passed.
 * frame interpolates between ticks to give the radius and intensity for rendering. A pulse belongs
 * to the level it started in: tick stops it on another level, and frame returns null there. The
 * profile is volatile and replaced as a whole, and a running pulse keeps the profile it began
 * with.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TerrainScan {
    public record Profile(
            int burstTicks, int travelTicks, int fadeTicks, float burstRadius, float travelRadius,
            float endRadius, float lineSpacing, float sectorDegrees) {
        public Profile {
            // The check is written negated so a NaN float fails its comparison and is rejected
            // too. burstRadius < travelRadius <= endRadius, with endRadius finite, bounds all the
            // radii.
            if (!(burstTicks >= 1
                    && travelTicks >= 1
                    && fadeTicks >= 1
                    && Float.isFinite(endRadius)
                    && burstRadius > 0
                    && burstRadius < travelRadius
                    && travelRadius <= endRadius
                    && lineSpacing > 0
                    && lineSpacing <= endRadius
                    && sectorDegrees > 0
                    && sectorDegrees <= 360)) {
                throw new IllegalArgumentException("Invalid terrain scan profile");
            }
        }
    }

    public record Frame(
            Vec3 origin,
            float forwardX,
            float forwardZ,
            float sectorCos,
            float radius,
            float intensity,
            float spacing) {
    }

    private record Pulse(
            ClientLevel level, Vec3 origin, float forwardX, float forwardZ, Profile profile) {
    }

    /**
     * The default lasts 4 + 24 + 10 = 38 ticks and ends at a radius of 36.
     */
    private static volatile Profile profile = new Profile(4, 24, 10, 5, 28, 36, 1.45F, 360);
    private static Pulse pulse;
    private static int age;
    private static long tickTime;

    public static void setProfile(
            int burstTicks, int travelTicks, int fadeTicks,
            float burstRadius, float travelRadius, float endRadius,
            float lineSpacing, float sectorDegrees) {
        profile = new Profile(burstTicks, travelTicks, fadeTicks, burstRadius, travelRadius,
                endRadius, lineSpacing, sectorDegrees);
    }

    public static void start(ClientLevel level, Vec3 origin, float yaw) {
        double angle = Math.toRadians(yaw);
        // The forward vector on XZ is (-sin yaw, cos yaw): yaw 0 gives (0, 1) and yaw 90 gives
        // (-1, 0).
        pulse = new Pulse(level, origin, (float) -Math.sin(angle), (float) Math.cos(angle), profile);
        age = 0;
        tickTime = System.nanoTime();
    }

    public static void tick(ClientLevel level) {
        if (pulse == null) return;
        if (pulse.level != level) {
            stop();
            return;
        }
        age++;
        tickTime = System.nanoTime();
        Profile p = pulse.profile;
        // The long cast keeps the tick sum from overflowing int. With the default profile, the
        // pulse stops when age reaches 38.
        if (age >= (long) p.burstTicks + p.travelTicks + p.fadeTicks) stop();
    }

    public static Frame frame(ClientLevel level, Vec3 camera) {
        if (pulse == null || pulse.level != level) return null;
        Profile p = pulse.profile;
        // 50,000,000 ns is one 50 ms tick. The clamp stops the fraction passing a whole tick when
        // ticks lag.
        float elapsed = age + Mth.clamp((System.nanoTime() - tickTime) / 50_000_000F, 0, 1);
        float burst = Mth.clamp(elapsed / p.burstTicks, 0, 1);
        float travel = Mth.clamp((elapsed - p.burstTicks) / p.travelTicks, 0, 1);
        float fade = Mth.clamp((elapsed - p.burstTicks - p.travelTicks) / p.fadeTicks, 0, 1);
        // The three phases add up. With the default profile, elapsed 2 gives burst 0.5, easeOut
        // 0.75 and radius 3.75. Elapsed 16 gives travel 0.5 and radius 5 + 23 × 0.5 = 16.5.
        float radius = p.burstRadius * easeOut(burst)
                + (p.travelRadius - p.burstRadius) * travel
                + (p.endRadius - p.travelRadius) * easeOut(fade);
        return new Frame(pulse.origin.subtract(camera), pulse.forwardX, pulse.forwardZ,
                p.sectorDegrees == 360 ? -2 : (float) Math.cos(Math.toRadians(p.sectorDegrees * .5D)),
                radius, Math.min(1, burst * 2) * (1 - fade * fade * (3 - 2 * fade)), p.lineSpacing);
    }

    private static float easeOut(float progress) {
        // Fast start, slow finish: 0 gives 0, 0.5 gives 0.75 and 1 gives 1.
        return progress * (2 - progress);
    }

    public static void stop() {
        // Only clears the pulse; age and tickTime are reset by the next start.
        pulse = null;
    }

    private TerrainScan() {
    }
}
