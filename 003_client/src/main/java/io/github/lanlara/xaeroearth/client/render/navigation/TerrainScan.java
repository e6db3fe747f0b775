/*
 * Tracks at most one terrain scan pulse and turns it into per-frame animation values. `start`
 * records the level, origin, a horizontal forward vector from the yaw, and the current profile.
 * `tick` advances the age once per client tick and drops the pulse after burst, travel and fade
 * have all elapsed, or when the level changes. `frame` adds the time since the last tick to get a
 * fractional age, then derives the radius and intensity. The profile is copied into the pulse, so
 * `setProfile` affects only later pulses.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class TerrainScan {
    private static volatile Profile profile = new Profile(4, 24, 10,
            5, 28, 36, 1.45F, 360);
    private static Pulse pulse;
    private static int age;
    private static long tickTime;

    public static void setProfile(
            int burstTicks,
            int travelTicks,
            int fadeTicks,
            float burstRadius,
            float travelRadius,
            float endRadius,
            float lineSpacing,
            float sectorDegrees
    ) {
        profile = new Profile(burstTicks, travelTicks, fadeTicks, burstRadius, travelRadius,
                endRadius, lineSpacing, sectorDegrees);
    }

    public static void start(ClientLevel level, Vec3 origin, float yaw) {
        double radians = Math.toRadians(yaw);
        // Forward vector from the yaw: yaw 0 gives (0, 1) and yaw 90 gives (-1, 0).
        pulse = new Pulse(level, origin, (float) -Math.sin(radians), (float) Math.cos(radians), profile);
        age = 0;
        tickTime = System.nanoTime();
    }

    public static void tick(ClientLevel level) {
        if (pulse == null) {
            return;
        }
        // A level change ends the pulse, so a scan never carries over into another world.
        if (pulse.level != level) {
            stop();
            return;
        }
        age++;
        tickTime = System.nanoTime();
        var profile = pulse.profile;
        // The long addition keeps the sum from overflowing; the default total is 4+24+10 = 38
        // ticks.
        if (age >= profile.burstTicks + (long) profile.travelTicks + profile.fadeTicks) {
            stop();
        }
    }

    public static Frame frame(ClientLevel level, Vec3 cameraPosition) {
        if (pulse == null || pulse.level != level) {
            return null;
        }
        var profile = pulse.profile;
        // Fraction of the current tick, at 50,000,000 ns per tick and clamped to 0..1; age 5 with
        // 25 ms since the last tick gives 5.5.
        float completedAge = age + Mth.m_14036_((System.nanoTime() - tickTime) / 50_000_000F, 0, 1);
        float burst = Mth.m_14036_(completedAge / profile.burstTicks, 0, 1);
        float travel = Mth.m_14036_((completedAge - profile.burstTicks) / profile.travelTicks, 0, 1);
        float fade = Mth.m_14036_((completedAge - profile.burstTicks - profile.travelTicks) / profile.fadeTicks, 0, 1);
        // Radius eases from 0 to burstRadius, grows linearly to travelRadius, then eases to
        // endRadius; with the defaults, age 16 gives travel 0.5 and a radius of 5+23*0.5 = 16.5.
        float radius = profile.burstRadius * easeOut(burst)
                + (profile.travelRadius - profile.burstRadius) * travel
                + (profile.endRadius - profile.travelRadius) * easeOut(fade);
        // Intensity reaches 1 halfway through the burst and fades out with a smoothstep; fade 0.5
        // gives 1-0.25*2 = 0.5.
        float intensity = Math.min(1, burst * 2) * (1 - fade * fade * (3 - 2 * fade));
        return new Frame(
                pulse.origin.m_82546_(cameraPosition),
                pulse.forwardX,
                pulse.forwardZ,
                // -2 marks a full circle with no sector limit
                profile.sectorDegrees == 360 ? -2 : (float) Math.cos(Math.toRadians(profile.sectorDegrees * .5)),
                radius,
                intensity,
                profile.lineSpacing
        );
    }

    private static float easeOut(float value) {
        // Quadratic ease-out: 0.5 maps to 0.75, and 0 and 1 map to themselves.
        return value * (2 - value);
    }

    public static void stop() {
        pulse = null;
    }

    private TerrainScan() {
    }

    private record Pulse(ClientLevel level, Vec3 origin, float forwardX, float forwardZ, Profile profile) {
    }

    public record Profile(int burstTicks, int travelTicks, int fadeTicks,
                          float burstRadius, float travelRadius, float endRadius, float lineSpacing, float sectorDegrees) {
        public Profile {
            // Every phase lasts at least one tick, and the radii strictly or weakly increase, so
            // the divisions in frame never divide by zero.
            if (!(burstTicks >= 1 && travelTicks >= 1 && fadeTicks >= 1 && Float.isFinite(endRadius)
                    && burstRadius > 0 && burstRadius < travelRadius && travelRadius <= endRadius
                    && lineSpacing > 0 && lineSpacing <= endRadius
                    && sectorDegrees > 0 && sectorDegrees <= 360)) {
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
            float spacing
    ) {
    }
}
