/*
 * Rewrites a shader pack's terrain program so that one program can capture a map tile's material
 * inputs and later replay them. install reads stage sources keyed by enum and passes programs with
 * no geometry stage to MapPackComplementaryMaterials. Otherwise it transforms the fragment, vertex
 * and geometry text, and returns the map unchanged if any stage fails its checks. Each rewritten
 * stage gains the EarthMaterialTileMode uniform. Mode 1 writes the sampled gbuffer data and
 * tangent frame to extra outputs at the saved position. Mode 2 draws a full-screen triangle and
 * feeds the stored planes through the pack's own lighting code.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MapPackMaterialTileShaders {
    /**
     * Character offsets into the comment-stripped source: where the void keyword starts, the
     * opening brace, and the brace that closes the body.
     */
    record Function(int declaration, int open, int close) {}
    private static final String MODE = "EarthMaterialTileMode";
    static final String GLSL_MODE = "\nuniform int " + MODE + ";\n";
    private static final Pattern ALBEDO = Pattern.compile(
            "\\bvec3\\s+albedo\\s*=\\s*albedoTex\\s*\\.\\s*rgb\\s*\\*\\s*v_color\\s*;");
    /**
     * Accepts only a gl_Position assignment that names both gbufferModelView and worldPos in one
     * statement, with no semicolon or brace in between. Its end is where the vertex rewrite saves
     * the position.
     */
    private static final Pattern ORTHOGRAPHIC_POSITION = Pattern.compile(
            "\\bgl_Position\\s*=\\s*[^;{}]*\\bgbufferModelView\\b[^;{}]*"
                    + "\\bworldPos\\b[^;{}]*;");
    /**
     * Stripped from the copied sampling code, so capture never discards a texel on this condition.
     */
    private static final Pattern RESOLUTION_DISCARD = Pattern.compile("\\bif\\s*\\(\\s*"
            + "FsrDiscardFS\\s*\\(\\s*gl_FragCoord\\s*\\.\\s*xy\\s*\\)\\s*\\)\\s*"
            + "discard\\s*;");
    private static final Pattern WAVING_POSITION = Pattern.compile("\\bWavingPlants\\s*\\(");
    private static final Pattern RESIZE_POSITION = Pattern.compile("\\bRedoProject\\s*\\(");
    /**
     * An existing output at location 4, 5 or 6 would clash with the three outputs that INPUTS
     * declares, so such fragment shaders are rejected.
     */
    private static final Pattern ADDITIONAL_OUTPUT = Pattern.compile(
            "\\blayout\\s*\\(\\s*location\\s*=\\s*[456]\\s*\\)\\s*out\\b");
    static final String INPUTS = "\n"
            + "uniform sampler2DArray EarthMaterialPlanes;\n"
            + "uniform sampler2D EarthMaterialDepth;\n"
            + "uniform vec4 EarthMaterialTileRect;\n"
            + "uniform vec4 EarthMaterialViewport;\n"
            + "uniform vec4 EarthMaterialAdjust;\n"
            + "uniform mat4 EarthMaterialUnproject;\n\n"
            + "layout(location = 4) out vec4 earthTileTangent;\n"
            + "layout(location = 5) out vec4 earthTileBitangent;\n"
            + "layout(location = 6) out vec4 earthTileNormal;\n";
    /**
     * Tail of earthCaptureTerrainMaterial, including its closing brace, so REPLAY can begin the
     * next function right after it. earthTileNormal.a is always written as 1.0.
     */
    private static final String CAPTURE = "\n"
            + "    framebuffer_albedo = vec4(albedo, v_emissiveness);\n"
            + "    framebuffer_gsoildData = specularTex;\n"
            + "    framebuffer_gsoildNormal = vec4(normalTex, v_materialIDs);\n"
            + "    earthTileTangent = vec4(v_tbn[0], v_blockLight.x);\n"
            + "    earthTileBitangent = vec4(v_tbn[1], v_blockLight.y);\n"
            + "    earthTileNormal = vec4(v_tbn[2], 1.0);\n"
            + "}\n";
    /**
     * Texel addresses are shifted by one to leave a border, and are clamped to 0 through size+1.
     * Example: tilePixel (0.5, 3.2) floors to (0,3) and becomes (1,4). For a tile 16 wide, x stays
     * within 0..17.
     */
    static final String REPLAY_ADDRESS =
            "    vec2 pixel = (gl_FragCoord.xy - EarthMaterialAdjust.xy) / EarthMaterialViewport.zw;\n"
            + "    vec2 tilePixel = pixel - EarthMaterialTileRect.xy;\n"
            + "    // Replay and live fill use the same scissor. The gutter absorbs rounding at its edge.\n"
            + "    ivec2 sampleAt = clamp(ivec2(floor(tilePixel)) + ivec2(1),\n"
            + "            ivec2(0), ivec2(EarthMaterialTileRect.zw) + ivec2(1));\n";
    /**
     * Because of the one-texel shift, sampleCenter for sampleAt.x 1 is rect.x+0.5. The correction
     * solves n·(lateral + alongRay·Δ)=0 for the NDC depth change Δ and divides by Adjust.w to get
     * window depth. It is skipped when the normal is within about 83 degrees of perpendicular to
     * the ray, where the division would blow up. The final NDC z is depth·w+(1−w): w 2 gives 2d−1,
     * and w 1 gives d.
     */
    static final String REPLAY_DEPTH =
            "    float earthTerrainDepth = texelFetch(EarthMaterialDepth, sampleAt, 0).r + EarthMaterialAdjust.z;\n"
            + "    // Move from the capture texel center to the fragment along the same world-space face.\n"
            + "    // An orthographic ray has a constant clip-to-world basis across the tile.\n"
            + "    vec2 sampleCenter = EarthMaterialTileRect.xy + vec2(sampleAt) - vec2(0.5);\n"
            + "    vec2 clipShift = (pixel - sampleCenter) / EarthMaterialViewport.xy * 2.0;\n"
            + "    vec3 lateral = EarthMaterialUnproject[0].xyz * clipShift.x +\n"
            + "            EarthMaterialUnproject[1].xyz * clipShift.y;\n"
            + "    vec3 alongRay = EarthMaterialUnproject[2].xyz;\n"
            + "    float normalAlongRay = dot(earthWorldNormal, alongRay);\n"
            + "    if (abs(normalAlongRay) > 0.125 * length(alongRay))\n"
            + "        earthTerrainDepth -= dot(earthWorldNormal, lateral) / (normalAlongRay * EarthMaterialAdjust.w);\n"
            + "    if (earthTerrainDepth <= 0.0 || earthTerrainDepth >= 1.0) discard;\n"
            + "    gl_FragDepth = earthTerrainDepth;\n"
            + "    vec4 position = EarthMaterialUnproject * vec4(pixel / EarthMaterialViewport.xy * 2.0 - 1.0,\n"
            + "            earthTerrainDepth * EarthMaterialAdjust.w + (1.0 - EarthMaterialAdjust.w), 1.0);\n";
    /**
     * A zero alpha in layer 5 means no material was captured there. Layers 0 to 5 are unpacked
     * into the same variable names CAPTURE writes, in the same order, so the copied lighting code
     * can run on them unchanged.
     */
    private static final String REPLAY = "\n"
            + "void earthReplayTerrainMaterial() {\n"
            + REPLAY_ADDRESS
            + "    vec4 derivedNormal = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 5), 0);\n"
            + "    if (derivedNormal.a == 0.0) discard;\n"
            + "    vec4 rawAlbedo = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 0), 0);\n"
            + "    vec3 albedo = rawAlbedo.rgb;\n"
            + "    float v_emissiveness = rawAlbedo.a;\n"
            + "    vec4 specularTex = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 1), 0);\n"
            + "    vec4 rawNormal = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 2), 0);\n"
            + "    vec3 normalTex = rawNormal.rgb;\n"
            + "    float v_materialIDs = rawNormal.a;\n"
            + "    vec4 tangent = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 3), 0);\n"
            + "    vec4 bitangent = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 4), 0);\n"
            + "    mat3 v_tbn = mat3(tangent.xyz, bitangent.xyz, derivedNormal.xyz);\n"
            + "    vec2 v_blockLight = vec2(tangent.a, bitangent.a);\n"
            + "    const float parallaxShadow = 1.0;\n"
            + "    vec3 earthWorldNormal = derivedNormal.xyz;\n"
            + REPLAY_DEPTH
            + "    vec3 v_worldPos = position.xyz / position.w;\n";
    /**
     * gl_VertexID 0, 1 and 2 give points (0,0), (2,0) and (0,2), which map to clip corners
     * (−1,−1), (3,−1) and (−1,3). This single triangle covers the whole viewport, and the return
     * skips the pack's vertex work.
     */
    static final String SCREEN_TRIANGLE = "\n"
            + "if (" + MODE + " == 2) {\n"
            + "    vec2 point = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));\n"
            + "    gl_Position = vec4(point * 2.0 - 1.0, 0.0, 1.0);\n"
            + "    return;\n"
            + "}\n";

    private MapPackMaterialTileShaders() {}

    static Map<?, String> install(Map<?, String> sources) {
        // With no current MapPackTarget, nothing is rewritten.
        if (sources == null || MapPackTarget.current() == null) return sources;
        Object vertexKey = key(sources, "VERTEX");
        Object fragmentKey = key(sources, "FRAGMENT");
        Object geometryKey = key(sources, "GEOMETRY");
        if (vertexKey == null || fragmentKey == null) return sources;
        String originalVertex = sources.get(vertexKey);
        String originalFragment = sources.get(fragmentKey);
        if (originalVertex == null || originalFragment == null) return sources;
        String originalGeometry = geometryKey == null ? null : sources.get(geometryKey);
        // A program with no geometry stage is handled entirely by MapPackComplementaryMaterials.
        if (originalGeometry == null) {
            return MapPackComplementaryMaterials.install(sources, vertexKey, fragmentKey,
                    originalVertex, originalFragment);
        }

        String fragment = transformFragment(originalFragment);
        String vertex = transformVertex(originalVertex);
        String geometry = transformGeometry(originalGeometry);
        // All or nothing: if any stage fails its checks, every original source is kept.
        if (fragment == null || vertex == null || geometry == null) return sources;
        // Writes go to a copy, so the caller's map is never modified.
        Map<Object, String> result = new HashMap<>(sources);
        result.put(vertexKey, vertex);
        result.put(fragmentKey, fragment);
        result.put(geometryKey, geometry);
        // The fingerprint covers the rewritten text. The state predicate is passed only when the
        // original vertex source calls WavingPlants. It accepts 4, 7040 and 7010 through 7030,
        // matching the literals transformVertex demands in that case.
        MapPackTarget.materialProfile(fingerprint(vertex, geometry, fragment),
                WAVING_POSITION.matcher(originalVertex).find()
                        ? state -> state == 4 || state == 7040 || Math.abs(state - 7020) <= 10
                        : null);
        return result;
    }

    /**
     * Returns null whenever the shader does not match the expected structure.
     */
    private static String transformFragment(String original) {
        // Offsets found in compact are used to cut original. This lines up only if withoutComments
        // keeps every character at its position.
        String compact = MapPackFragmentMask.withoutComments(original);
        // Rejects shaders that already write gl_FragDepth, use parallax or water outputs, or lack
        // the gbuffer outputs and the renamed original main.
        if (!compact.contains("framebuffer_gsoildData")
                || !compact.contains("framebuffer_gsoildNormal")
                || !compact.contains("earth_map_original_main")
                || !compact.contains("v_blockLight")
                || compact.contains("gl_FragDepth")
                || compact.contains("parallaxDist")
                || compact.contains("ParallaxOcclusionMapping")
                || compact.contains("framebuffer_gwater")
                || ADDITIONAL_OUTPUT.matcher(compact).find()) return null;
        Function original_main = function(compact, "earth_map_original_main");
        Function main = function(compact, "main");
        if (original_main == null || main == null) return null;

        // Split the original body at the albedo line: sampling before it, lighting after it.
        Matcher albedo = ALBEDO.matcher(compact).region(original_main.open() + 1,
                original_main.close());
        if (!albedo.find()) return null;
        String copiedSampling = original.substring(original_main.open() + 1, albedo.end());
        // In replay, gl_FragCoord.z belongs to the screen triangle, so later depth reads use the
        // reconstructed depth instead.
        String copiedLighting = original.substring(albedo.end(), original_main.close())
                .replaceAll("\\bgl_FragCoord\\s*\\.\\s*z\\b", "earthTerrainDepth");
        copiedSampling = RESOLUTION_DISCARD.matcher(copiedSampling).replaceAll("");
        String helpers = "\nvoid earthCaptureTerrainMaterial() {"
                + copiedSampling + CAPTURE
                + REPLAY + copiedLighting + "\n}\n";
        // gl_FragDepth is assigned on every path before the branch. The replay branch writes it,
        // and GLSL leaves depth undefined on paths that never write it.
        String renamed = original.substring(main.declaration(), main.open() + 1)
                + "\ngl_FragDepth = gl_FragCoord.z;\n"
                + "if (" + MODE + " == 2) {\n"
                + "    earthReplayTerrainMaterial();\n"
                + "    return;\n"
                + "}\n"
                + original.substring(main.open() + 1);
        // Only text from main onward is searched, so mode 1 captures and any other mode runs the
        // original body.
        renamed = renamed.replace(
                "earth_map_original_main();",
                "if (" + MODE + " == 1) earthCaptureTerrainMaterial(); else earth_map_original_main();");
        int directive = MapPackFragmentMask.directiveInsertion(original);
        // The uniforms must land before main, or the layout cannot be built.
        if (directive >= main.declaration()) return null;
        // Uniforms and outputs go after the directives; helpers go right before main.
        return original.substring(0, directive) + GLSL_MODE + INPUTS
                + original.substring(directive, main.declaration()) + helpers + renamed;
    }

    /**
     * Returns null unless main contains one recognisable position assignment and no RedoProject
     * call.
     */
    private static String transformVertex(String original) {
        String compact = MapPackFragmentMask.withoutComments(original);
        if (!compact.contains("g_materialIDs") || !compact.contains("g_texCoord")) return null;
        Function main = function(compact, "main");
        if (main == null) return null;
        String body = compact.substring(main.open() + 1, main.close());
        if (RESIZE_POSITION.matcher(body).find()) return null;
        // WavingPlants is allowed only with the literals 7040.0, 7020.0 and 10.5 present, which
        // install's predicate relies on.
        if (WAVING_POSITION.matcher(body).find()
                && (!compact.contains("7040.0") || !compact.contains("7020.0")
                || !compact.contains("10.5"))) return null;
        Matcher position = ORTHOGRAPHIC_POSITION.matcher(compact)
                .region(main.open() + 1, main.close());
        if (!position.find()) return null;
        // The position is saved right after its assignment and restored at the end of main in mode
        // 1, so later changes to gl_Position are undone during capture.
        String result = original.substring(0, main.open() + 1)
                + SCREEN_TRIANGLE
                + original.substring(main.open() + 1, position.end())
                + "\nvec4 earthTilePosition = gl_Position;\n"
                + original.substring(position.end(), main.close())
                + "\nif (" + MODE + " == 1) gl_Position = earthTilePosition;\n"
                + original.substring(main.close());
        return withMode(result);
    }

    /**
     * In mode 2 it forwards the three input positions of a triangle unchanged and returns, so the
     * screen triangle bypasses the pack's geometry work.
     */
    private static String transformGeometry(String original) {
        String compact = MapPackFragmentMask.withoutComments(original);
        if (!compact.contains("g_materialIDs")
                || !compact.contains("EmitVertex")) return null;
        Function main = function(compact, "main");
        if (main == null) return null;
        String result = original.substring(0, main.open() + 1)
                + "\n"
                + "if (" + MODE + " == 2) {\n"
                + "    for (int vertex = 0; vertex < 3; vertex++) {\n"
                + "        gl_Position = gl_in[vertex].gl_Position;\n"
                + "        EmitVertex();\n"
                + "    }\n"
                + "    EndPrimitive();\n"
                + "    return;\n"
                + "}\n"
                + original.substring(main.open() + 1);
        return withMode(result);
    }

    /**
     * Places the mode uniform at the point directiveInsertion returns, which must come after any
     * directives.
     */
    static String withMode(String original) {
        int insertion = MapPackFragmentMask.directiveInsertion(original);
        return original.substring(0, insertion) + GLSL_MODE
                + original.substring(insertion);
    }

    /**
     * Returns only the first match. The name is inserted into the regex unescaped, so it must be a
     * plain identifier.
     */
    static Function function(String compact, String name) {
        // Matches "void name()" or "void name(void)" and finds the brace closing its body.
        Matcher declaration = Pattern.compile("\\bvoid\\s+" + name + "\\s*\\(\\s*(?:void\\s*)?\\)"
                + "\\s*\\{").matcher(compact);
        if (!declaration.find()) return null;
        int open = declaration.end() - 1;
        int depth = 1;
        // Counts braces from the body's opening brace. Unbalanced text returns null. This relies
        // on comments already being removed, since braces inside them would throw the count off.
        for (int cursor = open + 1; cursor < compact.length(); cursor++) {
            char value = compact.charAt(cursor);
            if (value == '{') depth++;
            else if (value == '}' && --depth == 0)
                return new Function(declaration.start(), open, cursor);
        }
        return null;
    }

    /**
     * Returns the first enum key whose constant name equals the given name. Keys that are not
     * enums are ignored.
     */
    static Object key(Map<?, String> sources, String name) {
        for (Object candidate : sources.keySet()) {
            if (candidate instanceof Enum<?> value && value.name().equals(name))
                return candidate;
        }
        return null;
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 sources. A zero byte after each source makes ("ab","c")
     * hash differently from ("a","bc").
     */
    static String fingerprint(String... sources) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String source : sources) {
                digest.update(source.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(
                    "Shader pack material cache requires SHA-256", failure);
        }
    }
}
