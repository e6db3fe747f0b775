// Stand-in for Iris's shaders of a pipeline by key; a key whose program the pack lacks has none.
package net.irisshaders.iris.pipeline.programs;

import java.util.Map;
import net.minecraft.client.renderer.ShaderInstance;

public class ShaderMap {
    private final Map<ShaderKey, ShaderInstance> shaders;

    public ShaderMap(Map<ShaderKey, ShaderInstance> shaders) {
        this.shaders = shaders;
    }

    public ShaderInstance getShader(ShaderKey key) {
        return shaders.get(key);
    }
}
