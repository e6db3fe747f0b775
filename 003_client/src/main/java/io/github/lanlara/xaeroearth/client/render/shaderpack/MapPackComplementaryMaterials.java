/*
 * Rewrites a shader pack's terrain vertex and fragment sources so they can run in three modes
 * chosen by the EarthMaterialTileMode uniform: the normal live pass, a capture pass (mode 1) that
 * writes every material input into extra render targets, and a replay pass (mode 2) that rebuilds
 * those inputs from a texture array and runs the pack's own lighting. install checks that the
 * sources match the expected Complementary-style layout, then aliases the varyings, transforms the
 * vertex stage and then the fragment stage. Any failed check returns the input map unchanged, so
 * callers can always use the result. normalizeNativeTerrainFade is a separate pre-pass on the same
 * map shape.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MapPackComplementaryMaterials {
    /**
     * Each entry is "type name"; aliasInputs splits at the first space and needs a matching vertex
     * out and fragment in for every entry, or installation is abandoned.
     */
    private static final List<String> VARYINGS = List.of(
            "int mat",
            "vec2 texCoord",
            "vec2 lmCoord",
            "vec2 signMidCoordPos",
            "vec2 absMidCoordPos",
            "vec3 normal",
            "vec3 vertexPos",
            "vec4 glColorRaw");
    /**
     * install requires a "name = " assignment for each of these in the fragment code, because the
     * replay path assigns them itself before calling the pack's original main.
     */
    private static final List<String> LIGHTING_INPUTS = List.of(
            "float NdotU", "float geoNdotU", "float NdotUmax0", "vec4 glColor", "float miplevel");
    private static final Pattern BASE_COLOR = Pattern.compile(
            "\\bvec4\\s+color\\s*=\\s*texture\\s*\\(\\s*tex\\s*,\\s*texCoord\\s*\\)\\s*;");
    /**
     * Matches a gl_Position assignment built from gbufferModelView and position in a single
     * statement, which install uses to recognise a terrain vertex stage.
     */
    private static final Pattern TERRAIN_POSITION = Pattern.compile(
            "\\bgl_Position\\s*=\\s*[^;{}]*\\bgbufferModelView\\b[^;{}]*\\bposition\\b[^;{}]*;");
    /**
     * Whole jitter statements are matched so transformVertex can put a mode guard in front of
     * them.
     */
    private static final Pattern JITTER = Pattern.compile(
            "\\bgl_Position\\.xy\\s*=\\s*TAAJitter\\s*\\([^;{}]*;");
    /**
     * Fragment code that reads any of these is rejected, since the capture planes have no slot to
     * carry them.
     */
    private static final Pattern LIVE_ONLY_INPUT = Pattern.compile(
            "\\b(?:spriteBounds|vTexCoordAM|viewVector|tbnMatrix|clrwl_computeFragment)\\b");
    private static final Pattern CHUNK_FADE = Pattern.compile("\\bchunkFade\\b");
    private static final Pattern FIXED_FADE = Pattern.compile(
            "\\bconst\\s+float\\s+mc_chunkFade\\s*=\\s*(-?\\d+\\.\\d+[fF]?)\\s*;");
    private static final Pattern FADE_WRITE = Pattern.compile(
            "\\bchunkFade\\s*=\\s*([^;]+);");
    private static final Pattern FADE_INPUT = Pattern.compile(
            "(?m)^\\h*flat\\h+in\\h+float\\h+chunkFade\\h*;");
    /**
     * Matches the fragment form skyLightFactor = 1.0 - chunkFade * 0.5, the signal for
     * normalizeNativeTerrainFade to run.
     */
    private static final Pattern ENCODED_CHUNK_FADE = Pattern.compile(
            "\\bskyLightFactor\\s*=\\s*1\\.0[fF]?\\s*-\\s*chunkFade\\s*\\*\\s*0\\.5[fF]?\\s*;");
    /**
     * Passed to the material profile as a membership test only when the vertex stage calls DoWave;
     * otherwise the profile gets null.
     */
    private static final Set<Integer> WAVING = Set.of(10_005, 10_009, 10_021,
            10_068, 10_489, 10_769, 10_884, 10_885, 10_972, 10_976, 11_009,
            32_000);

    /**
     * Capture packs mat across two channels: the low byte goes in FragData2.w and the rest in
     * earthTileNormal.w; for 10005 that is 21 and 39, which replay joins as 39 * 256 + 21 = 10005.
     * The atlas coordinate is scaled by 1024 and split into whole and fractional parts, so 0.3 is
     * stored as 307 and 0.2.
     */
    private static final String CAPTURE = """

            void earthCaptureComplementary() {
                vec4 albedo = texture(tex, texCoord);
                if (albedo.a <= 0.5) discard;
                iris_FragData0 = albedo;
                iris_FragData1 = glColorRaw;
                iris_FragData2 = vec4(normal, float(mat & 255));
                earthTileTangent = vec4(lmCoord, signMidCoordPos);
                vec2 atlasCoordinate = texCoord * 1024.0;
                earthTileBitangent = vec4(floor(atlasCoordinate), fract(atlasCoordinate));
                earthTileNormal = vec4(absMidCoordPos, miplevel, float(mat >> 8));
            }
            """;

    /**
     * Reads planes 0 to 5 in the order capture wrote its outputs. Depth is moved along the
     * captured face only when the normal is not close to perpendicular to the ray, that is when
     * |n·ray| exceeds 0.125 of the ray length; depths outside (0, 1) are discarded. The rebuilt
     * inputs then feed earth_map_original_main, whose base color has been replaced by
     * earthMaterialAlbedo.
     */
    private static final String REPLAY = """

            void earthReplayComplementary() {
                vec2 pixel = (gl_FragCoord.xy - EarthMaterialAdjust.xy) / EarthMaterialViewport.zw;
                vec2 tilePixel = pixel - EarthMaterialTileRect.xy;
                // Replay and live fill use the same scissor. The gutter absorbs rounding at its edge.
                ivec2 sampleAt = clamp(ivec2(floor(tilePixel)) + ivec2(1),
                        ivec2(0), ivec2(EarthMaterialTileRect.zw) + ivec2(1));
                earthMaterialAlbedo = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 0), 0);
                if (earthMaterialAlbedo.a <= 0.5) discard;
                glColorRaw = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 1), 0);
                vec4 normals = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 2), 0);
                normal = normalize(normals.xyz);
                vec4 lighting = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 3), 0);
                lmCoord = lighting.xy;
                signMidCoordPos = lighting.zw;
                vec4 atlasCoordinate = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 4), 0);
                texCoord = (atlasCoordinate.xy + atlasCoordinate.zw) / 1024.0;
                vec4 material = texelFetch(EarthMaterialPlanes, ivec3(sampleAt, 5), 0);
                absMidCoordPos = material.xy;
                miplevel = material.z;
                mat = int(material.w) * 256 + int(normals.w);
                vec3 earthWorldNormal = normalize(mat3(gbufferModelViewInverse) * normal);
                float earthTerrainDepth = texelFetch(EarthMaterialDepth, sampleAt, 0).r + EarthMaterialAdjust.z;
                // Move from the capture texel center to the fragment along the same world-space face.
                // An orthographic ray has a constant clip-to-world basis across the tile.
                vec2 sampleCenter = EarthMaterialTileRect.xy + vec2(sampleAt) - vec2(0.5);
                vec2 clipShift = (pixel - sampleCenter) / EarthMaterialViewport.xy * 2.0;
                vec3 lateral = EarthMaterialUnproject[0].xyz * clipShift.x +
                        EarthMaterialUnproject[1].xyz * clipShift.y;
                vec3 alongRay = EarthMaterialUnproject[2].xyz;
                float normalAlongRay = dot(earthWorldNormal, alongRay);
                if (abs(normalAlongRay) > 0.125 * length(alongRay))
                    earthTerrainDepth -= dot(earthWorldNormal, lateral) / (normalAlongRay * EarthMaterialAdjust.w);
                if (earthTerrainDepth <= 0.0 || earthTerrainDepth >= 1.0) discard;
                gl_FragDepth = earthTerrainDepth;
                vec4 position = EarthMaterialUnproject * vec4(pixel / EarthMaterialViewport.xy * 2.0 - 1.0,
                        earthTerrainDepth * EarthMaterialAdjust.w + (1.0 - EarthMaterialAdjust.w), 1.0);
                vertexPos = position.xyz / position.w;
                earthMaterialFragmentDepth = earthTerrainDepth;
                glColor = glColorRaw;
                NdotU = dot(normal, upVec);
                geoNdotU = NdotU;
                NdotUmax0 = max(NdotU, 0.0);
                earth_map_original_main();
            }
            """;

    /**
     * Only acts when the fragment uses the encoded chunk fade and the vertex holds the constant
     * mc_chunkFade = -1.0 with exactly one chunkFade = mc_chunkFade write. It then returns a copy
     * with that constant changed to 1.0; in every other case the same map comes back.
     */
    static Map<?, String> normalizeNativeTerrainFade(Map<?, String> sources) {
        Object vertexKey = MapPackMaterialTileShaders.key(sources, "VERTEX");
        Object fragmentKey = MapPackMaterialTileShaders.key(sources, "FRAGMENT");
        if (vertexKey == null || fragmentKey == null) return sources;
        String vertex = sources.get(vertexKey);
        String fragment = sources.get(fragmentKey);
        if (vertex == null || fragment == null) return sources;
        String code = MapPackFragmentMask.withoutComments(fragment);
        if (!ENCODED_CHUNK_FADE.matcher(code).find()) return sources;
        String vertexCode = MapPackFragmentMask.withoutComments(vertex);
        Matcher fade = FIXED_FADE.matcher(vertexCode);
        Matcher assignment = FADE_WRITE.matcher(vertexCode);
        // The second assignment.find() must fail, so a vertex stage that writes chunkFade more
        // than once is left alone.
        if (!fade.find() || Float.parseFloat(fade.group(1)) != -1.0F || !assignment.find()
                || !"mc_chunkFade".equals(assignment.group(1).trim()) || assignment.find())
            return sources;
        HashMap<Object, String> changed = new HashMap<>(sources);
        // The offsets come from the comment-stripped text but are applied to the original vertex
        // string, so the two must keep the same character positions.
        changed.put(vertexKey, vertex.substring(0, fade.start(1)) + "1.0"
                + vertex.substring(fade.end(1)));
        return changed;
    }

    /**
     * Returns a new map holding both transformed stages and registers a material profile keyed by
     * their fingerprint. The profile is registered only on success, after every transform step has
     * returned non-null.
     */
    static Map<?, String> install(Map<?, String> sources, Object vertexKey, Object fragmentKey,
            String vertex, String fragment) {
        String code = MapPackFragmentMask.withoutComments(fragment);
        // Requires the lighting calls, the three iris outputs and gbufferModelViewInverse, and
        // rejects any shader that already writes gl_FragDepth or iris_FragData3, which the
        // injected code also uses.
        if (!code.contains("DoLighting(") || !code.contains("DoFoliageColorTweaks(")
                || !code.contains("iris_FragData0") || !code.contains("iris_FragData1")
                || !code.contains("iris_FragData2") || !code.contains("gbufferModelViewInverse")
                || LIVE_ONLY_INPUT.matcher(code).find() || code.contains("gl_FragDepth")
                || code.contains("iris_FragData3")
                || !LIGHTING_INPUTS.stream().allMatch(name -> code.contains(name + " = ")))
            return sources;
        String vertexCode = MapPackFragmentMask.withoutComments(vertex);
        if (!TERRAIN_POSITION.matcher(vertexCode).find()) return sources;
        // Replay cannot supply a per-chunk fade, so a fragment that reads chunkFade must be able
        // to turn it into the vertex stage's fixed constant, or nothing is installed.
        if (CHUNK_FADE.matcher(code).find()) {
            fragment = fixedChunkFade(vertexCode, fragment);
            if (fragment == null) return sources;
        }

        Stages aliased = aliasInputs(vertex, fragment);
        if (aliased == null) return sources;
        String transformedVertex = transformVertex(aliased.vertex());
        String transformedFragment = transformFragment(aliased.fragment());
        if (transformedVertex == null || transformedFragment == null) return sources;
        HashMap<Object, String> changed = new HashMap<>(sources);
        changed.put(vertexKey, transformedVertex);
        changed.put(fragmentKey, transformedFragment);
        // The fingerprint is taken from the final transformed text, so any later edit to these
        // sources would stop them matching this profile.
        MapPackTarget.materialProfile(
                MapPackMaterialTileShaders.fingerprint(transformedVertex, transformedFragment),
                vertexCode.contains("DoWave(") ? WAVING::contains : null);
        return changed;
    }

    /**
     * Swaps the fragment's flat chunkFade input for a const with the vertex constant's literal,
     * for example "const float chunkFade = -1.0;". Returns null unless the vertex holds the
     * constant and assigns it to chunkFade exactly once.
     */
    private static String fixedChunkFade(String vertex, String fragment) {
        Matcher constant = FIXED_FADE.matcher(vertex);
        Matcher write = FADE_WRITE.matcher(vertex);
        Matcher input = FADE_INPUT.matcher(fragment);
        if (!constant.find() || !write.find() || !"mc_chunkFade".equals(write.group(1).trim())
                || write.find() || !input.find()) return null;
        return input.replaceFirst("const float chunkFade = " + constant.group(1) + ";");
    }

    private record Stages(String vertex, String fragment) {}

    /**
     * For each varying, the fragment input is renamed and copied into a plain global of the
     * original name, so replay can overwrite it. The vertex side is renamed to match, keeping the
     * interface linked. Returns null as soon as any varying is missing from either stage.
     */
    private static Stages aliasInputs(String vertex, String fragment) {
        for (String input : VARYINGS) {
            int space = input.indexOf(' ');
            String type = input.substring(0, space);
            String name = input.substring(space + 1);
            String alias = "earthMaterialInput_" + name;
            var declaration = Pattern.compile(
                    "(?m)^(\\h*(?:flat\\h+)?in\\h+)" + type + "\\h+" + name + "\\h*;");
            Matcher match = declaration.matcher(fragment);
            if (!match.find()
                    || !Pattern.compile("\\bout\\s+" + type + "\\s+" + name + "\\s*;")
                            .matcher(vertex).find()) return null;
            // For "vec2 texCoord" this produces "in vec2 earthMaterialInput_texCoord;" followed by
            // "vec2 texCoord = earthMaterialInput_texCoord;", keeping any flat qualifier.
            fragment = match.replaceFirst(
                    "$1" + type + " " + alias + ";\n" + input + " = " + alias + ";");
            // Every whole-word use of the name in the vertex stage is renamed, not only its
            // declaration.
            vertex = vertex.replaceAll("\\b" + name + "\\b", alias);
        }
        return new Stages(vertex, fragment);
    }

    private static String transformVertex(String vertex) {
        var main = MapPackMaterialTileShaders.function(
                MapPackFragmentMask.withoutComments(vertex), "main");
        if (main == null) return null;
        String body = vertex.substring(main.open() + 1, main.close());
        // Capture (mode 1) skips the TAA jitter, so the captured planes are not offset by the
        // per-frame jitter.
        body = JITTER.matcher(body)
                .replaceAll("if (EarthMaterialTileMode != 1) $0");
        // In mode 2, gl_VertexID 0, 1 and 2 give points (0,0), (2,0) and (0,2), mapped to clip
        // (-1,-1), (3,-1) and (-1,3). This is one triangle that covers the whole viewport, and it
        // returns before the pack's vertex code runs.
        return MapPackMaterialTileShaders.withMode(
                vertex.substring(0, main.open() + 1) + """

                if (EarthMaterialTileMode == 2) {
                    vec2 point = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
                    gl_Position = vec4(point * 2.0 - 1.0, 0.0, 1.0);
                    return;
                }
                """ + body + vertex.substring(main.close()));
    }

    /**
     * Splits earth_map_original_main at its base color line. The code after that line becomes the
     * lighting section, with gl_FragCoord.z redirected to earthMaterialFragmentDepth so replay can
     * use the rebuilt depth. main's body is prefixed with the depth setup and the replay branch.
     */
    private static String transformFragment(String fragment) {
        String code = MapPackFragmentMask.withoutComments(fragment);
        var original = MapPackMaterialTileShaders.function(code, "earth_map_original_main");
        var main = MapPackMaterialTileShaders.function(code, "main");
        if (original == null || main == null) return null;
        // The search is limited to the body of earth_map_original_main, so a matching color line
        // in another function is ignored.
        Matcher base = BASE_COLOR.matcher(code).region(original.open() + 1, original.close());
        if (!base.find()) return null;
        String lighting = fragment.substring(base.end(), original.close())
                .replaceAll("\\bgl_FragCoord\\s*\\.\\s*z\\b", "earthMaterialFragmentDepth");
        // Everything after main's opening brace, with the single call replaced by a dispatch that
        // runs capture in mode 1.
        String dispatch = fragment.substring(main.open() + 1).replace(
                "earth_map_original_main();",
                "if (EarthMaterialTileMode == 1) earthCaptureComplementary(); else earth_map_original_main();");
        int insertion = MapPackFragmentMask.directiveInsertion(fragment);
        // The new declarations must land before earth_map_original_main, because the slices taken
        // below are assumed to follow the insertion point.
        if (insertion >= original.declaration()) return null;
        // gl_FragDepth is written on every path, so live and capture passes pass through
        // gl_FragCoord.z unchanged, while replay overwrites it with the reconstructed depth.
        return fragment.substring(0, insertion) + """

                uniform int EarthMaterialTileMode;

                uniform sampler2DArray EarthMaterialPlanes;
                uniform sampler2D EarthMaterialDepth;
                uniform vec4 EarthMaterialTileRect;
                uniform vec4 EarthMaterialViewport;
                uniform vec4 EarthMaterialAdjust;
                uniform mat4 EarthMaterialUnproject;

                layout(location = 4) out vec4 earthTileTangent;
                layout(location = 5) out vec4 earthTileBitangent;
                layout(location = 6) out vec4 earthTileNormal;

                vec4 earthMaterialAlbedo;
                float earthMaterialFragmentDepth;
                """ + fragment.substring(insertion, base.start())
                + "vec4 color = EarthMaterialTileMode == 2 ? earthMaterialAlbedo : texture(tex, texCoord);"
                + lighting + fragment.substring(original.close(), main.declaration())
                + CAPTURE + REPLAY + fragment.substring(main.declaration(), main.open() + 1)
                + """

                    gl_FragDepth = gl_FragCoord.z;
                    earthMaterialFragmentDepth = gl_FragCoord.z;
                    if (EarthMaterialTileMode == 2) {
                        earthReplayComplementary();
                        return;
                    }
                    """ + dispatch;
    }

    private MapPackComplementaryMaterials() {
    }
}
