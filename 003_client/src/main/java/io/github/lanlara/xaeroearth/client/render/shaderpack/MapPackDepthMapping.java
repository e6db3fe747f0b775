/*
 * Describes how a packed, render-scaled depth target maps onto the full-size one, and adds the
 * shader hooks needed to offset it. install edits the vertex stage of a shader pack, appending
 * offset uniforms to its render-scale and jitter statements and declaring them. Reader then
 * queries, per linked program, which of those uniforms survived and reads fsrRenderScale and
 * taaJitter back to build a mapping. FULL_SIZE is the fallback whenever the program has no usable
 * hooks.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryStack;

/**
 * Scale and offset of a packed depth target relative to the full-size mapping.
 */
public record MapPackDepthMapping(
        float xScale, float yScale, float xOffset, float yOffset) {
    /**
     * Identity mapping: scale 1 and no offset.
     */
    public static final MapPackDepthMapping FULL_SIZE = new MapPackDepthMapping(1.0F, 1.0F, 0.0F, 0.0F);

    private static final String MARKER = "EarthPackedDepthOrigin";
    private static final String SCALED_JITTER = "EarthPackedDepthScaledJitter";
    private static final String FULL_JITTER = "EarthPackedDepthFullJitter";
    private static final Pattern SCALE = Pattern.compile(
            "\\bposition\\.xy\\s*=\\s*position\\.xy\\s*\\*\\s*fsrRenderScale"
                    + "\\s*\\+\\s*fsrRenderScale\\s*-\\s*1\\.0\\s*;");
    private static final Pattern JITTER = Pattern.compile(
            "\\bposition\\.xy\\s*\\+=\\s*jitter\\s*\\*\\s*fsrRenderScale\\s*;");
    private static final Pattern FULL_JITTER_ASSIGNMENT = Pattern.compile(
            "\\bgl_Position\\s*\\.\\s*xy\\s*=\\s*taaJitter\\s*\\*\\s*gl_Position\\s*\\.\\s*w"
                    + "\\s*\\+\\s*gl_Position\\s*\\.\\s*xy\\s*;");

    /**
     * @param sources the imported stage sources
     * @return sources with packed-depth offset hooks added
     */
    public static Map<?, String> install(Map<?, String> sources) {
        // Changes nothing unless a map pack target is active. Only the first VERTEX entry is
        // examined, and the method returns at that point.
        if (MapPackTarget.current() == null || sources == null) return sources;
        for (var entry : sources.entrySet()) {
            if (!(entry.getKey() instanceof Enum<?> stage) || !stage.name().equals("VERTEX")) continue;
            String source = entry.getValue();
            // Sources that never mention taaJitter are returned as they are.
            if (source == null || !source.contains("taaJitter")) return sources;
            String code = MapPackFragmentMask.withoutComments(source);
            Matcher scale = SCALE.matcher(code);
            if (scale.find()) {
                Matcher jitter = JITTER.matcher(code);
                // The jitter statement is edited first because it lies after the scale statement,
                // so the scale match offsets are still valid when that statement is edited next.
                if (jitter.find() && jitter.start() > scale.end()) {
                    int end = jitter.end() - 1;
                    source = source.substring(0, end) + " + " + SCALED_JITTER
                            + source.substring(end);
                }
                // end is the semicolon's index, so the marker is added as a final term of the
                // expression.
                int end = scale.end() - 1;
                source = source.substring(0, end) + " + " + MARKER
                        + source.substring(end);
            }
            // The source is stripped again here because the earlier inserts have moved every
            // offset.
            Matcher full = FULL_JITTER_ASSIGNMENT.matcher(
                    MapPackFragmentMask.withoutComments(source));
            if (full.find()) {
                int end = full.end() - 1;
                source = source.substring(0, end) + " + " + FULL_JITTER
                        + " * gl_Position.w" + source.substring(end);
            }
            // Uniforms are declared only when at least one hook was added.
            if (source.equals(entry.getValue())) return sources;
            int insertion = MapPackFragmentMask.directiveInsertion(source);
            HashMap<Object, String> changed = new HashMap<>(sources);
            changed.put(entry.getKey(),
                    source.substring(0, insertion) + "\nuniform vec2 " + MARKER
                            + ";\nuniform vec2 " + SCALED_JITTER + ";\nuniform vec2 " + FULL_JITTER
                            + ";\n" + source.substring(insertion));
            return changed;
        }
        return sources;
    }

    /**
     * Caches uniform locations by program name. clear must be called when programs are rebuilt,
     * since a reused name would otherwise get stale locations.
     */
    public static final class Reader {
        private final Map<Integer, Locations> programs = new HashMap<>();

        private record Locations(int scale, int jitter, boolean scaledJitter) {}

        /**
         * A uniform that the linker removes reports location -1. So scale is read only when the
         * origin marker is live; jitter is read when either hook is live; the jitter is scaled
         * only when both the origin and the scaled-jitter hooks are live.
         */
        private static Locations locations(int program) {
            boolean supported = GL20.glGetUniformLocation(program, MARKER) >= 0;
            boolean jitter = supported
                    || GL20.glGetUniformLocation(program, FULL_JITTER) >= 0;
            return new Locations(supported
                            ? GL20.glGetUniformLocation(program, "fsrRenderScale") : -1,
                    jitter ? GL20.glGetUniformLocation(program, "taaJitter") : -1,
                    supported && GL20.glGetUniformLocation(program, SCALED_JITTER) >= 0);
        }

        /**
         * Reads the current uniform values from the program object, so the result reflects
         * whatever the pack last uploaded.
         */
        MapPackDepthMapping read(int program, int width, int height) {
            if (program == 0) return FULL_SIZE;
            var locations = programs.computeIfAbsent(program, Reader::locations);
            if (locations.scale() < 0 && locations.jitter() < 0) return FULL_SIZE;
            try (var stack = MemoryStack.stackPush()) {
                FloatBuffer vector = stack.callocFloat(2);
                float x = 1.0F;
                float y = 1.0F;
                if (locations.scale() >= 0) {
                    GL20.glGetUniformfv(program, locations.scale(), vector);
                    x = vector.get(0);
                    y = vector.get(1);
                    // Written as !(x > 0) so that NaN is also rejected, along with zero, negative
                    // and infinite scales.
                    if (!(x > 0.0F) || !(y > 0.0F) || !Float.isFinite(x) || !Float.isFinite(y))
                        return FULL_SIZE;
                }
                float jitterX = 0.0F;
                float jitterY = 0.0F;
                if (locations.jitter() >= 0) {
                    GL20.glGetUniformfv(program, locations.jitter(), vector);
                    // Clip space spans 2 units across the target, so jitter times width times 0.5
                    // gives pixels. For example, 0.002 at width 1000 is 1 pixel, or 0.5 if the
                    // scale is 0.5 and the jitter is scaled.
                    jitterX = vector.get(0) * width * 0.5F
                            * (locations.scaledJitter() ? x : 1.0F);
                    jitterY = vector.get(1) * height * 0.5F
                            * (locations.scaledJitter() ? y : 1.0F);
                }
                return new MapPackDepthMapping(x, y, jitterX, jitterY);
            }
        }

        public void clear() {
            programs.clear();
        }
    }
}
