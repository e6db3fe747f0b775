/*
 * Rewrites GLSL shader sources so that their projection math stays correct when the projection
 * matrix has off-diagonal terms or no perspective term, meaning it is orthographic. Each rewrite
 * is a regex that matches one exact expression shape and replaces it with a form that reads the
 * full gbufferProjection, gbufferProjectionInverse or gbufferPreviousProjection matrix. Matching
 * runs on a comment-free copy of the text, and the match offsets are then applied to the real
 * source. Any new matrix reference gets a uniform declaration added at the directive insertion
 * point; if that cannot be done, the whole rewrite is dropped. The map overload first passes
 * sources through MapPackDepthMapping and builds a copy only when some entry changes.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites shader pack projection math so positions, directions and distances stay correct
 * for map projections with off-diagonal terms or an orthographic branch.
 */
public final class MapPackProjectionCompat {
    // Regex fragments shared by the matchers below; whitespace is allowed around punctuation.
    private static final String WS = "\\s*";
    /**
     * Capture group 1 of every pattern that uses this fragment, so replacements can reuse the
     * matched variable name.
     */
    private static final String NAME = "([A-Za-z_][A-Za-z_0-9]*)";
    /**
     * Float literal forms: ZERO accepts 0.0 or 0.00f; HALF accepts 0.5, 0.50 or 0.500F; ONE
     * accepts 1.0 or 1.00f.
     */
    private static final String ZERO = "0\\.0+[fF]?";
    private static final String HALF = "0\\.50*[fF]?";
    private static final String ONE = "1\\.0+[fF]?";
    private static final String INV_XY = "vec2" + WS + "\\(" + WS
            + "gbufferProjectionInverse0" + WS + "\\." + WS + "x" + WS + ","
            + WS + "gbufferProjectionInverse0" + WS + "\\." + WS + "y" + WS + "\\)";

    /**
     * Packed inverse unprojection whose z is the literal zero, which assumes the x, y and z axes
     * do not mix.
     */
    private static final Pattern VIEW = Pattern.compile(
            "vec3" + WS + "\\(" + WS
            + INV_XY + WS + "\\*" + WS + NAME + WS + "\\." + WS + "xy" + WS + ","
            + WS + ZERO + WS + "\\)" + WS + "\\+" + WS
            + "gbufferProjectionInverse1\\b");
    /**
     * Same shape as VIEW, but built from the previous frame's packed inverse, for which no full
     * inverse matrix is available.
     */
    private static final Pattern PREVIOUS_VIEW = Pattern.compile(
            "vec3" + WS + "\\(" + WS
            + "vec2" + WS + "\\(" + WS
            + "ssb_gbufferPreviousProjectionInverse0" + WS + "\\." + WS + "x"
            + WS + "," + WS
            + "ssb_gbufferPreviousProjectionInverse0" + WS + "\\." + WS + "y"
            + WS + "\\)" + WS + "\\*" + WS + NAME + WS + "\\." + WS + "xy" + WS
            + "," + WS + ZERO + WS + "\\)" + WS + "\\+" + WS
            + "ssb_gbufferPreviousProjectionInverse1\\b");
    /**
     * Perspective divide written as 0.5 / -viewPos.z, which is valid only while clip w equals -z.
     */
    private static final Pattern CURRENT_SCREEN = Pattern.compile(
            "\\bscreenPos" + WS + "\\*" + WS + "\\(" + WS + HALF + WS + "/" + WS
            + "-" + WS + "viewPos" + WS + "\\." + WS + "z" + WS + "\\)");
    private static final Pattern CURRENT_POSITION = Pattern.compile(
            "\\bvec3" + WS + "screenPos" + WS + "=" + WS + "vec3" + WS + "\\("
            + WS + "gbufferProjection0" + WS + "\\." + WS + "x" + WS + ","
            + WS + "gbufferProjection0" + WS + "\\." + WS + "y" + WS + ","
            + WS + "gbufferProjection0" + WS + "\\." + WS + "z" + WS + "\\)"
            + WS + "\\*" + WS + "viewPos" + WS + "\\+" + WS
            + "gbufferProjection1\\b");
    /**
     * Per-fragment view direction. Under an orthographic projection every ray is parallel, so the
     * position's direction is wrong there.
     */
    private static final Pattern VIEW_DIRECTION = Pattern.compile(
            "\\bvec3" + WS + "viewDir" + WS + "=" + WS + "normalize" + WS + "\\("
            + WS + "viewPos" + WS + "(?:\\." + WS + "xyz" + WS + ")?\\)");
    /**
     * Group 1 is the assignment target, and group 2 is the right-hand side containing
     * mat3(gbufferModelView...). The character class without semicolons or braces, plus the
     * lookahead, keeps the match inside one statement and leaves its semicolon untouched.
     */
    private static final Pattern LIGHT_AND_NORMAL_BASIS = Pattern.compile(
            "\\b((?:viewNormal|viewVertexNormal|shadowVector)" + WS + "="
            + WS + ")([^;{}]*\\bmat3" + WS + "\\(" + WS
            + "gbufferModelView(?:Inverse)?" + WS + "\\)[^;{}]*)(?=;)");
    /**
     * Group 1 keeps the worldPos declaration and an optional viewDir declaration that sit between
     * it and worldDir. The replacement writes them back unchanged.
     */
    private static final Pattern WORLD_DIRECTION = Pattern.compile(
            "(\\bvec3" + WS + "worldPos" + WS + "=" + WS
            + "mat3" + WS + "\\(" + WS + "gbufferModelViewInverse" + WS + "\\)"
            + WS + "\\*" + WS + "(?:viewPos\\b|ViewPos_From_ScreenPos\\b)[^;{}]*;"
            + WS + "(?:vec3" + WS + "viewDir" + WS + "=[^;{}]*;" + WS + ")?)"
            + "vec3" + WS + "worldDir" + WS + "=" + WS + "normalize" + WS + "\\("
            + WS + "worldPos" + WS + "(?:\\." + WS + "xyz" + WS + ")?\\)");
    private static final Pattern DIRECT_WORLD_DIRECTION = Pattern.compile(
            "\\bvec3" + WS + "worldDir" + WS + "=" + WS + "normalize" + WS + "\\("
            + WS + "mat3" + WS + "\\(" + WS + "gbufferModelViewInverse" + WS
            + "\\)" + WS + "\\*" + WS + "viewPos" + WS + "\\)");
    private static final Pattern PARALLAX_VIEW_DIRECTION = Pattern.compile(
            "\\bviewPosRaw" + WS + "\\+=" + WS + "parallaxDist" + WS + "\\*" + WS
            + "normalize" + WS + "\\(" + WS + "viewPosRaw" + WS + "\\)");
    /**
     * Group 1 keeps the step-size expression, so only the normalized direction is swapped out.
     */
    private static final Pattern SAMPLE_PARALLAX_DIRECTION = Pattern.compile(
            "(\\bsampleViewPos" + WS + "\\+=" + WS + "saturate" + WS + "\\(" + WS
            + "parallaxDist" + WS + "-" + WS + "sampleViewPos" + WS + "\\."
            + WS + "z" + WS + "\\*" + WS + "1\\.1451e-4" + WS + "\\)" + WS + "\\*" + WS
            + ")normalize" + WS + "\\(" + WS + "sampleViewPos" + WS + "\\)");
    private static final Pattern SAMPLE_REFLECTION_FACING = Pattern.compile(
            "\\bdot" + WS + "\\(" + WS + "sampleVertexNormal" + WS + "," + WS
            + "-" + WS + "normalize" + WS + "\\(" + WS + "sampleWorldPos"
            + WS + "\\)" + WS + "\\)");

    /**
     * Water view vector built from world position minus camera position; its WaveParallax call is
     * rewritten together with it.
     */
    private static final Pattern WATER_VIEW_DIRECTION = Pattern.compile(
            "\\bvec3" + WS + "viewVector" + WS + "=" + WS + "v_worldPos" + WS
            + "-" + WS + "gbufferModelViewInverse" + WS + "\\[" + WS + "3" + WS
            + "]" + WS + "\\." + WS + "xyz");
    private static final Pattern WAVE_PARALLAX_CALL = Pattern.compile(
            "\\bmcPos" + WS + "=" + WS + "WaveParallax" + WS + "\\(" + WS + "mcPos"
            + WS + "," + WS + "viewVector" + WS + "," + WS + "tbn" + WS + "\\["
            + WS + "2" + WS + "\\]" + WS + "\\." + WS + "y" + WS + "," + WS
            + "noise" + WS + "," + WS + "parallaxWaterDist" + WS + "\\);");

    /**
     * Group 1 is the target name, group 2 is any factor text before length(, and group 3 is the
     * position variable. The lazy group 2 stops at the first length( in the statement.
     */
    private static final Pattern VIEW_DISTANCE = Pattern.compile(
            "\\b(opaqueDist|waterDist)" + WS + "=([^;]*?)\\blength" + WS + "\\("
            + WS + "(viewPos(?:Opaque)?)" + WS + "\\)");
    /**
     * Water opaque distance read back from depthtex1. It only gates the packed-thickness rewrite
     * and is never replaced itself.
     */
    private static final Pattern WATER_OPAQUE_DISTANCE = Pattern.compile(
            "\\bfloat" + WS + "opaqueDist" + WS + "=" + WS + "length" + WS
            + "\\(" + WS + "ViewPos_From_ScreenPos" + WS + "\\(" + WS + "gl_FragCoord"
            + WS + "\\." + WS + "xy" + WS + "\\*" + WS
            + "(?:UNIFORM_PIXEL_SIZE|pixelSize|fsrPixelSize)" + WS + "," + WS
            + "texelFetch" + WS + "\\(" + WS + "depthtex1" + WS + "," + WS
            + "ivec2" + WS + "\\(" + WS + "gl_FragCoord" + WS + "\\." + WS
            + "xy" + WS + "\\)" + WS + "," + WS + "0" + WS + "\\)" + WS + "\\."
            + WS + "x" + WS + "\\)" + WS + "\\)" + WS + ";");
    private static final Pattern PACKED_WATER_THICKNESS = Pattern.compile(
            "\\bdist" + WS + "=" + WS + "opaqueDist" + WS + "-" + WS + "dist"
            + WS + ";");
    private static final Pattern WATER_THICKNESS = Pattern.compile(
            "\\bwaterDeep" + WS + "=" + WS + "opaqueDist" + WS + "-" + WS
            + "waterDist" + WS + ";");
    /**
     * Group 1 is the step expression, which must mention waterDeep and must stay inside a single
     * statement.
     */
    private static final Pattern WATER_REFRACTION_STEP = Pattern.compile(
            "\\brefractPos" + WS + "\\+=" + WS + "([^;{}]*\\bwaterDeep\\b[^;{}]*)"
            + ";");
    private static final Pattern REFRACTION_NORMAL = Pattern.compile(
            "\\bvertexNormal" + WS + "=" + WS + "vertexNormal" + WS + "\\*" + WS
            + "mat3" + WS + "\\(" + WS + "gbufferModelViewInverse" + WS + "\\)"
            + ";");
    /**
     * Refracted water-data fetch, accepting any of the three screen-size uniform names.
     */
    private static final Pattern REFRACTED_WATER_DATA = Pattern.compile(
            "\\bwaterData" + WS + "=" + WS + "texelFetch" + WS + "\\(" + WS
            + "FBTEX_GWATER" + WS + "," + WS + "ivec2" + WS + "\\(" + WS + "refractCoord"
            + WS + "\\*" + WS + "(?:UNIFORM_SCREEN_SIZE|screenSize|fsrScreenSize)" + WS + "\\)"
            + WS + "," + WS + "0" + WS + "\\);");
    // A projection without a perspective term is orthographic.
    private static final String ORTHOGRAPHIC = "abs(gbufferProjection[2][3]) < 1e-6";
    /**
     * In an orthographic projection this is the world length of one view-space unit along the view
     * axis; otherwise it is 1.0. For example, a model-view inverse that scales by 4 yields 4.0.
     */
    private static final String WORLD_UNITS_PER_VIEW_UNIT =
            "(" + ORTHOGRAPHIC + " ? length(mat3(gbufferModelViewInverse) "
            + "* vec3(0.0, 0.0, -1.0)) : 1.0)";
    /**
     * Converts a window-depth difference into world distance for an orthographic projection.
     * Window depth spans twice the NDC range, and view z grows with negative [2][2]. For example,
     * inverse [2][2] = -50 with unit scale gives 100 blocks per full depth range.
     */
    private static final String BLOCKS_PER_WINDOW_DEPTH =
            "(-2.0 * gbufferProjectionInverse[2][2] * "
            + WORLD_UNITS_PER_VIEW_UNIT + ")";
    /**
     * The backreference \1 requires the same variable in the xy product and in the -z divisor.
     * This stops expressions that mix two positions from matching.
     */
    private static final Pattern CURRENT_SCREEN_XY = Pattern.compile(
            "\\(" + WS + "vec2" + WS + "\\(" + WS + "gbufferProjection0" + WS
            + "\\." + WS + "x" + WS + "," + WS + "gbufferProjection0" + WS
            + "\\." + WS + "y" + WS + "\\)" + WS + "\\*" + WS + NAME + WS + "\\."
            + WS + "xy" + WS + "\\+" + WS + "gbufferProjection1" + WS + "\\."
            + WS + "xy" + WS + "\\)" + WS + "/" + WS + "-" + WS + "\\1" + WS
            + "\\." + WS + "z\\b");
    /**
     * Only used as a gate: the screen-ray rewrites run only when a shader builds its ray start
     * this way.
     */
    private static final Pattern SCREEN_RAY_START = Pattern.compile(
            "\\bstart" + WS + "=" + WS + "vec3" + WS + "\\(" + WS + "vec2" + WS
            + "\\(" + WS + "gbufferProjection0" + WS + "\\." + WS + "x" + WS
            + "," + WS + "gbufferProjection0" + WS + "\\." + WS + "y" + WS
            + "\\)" + WS + "\\*" + WS + "start" + WS + "\\." + WS + "xy" + WS
            + "," + WS + "-" + WS + "start" + WS + "\\." + WS + "z" + WS + "\\)");
    /**
     * Matches the start and end projections. Each stores -z in the third component, and
     * SCREEN_RAY_COORD and SCREEN_RAY_WIDTH later divide by it.
     */
    private static final Pattern SCREEN_RAY_PROJECT = Pattern.compile(
            "\\b(start|end)" + WS + "=" + WS + "vec3" + WS + "\\(" + WS + "vec2"
            + WS + "\\(" + WS + "gbufferProjection0" + WS + "\\." + WS + "x"
            + WS + "," + WS + "gbufferProjection0" + WS + "\\." + WS + "y"
            + WS + "\\)" + WS + "\\*" + WS + "\\1" + WS + "\\." + WS + "xy"
            + WS + "," + WS + "-" + WS + "\\1" + WS + "\\." + WS + "z" + WS
            + "\\)");
    private static final Pattern SCREEN_RAY_COORD = Pattern.compile(
            "\\bsamplePos" + WS + "\\." + WS + "xy" + WS + "=" + WS
            + "samplePos" + WS + "\\." + WS + "xy" + WS + "/" + WS + "samplePos"
            + WS + "\\." + WS + "z" + WS + "\\+" + WS + "offsetCoord\\b");
    private static final Pattern SCREEN_RAY_WIDTH = Pattern.compile(
            "\\bscreenRayDir" + WS + "\\." + WS + "xy" + WS + "/" + WS + "start"
            + WS + "\\." + WS + "z" + WS + "\\*" + WS + "screenSize\\b");
    /**
     * Full previous-frame projection followed by the -z divide. As in CURRENT_SCREEN_XY, \1 ties
     * the position name to the divisor.
     */
    private static final Pattern PREVIOUS_SCREEN = Pattern.compile(
            "\\(" + WS + "vec3" + WS + "\\(" + WS + "gbufferPreviousProjection0"
            + WS + "\\." + WS + "x" + WS + "," + WS + "gbufferPreviousProjection0"
            + WS + "\\." + WS + "y" + WS + "," + WS + "gbufferPreviousProjection0"
            + WS + "\\." + WS + "z" + WS + "\\)" + WS + "\\*" + WS + NAME + WS
            + "\\+" + WS + "gbufferPreviousProjection1" + WS + "\\)" + WS + "/"
            + WS + "-" + WS + "\\1" + WS + "\\." + WS + "z\\b");
    private static final Pattern PREVIOUS_SCREEN_XY = Pattern.compile(
            "\\(" + WS + "vec2" + WS + "\\(" + WS + "gbufferPreviousProjection0"
            + WS + "\\." + WS + "x" + WS + "," + WS + "gbufferPreviousProjection0"
            + WS + "\\." + WS + "y" + WS + "\\)" + WS + "\\*" + WS + NAME + WS
            + "\\." + WS + "xy" + WS + "\\+" + WS + "gbufferPreviousProjection1"
            + WS + "\\." + WS + "xy" + WS + "\\)" + WS + "/" + WS + "-" + WS
            + "\\1" + WS + "\\." + WS + "z\\b");
    /**
     * Linear-depth return with the constant numerator 1, which holds only for a perspective
     * inverse.
     */
    private static final Pattern LINEAR_DEPTH = Pattern.compile(
            "\\breturn" + WS + ONE + WS + "/" + WS + "\\(" + WS + "depth" + WS
            + "\\*" + WS + "gbufferProjectionInverse0" + WS + "\\." + WS + "z"
            + WS + "\\+" + WS + "gbufferProjectionInverse0" + WS + "\\." + WS
            + "w" + WS + "\\)");
    /**
     * Inverse of LINEAR_DEPTH: converts linear depth back to window depth under the same
     * constant-numerator assumption.
     */
    private static final Pattern SCREEN_DEPTH = Pattern.compile(
            "\\bdepth" + WS + "=" + WS + "\\(" + WS + ONE + WS + "/" + WS
            + "depth" + WS + "-" + WS + "gbufferProjectionInverse0" + WS + "\\."
            + WS + "w" + WS + "\\)" + WS + "/" + WS + "gbufferProjectionInverse0"
            + WS + "\\." + WS + "z");

    /**
     * Two consecutive statements that undo the previous projection using only the packed diagonal
     * and translation; they are matched together so they can be replaced as one block.
     */
    private static final Pattern PREVIOUS_SAMPLE = Pattern.compile(
            "\\bsampleViewPos" + WS + "\\." + WS + "z" + WS + "=" + WS
            + "gbufferPreviousProjection1" + WS + "\\." + WS + "z" + WS + "/"
            + WS + "\\(" + WS + "sampleViewPos" + WS + "\\." + WS + "z" + WS
            + "\\+" + WS + "gbufferPreviousProjection0" + WS + "\\." + WS + "z"
            + WS + "\\)" + WS + ";" + WS + "sampleViewPos" + WS + "=" + WS
            + "vec3" + WS + "\\(" + WS + "sampleViewPos" + WS + "\\." + WS + "xy"
            + WS + "/" + WS + "vec2" + WS + "\\(" + WS + "gbufferPreviousProjection0"
            + WS + "\\." + WS + "x" + WS + "," + WS + "gbufferPreviousProjection0"
            + WS + "\\." + WS + "y" + WS + "\\)" + WS + "\\*" + WS
            + "sampleViewPos" + WS + "\\." + WS + "z" + WS + "," + WS + "-" + WS
            + "sampleViewPos" + WS + "\\." + WS + "z" + WS + "\\)");
    /**
     * Group 1 holds the constructor arguments. DOTALL lets the match cross newlines, while the
     * character class still keeps it within one statement.
     */
    private static final Pattern PREVIOUS_MATRIX = Pattern.compile(
            "\\bmat4" + WS + "gbufferPreviousProjection" + WS + "=" + WS
            + "mat4" + WS + "\\(([^;{}]*)\\)" + WS + ";", Pattern.DOTALL);
    /**
     * Anchor for the warped-shadow edge fade; it is only used when the shadow-warp function,
     * shadowCoord and caustics all occur in the source.
     */
    private static final Pattern WARPED_SHADOW_RESULT = Pattern.compile(
            "\\bresult" + WS + "=" + WS + "mix" + WS + "\\(" + WS + "result"
            + WS + "," + WS + "caustics\\.rgb" + WS + ","
            + WS + "caustics\\.a" + WS + "\\*" + WS
            + "rSteps" + WS + "\\)" + WS + ";");

    /**
     * Returns the input map itself when there is no target, or when no entry changes after the
     * depth mapping. The identity test below works because install(String) returns the same
     * instance when it leaves a source alone.
     */
    public static Map<?, String> install(Map<?, String> sources) {
        if (MapPackTarget.current() == null || sources == null) {
            return sources;
        }
        // Depth mapping runs first, so every regex below sees its output rather than the raw pack
        // source.
        Map<?, String> remaining = MapPackDepthMapping.install(sources);
        Map<Object, String> changed = null;
        for (Map.Entry<?, String> entry : remaining.entrySet()) {
            String result = install(entry.getValue());
            if (result == entry.getValue()) {
                continue;
            }
            // The copy is made on the first changed entry. It starts from every entry of
            // remaining, so unchanged keys are carried over before this key is overwritten.
            if (changed == null) {
                changed = new HashMap<>();
                changed.putAll(remaining);
            }
            changed.put(entry.getKey(), result);
        }
        return changed == null ? remaining : changed;
    }

    /**
     * Applies the rewrites in a fixed order. Some patterns, such as PREVIOUS_SAMPLE and
     * PREVIOUS_MATRIX, expect the text as earlier steps left it. Returns the same instance when
     * nothing changes, and the original source when a needed uniform cannot be declared.
     */
    public static String install(String source) {
        if (MapPackTarget.current() == null || source == null) {
            return source;
        }
        // Wraps each matching right-hand side in normalize(), so a scale in the model-view matrix
        // does not change the length of normals or the shadow vector. This runs even for sources
        // that never mention a projection.
        String adjusted = replace(source, LIGHT_AND_NORMAL_BASIS,
                match -> match.group(1) + "normalize("
                + match.group(2) + ")");

        // The test is on the original source: without a projection uniform no later pattern can
        // match, so only the normalization is kept.
        if (!source.contains("gbufferProjection")
                && !source.contains("gbufferPreviousProjection")) {
            return adjusted;
        }
        if (source.contains("SampleRTWWarpSmoothWithPixelSize")
                && source.contains("shadowCoord")
                && source.contains("caustics.rgb")) {
            // In the orthographic case, fades the result toward vec3(1.0) near the shadow-map
            // edges and far plane. For example, shadowCoord (0.05, 0.5) at z 0.5 gives coverage
            // 0.05, and smoothstep(0, 0.12, 0.05) is about 0.38 of the original result.
            adjusted = replace(adjusted, WARPED_SHADOW_RESULT,
                    match -> match.group()
                            + "\nif (abs(gbufferProjection[2][3]) < 1e-6) {\n"
                            + "    vec2 earthShadowBorder = min(shadowCoord, vec2(1.0) - shadowCoord);\n"
                            + "    float earthShadowCoverage = min(min(earthShadowBorder.x, earthShadowBorder.y),\n"
                            + "            1.0 - shadowScreenPos.z);\n"
                            + "    result = mix(vec3(1.0), result, "
                            + "smoothstep(0.0, 0.12, earthShadowCoverage));\n}\n");
        }
        // Adds the cross terms, inverse [1][0] times y into x and [0][1] times x into y. It also
        // replaces the zero z with inverse [2][2] times z, which is non-zero in an orthographic
        // inverse.
        adjusted = replace(adjusted, VIEW,
                match -> "vec3(vec2(gbufferProjectionInverse0.x, gbufferProjectionInverse0.y) * "
                        + match.group(1)
                        + ".xy + vec2(gbufferProjectionInverse[1][0] * " + match.group(1)
                        + ".y, gbufferProjectionInverse[0][1] * " + match.group(1)
                        + ".x), gbufferProjectionInverse[2][2] * " + match.group(1)
                        + ".z) + gbufferProjectionInverse1");
        // Builds the inverse terms from the forward previous matrix. The xy cross terms are
        // divided by the 2x2 determinant, and z is scaled by [3][3] over the z-w determinant. For
        // perspective [3][3] = 0, so z stays 0 as in the original; for orthographic [2][3] = 0 and
        // [3][3] = 1, giving 1 / [2][2].
        adjusted = replace(adjusted, PREVIOUS_VIEW,
                match -> "vec3(vec2(ssb_gbufferPreviousProjectionInverse0.x, "
                        + "ssb_gbufferPreviousProjectionInverse0.y) * " + match.group(1)
                        + ".xy - vec2("
                        + "gbufferPreviousProjection[1][0] * " + match.group(1)
                        + ".y, gbufferPreviousProjection[0][1] * " + match.group(1)
                        + ".x) / (gbufferPreviousProjection0.x * "
                        + "gbufferPreviousProjection0.y - "
                        + "gbufferPreviousProjection[1][0] * "
                        + "gbufferPreviousProjection[0][1]), "
                        + "(gbufferPreviousProjection[3][3] / "
                        + "(gbufferPreviousProjection[2][2] * "
                        + "gbufferPreviousProjection[3][3] - "
                        + "gbufferPreviousProjection[3][2] * "
                        + "gbufferPreviousProjection[2][3])) * "
                        + match.group(1)
                        + ".z) + ssb_gbufferPreviousProjectionInverse1");
        // Every direction rewrite here uses the same test: a [2][3] entry near zero means no
        // perspective divide, so the constant view-axis direction (0, 0, -1) is used in place of
        // the position.
        adjusted = replace(adjusted, VIEW_DIRECTION,
                ignored -> "vec3 viewDir = "
                        + "abs(gbufferProjection[2][3]) < 1e-6 ? "
                        + "vec3(0.0, 0.0, -1.0) : normalize(viewPos.xyz)");
        // Writes back the preserved group 1 text first, so removing it from the match would drop
        // the worldPos declaration from the shader.
        adjusted = replace(adjusted, WORLD_DIRECTION,
                match -> match.group(1)
                        + "vec3 worldDir = "
                        + "abs(gbufferProjection[2][3]) < 1e-6 ? "
                        + "normalize(mat3(gbufferModelViewInverse) * "
                        + "vec3(0.0, 0.0, -1.0)) : normalize(worldPos.xyz)");
        adjusted = replace(adjusted, DIRECT_WORLD_DIRECTION,
                ignored -> "vec3 worldDir = normalize(mat3(gbufferModelViewInverse) * "
                        + "(abs(gbufferProjection[2][3]) < 1e-6 ? "
                        + "vec3(0.0, 0.0, -1.0) : viewPos))");
        adjusted = replace(adjusted, PARALLAX_VIEW_DIRECTION,
                ignored -> "viewPosRaw += parallaxDist * "
                        + "(abs(gbufferProjection[2][3]) < 1e-6 ? "
                        + "vec3(0.0, 0.0, -1.0) : normalize(viewPosRaw))");
        adjusted = replace(adjusted, SAMPLE_PARALLAX_DIRECTION,
                match -> match.group(1)
                        + "(abs(gbufferProjection[2][3]) < 1e-6 ? "
                        + "vec3(0.0, 0.0, -1.0) : normalize(sampleViewPos))");
        // Both names are required, so this facing test is only rewritten in shaders that use the
        // raw screen-to-view helper.
        if (adjusted.contains("ViewPos_From_ScreenPos_Raw")
                && adjusted.contains("sampleWorldPos")) {
            adjusted = replace(adjusted, SAMPLE_REFLECTION_FACING,
                    ignored -> "dot(sampleVertexNormal, -(abs(gbufferProjection[2][3]) < 1e-6 ? "
                            + "normalize(mat3(gbufferModelViewInverse) * "
                            + "vec3(0.0, 0.0, -1.0)) : normalize(sampleWorldPos)))");
        }
        if (adjusted.contains("WaveParallax")) {
            adjusted = replace(adjusted, WATER_VIEW_DIRECTION,
                    ignored -> "vec3 viewVector = abs(gbufferProjection[2][3]) < 1e-6 ? "
                            + "mat3(gbufferModelViewInverse) * vec3(0.0, 0.0, -1.0) : "
                            + "v_worldPos - gbufferModelViewInverse[3].xyz");
            // Converts the parallax depth into world units for the call, then divides back, so
            // parallaxWaterDist keeps its view-unit meaning for the code after it. In perspective
            // the factor is 1.0 and the values do not change.
            adjusted = replace(adjusted, WAVE_PARALLAX_CALL,
                    ignored -> "float earthWaveUnits = "
                            + WORLD_UNITS_PER_VIEW_UNIT + "; "
                            + "float earthWaveDepth = parallaxWaterDist * earthWaveUnits; "
                            + "mcPos = WaveParallax(mcPos, viewVector, tbn[2].y, noise, "
                            + "earthWaveDepth); "
                            + "parallaxWaterDist = earthWaveDepth / earthWaveUnits;");
        }
        // In orthographic mode, distance becomes -z depth along the view axis rather than
        // Euclidean length. Group 2 is reinserted, so a factor such as "0.5 * " before length( is
        // kept.
        adjusted = replace(adjusted, VIEW_DISTANCE,
                match -> match.group(1) + " =" + match.group(2) + "("
                        + ORTHOGRAPHIC + " ? -" + match.group(3) + ".z : length("
                        + match.group(3) + "))");
        // Both gates are searched without comments, so a commented-out statement cannot enable
        // this rewrite.
        String commentFree = MapPackFragmentMask.withoutComments(adjusted);
        if (WATER_OPAQUE_DISTANCE.matcher(commentFree).find()
                && PACKED_WATER_THICKNESS.matcher(commentFree).find()) {
            // Orthographic thickness comes straight from the depth-buffer difference times
            // BLOCKS_PER_WINDOW_DEPTH. It is clamped to zero when the water lies behind the opaque
            // surface.
            adjusted = replace(adjusted, PACKED_WATER_THICKNESS,
                    ignored -> "dist = " + ORTHOGRAPHIC
                            + " ? max(0.0, (texelFetch(depthtex1, ivec2(gl_FragCoord.xy), 0).x "
                            + "- gl_FragCoord.z) * " + BLOCKS_PER_WINDOW_DEPTH + ") : opaqueDist - dist;");
        }
        // These water rewrites apply only to shaders that mention both GlassRefraction and
        // WaterFog.
        if (adjusted.contains("GlassRefraction")
                && adjusted.contains("WaterFog")) {
            adjusted = replace(adjusted, WATER_THICKNESS,
                    ignored -> "waterDeep = " + ORTHOGRAPHIC
                            + " ? max(0.0, (refractDepth - depth) * "
                            + BLOCKS_PER_WINDOW_DEPTH + ") : opaqueDist - waterDist;");
            // Divides the step by world units per view unit, so a world-scaled waterDeep moves
            // refractPos by view-space amounts. In perspective mode the divisor is 1.0.
            adjusted = replace(adjusted, WATER_REFRACTION_STEP,
                    match -> "refractPos += (" + match.group(1) + ") / "
                            + WORLD_UNITS_PER_VIEW_UNIT + ";");
            // Normalizes only in orthographic mode, where a scaled model-view inverse would
            // otherwise change the normal's length.
            adjusted = replace(adjusted, REFRACTION_NORMAL,
                    ignored -> "vertexNormal = " + ORTHOGRAPHIC
                            + " ? normalize(vertexNormal * mat3(gbufferModelViewInverse)) : "
                            + "vertexNormal * mat3(gbufferModelViewInverse);");
            // For water fragments under orthographic projection, water data is read at the
            // fragment's own texel rather than at the refracted coordinate. Otherwise the original
            // fetch runs unchanged inside the else branch.
            adjusted = replace(adjusted, REFRACTED_WATER_DATA,
                    match -> "if ((" + ORTHOGRAPHIC
                            + ") && mask.water > 0.5) { waterData = texelFetch(FBTEX_GWATER, "
                            + "texelCoord, 0); } else { " + match.group() + " }");
        }
        // Projecting onto screen space needs both packed vectors and the full matrix, so this
        // rewrite is skipped in sources that never reference gbufferProjection0.
        if (adjusted.contains("gbufferProjection0")) {
            // Divides by the real clip w, [2][3] times z plus [3][3]. In perspective ([2][3] = -1,
            // [3][3] = 0) this equals the old -z; in orthographic ([2][3] = 0, [3][3] = 1) it is
            // 1.
            adjusted = replace(adjusted, CURRENT_SCREEN,
                    ignored -> "screenPos * (0.5 / (gbufferProjection[2][3] * viewPos.z "
                            + "+ gbufferProjection[3][3]))");
        }
        // Adds the xy cross terms; the z component gets 0.0 because the packed vectors already
        // carry the z row.
        adjusted = replace(adjusted, CURRENT_POSITION,
                ignored -> "vec3 screenPos = vec3(gbufferProjection0.x, gbufferProjection0.y, "
                        + "gbufferProjection0.z) * viewPos + gbufferProjection1 + vec3("
                        + "gbufferProjection[1][0] * viewPos.y, gbufferProjection[0][1] * "
                        + "viewPos.x, 0.0)");
        adjusted = replace(adjusted, CURRENT_SCREEN_XY,
                match -> "(vec2(gbufferProjection0.x, gbufferProjection0.y) * " + match.group(1)
                        + ".xy + gbufferProjection1.xy + vec2(gbufferProjection[1][0] * "
                        + match.group(1) + ".y, gbufferProjection[0][1] * " + match.group(1)
                        + ".x)) / (gbufferProjection[2][3] * " + match.group(1)
                        + ".z + gbufferProjection[3][3])");
        // The comment-free copy is taken after the rewrites above, so the gate sees the current
        // text.
        String preparedSource = MapPackFragmentMask.withoutComments(adjusted);
        if (SCREEN_RAY_START.matcher(preparedSource).find()) {
            adjusted = replace(adjusted, SCREEN_RAY_PROJECT,
                    match -> match.group(1) + " = vec3(vec2("
                            + "gbufferProjection0.x, gbufferProjection0.y) * " + match.group(1)
                            + ".xy + vec2(gbufferProjection[1][0] * " + match.group(1)
                            + ".y, gbufferProjection[0][1] * " + match.group(1)
                            + ".x), -" + match.group(1) + ".z)");
            // samplePos.z holds -viewZ from SCREEN_RAY_PROJECT, so -[2][3] times samplePos.z plus
            // [3][3] rebuilds clip w from it.
            adjusted = replace(adjusted, SCREEN_RAY_COORD,
                    ignored -> "samplePos.xy = samplePos.xy / (-gbufferProjection[2][3] * "
                            + "samplePos.z + gbufferProjection[3][3]) + offsetCoord");
            // Ray width uses the same clip-w rebuild as SCREEN_RAY_COORD, with start.z as the
            // stored -viewZ.
            adjusted = replace(adjusted, SCREEN_RAY_WIDTH,
                    ignored -> "screenRayDir.xy / (-gbufferProjection[2][3] * start.z + "
                            + "gbufferProjection[3][3]) * screenSize");
        }
        // Previous-frame equivalent of CURRENT_POSITION plus CURRENT_SCREEN: the cross terms are
        // added, and the -z divisor becomes the previous clip w.
        adjusted = replace(adjusted, PREVIOUS_SCREEN,
                match -> "(vec3(gbufferPreviousProjection0.x, gbufferPreviousProjection0.y, "
                        + "gbufferPreviousProjection0.z) * " + match.group(1)
                        + " + gbufferPreviousProjection1 + vec3(gbufferPreviousProjection[1][0] "
                        + "* " + match.group(1) + ".y, gbufferPreviousProjection[0][1] * "
                        + match.group(1) + ".x, 0.0)) / (gbufferPreviousProjection[2][3] * "
                        + match.group(1) + ".z + gbufferPreviousProjection[3][3])");
        adjusted = replace(adjusted, PREVIOUS_SCREEN_XY,
                match -> "(vec2(gbufferPreviousProjection0.x, gbufferPreviousProjection0.y)"
                        + " * " + match.group(1) + ".xy + gbufferPreviousProjection1.xy"
                        + " + vec2(gbufferPreviousProjection[1][0] * " + match.group(1)
                        + ".y, gbufferPreviousProjection[0][1] * " + match.group(1)
                        + ".x)) / (gbufferPreviousProjection[2][3] * " + match.group(1)
                        + ".z + gbufferPreviousProjection[3][3])");
        // Replaces the constant 1 with -([2][2] times depth plus inv1.z). With [2][2] = 0 and
        // inv1.z = -1 this reduces back to 1, so perspective output does not change.
        adjusted = replace(adjusted, LINEAR_DEPTH,
                ignored -> "return -(gbufferProjectionInverse[2][2] * depth + "
                        + "gbufferProjectionInverse1.z) / "
                        + "(depth * gbufferProjectionInverse0.z + "
                        + "gbufferProjectionInverse0.w)");
        // Solves the LINEAR_DEPTH form for depth. With [2][2] = 0 and inv1.z = -1 it becomes (1 -
        // depth·w) / (depth·z), the same as the old (1/depth - w) / z.
        adjusted = replace(adjusted, SCREEN_DEPTH,
                ignored -> "depth = (-gbufferProjectionInverse1.z - depth * "
                        + "gbufferProjectionInverse0.w) / "
                        + "(depth * gbufferProjectionInverse0.z + "
                        + "gbufferProjectionInverse[2][2])");
        // Inverts the previous projection in full, using the z-w and xy 2x2 determinants. The
        // braces scope the earthMap temporaries so they cannot collide with the shader's own
        // names.
        adjusted = replace(adjusted, PREVIOUS_SAMPLE,
                ignored -> "{ float earthMapDet = "
                        + "gbufferPreviousProjection[2][2] * "
                        + "gbufferPreviousProjection[3][3] - "
                        + "gbufferPreviousProjection[3][2] * "
                        + "gbufferPreviousProjection[2][3]; "
                        + "float earthMapPreviousW = (gbufferPreviousProjection[2][2] - "
                        + "gbufferPreviousProjection[2][3] * sampleViewPos.z) / earthMapDet; "
                        + "float earthMapPreviousZ = (gbufferPreviousProjection[3][3] * "
                        + "sampleViewPos.z - gbufferPreviousProjection[3][2]) / earthMapDet; "
                        + "vec2 earthMapPreviousXY = sampleViewPos.xy - "
                        + "gbufferPreviousProjection1.xy * earthMapPreviousW; "
                        + "float earthMapPreviousXYDet = gbufferPreviousProjection0.x * "
                        + "gbufferPreviousProjection0.y - "
                        + "gbufferPreviousProjection[1][0] * "
                        + "gbufferPreviousProjection[0][1]; "
                        + "sampleViewPos = vec3(vec2(gbufferPreviousProjection0.y * "
                        + "earthMapPreviousXY.x - gbufferPreviousProjection[1][0] * "
                        + "earthMapPreviousXY.y, gbufferPreviousProjection0.x * "
                        + "earthMapPreviousXY.y - gbufferPreviousProjection[0][1] * "
                        + "earthMapPreviousXY.x) / earthMapPreviousXYDet, "
                        + "earthMapPreviousZ) / earthMapPreviousW; }");
        // Replaces a locally assembled previous matrix with the full uniform, overwriting its
        // diagonal and translation with the packed values and keeping its off-diagonal entries.
        adjusted = replace(adjusted, PREVIOUS_MATRIX, match -> {
            // A plain comma split: any constructor argument that contains a comma changes the
            // count, and the statement is then left as it is.
            String[] values = match.group(1).split(",");
            // Components 0, 10 and 14 must come from the packed vectors, meaning positions [0][0],
            // [2][2] and [3][2]; otherwise the match is not this constructor and is returned
            // unchanged.
            if (values.length != 16
                    || !values[0].contains("gbufferPreviousProjection0")
                    || !values[10].contains("gbufferPreviousProjection0")
                    || !values[14].contains("gbufferPreviousProjection1")) {
                return match.group();
            }
            // Declares a local named gbufferPreviousProjection that shadows the uniform, so later
            // uses in that scope read the rebuilt matrix.
            return "mat4 earthMapPreviousProjection = gbufferPreviousProjection; "
                    + "earthMapPreviousProjection[0][0] = gbufferPreviousProjection0.x; "
                    + "earthMapPreviousProjection[1][1] = gbufferPreviousProjection0.y; "
                    + "earthMapPreviousProjection[2][2] = gbufferPreviousProjection0.z; "
                    + "earthMapPreviousProjection[3].xyz = gbufferPreviousProjection1; "
                    + "mat4 gbufferPreviousProjection = earthMapPreviousProjection;";
        });

        // Returns the original instance, so the map overload's identity check sees this source as
        // unchanged.
        if (adjusted.equals(source)) {
            return source;
        }
        // Each required uniform is declared if missing. A null result means the declaration could
        // not be placed, and the whole rewrite is dropped for the untouched source.
        if (adjusted.contains("gbufferProjectionInverse[")) {
            adjusted = ensureUniform(adjusted, "gbufferProjectionInverse");
            if (adjusted == null) {
                return source;
            }
        }
        // Tests for the whole expression string, since only that helper adds a
        // gbufferModelViewInverse reference on its own.
        if (adjusted.contains(WORLD_UNITS_PER_VIEW_UNIT)) {
            adjusted = ensureUniform(adjusted, "gbufferModelViewInverse");
            if (adjusted == null) {
                return source;
            }
        }
        if (adjusted.contains("gbufferProjection[")) {
            adjusted = ensureUniform(adjusted, "gbufferProjection");
            if (adjusted == null) {
                return source;
            }
        }
        // The shadowing statement from PREVIOUS_MATRIX reads the uniform without indexing it, so
        // it is checked separately.
        if (adjusted.contains("gbufferPreviousProjection[")
                || adjusted.contains(
                "earthMapPreviousProjection = gbufferPreviousProjection")) {
            adjusted = ensureUniform(adjusted, "gbufferPreviousProjection");
            if (adjusted == null) {
                return source;
            }
        }
        return adjusted;
    }

    // Matches are found in the comment-free copy and their offsets applied to the original source.
    private static String replace(String source, Pattern pattern,
            Function<MatchResult, String> replacement) {
        // The whole-text replacement depends on the comment-free copy keeping every character
        // offset the same as in source.
        Matcher matches = pattern.matcher(
                MapPackFragmentMask.withoutComments(source));
        StringBuilder result = null;
        int end = 0;
        while (matches.find()) {
            String value = replacement.apply(matches.toMatchResult());
            // Replacements that equal the current text are skipped, so a source that is already
            // rewritten comes back as the same instance.
            if (value.equals(source.substring(matches.start(), matches.end()))) {
                continue;
            }
            if (result == null) {
                // The builder is allocated only on the first real change; the 128 extra characters
                // allow for replacements that are longer than their matches.
                result = new StringBuilder(source.length() + 128);
            }
            result.append(source, end, matches.start())
                    .append(value);
            end = matches.end();
        }
        // Appends the tail after the last replaced match, or returns the input itself when nothing
        // was replaced.
        return result == null ? source
                : result.append(source, end, source.length()).toString();
    }

    /**
     * Returns the source unchanged if a mat4 uniform of this name is already declared. Otherwise
     * it inserts one at the directive insertion point, or returns null when the name is used
     * before that point.
     */
    private static String ensureUniform(String source, String name) {
        Pattern declaration = Pattern.compile(
                "\\buniform\\s+(?:(?:lowp|mediump|highp)\\s+)?mat4\\s+"
                        + name + "\\s*;");
        // Declarations and uses are both searched without comments, so a commented-out declaration
        // does not count.
        String code = MapPackFragmentMask.withoutComments(source);
        if (declaration.matcher(code).find()) {
            return source;
        }
        int insertion = MapPackFragmentMask.directiveInsertion(source);
        Matcher firstUse = Pattern.compile(
                "\\b" + name + "\\b").matcher(code);
        // A use before the insertion point would sit ahead of the new declaration and fail to
        // compile, so this case is logged and the caller abandons the rewrite.
        if (firstUse.find() && firstUse.start() < insertion) {
            LogUtils.getLogger().warn(
                    "Cannot declare map projection uniform {} before its first use",
                    name);
            return null;
        }
        // Surrounding newlines keep the inserted declaration on its own line, even when the
        // insertion point falls mid-line.
        return source.substring(0, insertion)
                + "\nuniform mat4 " + name + ";\n"
                + source.substring(insertion);
    }

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MapPackProjectionCompat() {
    }
}
