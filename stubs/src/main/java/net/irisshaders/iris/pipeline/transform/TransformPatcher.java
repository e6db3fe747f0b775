// Stand-in for Iris's patching of pack sources into the game's shader interface, by stage. The stand-in's packs are
// written against that interface (core GLSL 150, ModelViewMat, ProjMat), so their text stays as written.
package net.irisshaders.iris.pipeline.transform;

import java.util.EnumMap;
import java.util.Map;

public final class TransformPatcher {
    private TransformPatcher() {}

    public static Map<PatchShaderType, String> patchVanilla(String vertex, String fragment) {
        Map<PatchShaderType, String> sources = new EnumMap<>(PatchShaderType.class);
        sources.put(PatchShaderType.VERTEX, vertex);
        sources.put(PatchShaderType.FRAGMENT, fragment);
        return sources;
    }
}
