// Stand-in for Iris's shader creation: a program named as given, from its patched sources.
package net.irisshaders.iris.pipeline.programs;

import java.util.Map;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.minecraft.client.renderer.ShaderInstance;

public final class ShaderCreator {
    private ShaderCreator() {}

    public static ShaderInstance create(String name, Map<PatchShaderType, String> sources) {
        return new ShaderInstance(name, sources.get(PatchShaderType.VERTEX), sources.get(PatchShaderType.FRAGMENT));
    }
}
