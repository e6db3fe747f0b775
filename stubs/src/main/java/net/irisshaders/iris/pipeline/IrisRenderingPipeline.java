// Stand-in for Iris's rendering pipeline of a pack: its terrain shaders, patched and created as Iris does, and the
// phase of the level render it is in. The stand-in's pipeline has no shadow pass and no render targets of its own: its
// programs draw straight into the game's main target, bound when the level render begins.
package net.irisshaders.iris.pipeline;

import java.util.EnumMap;
import java.util.Map;
import net.irisshaders.iris.mixin.LevelRendererAccessor;
import net.irisshaders.iris.pipeline.programs.ShaderCreator;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.ShaderMap;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

public class IrisRenderingPipeline {
    private final Map<ShaderKey, ShaderInstance> programs = new EnumMap<>(ShaderKey.class);
    private final ShaderMap shaders = new ShaderMap(programs);
    private WorldRenderingPhase phase = WorldRenderingPhase.NONE;
    private boolean rendering;

    public IrisRenderingPipeline(ProgramSet programs) {
        for (ShaderKey key : ShaderKey.values()) {
            String vertex = programs.source(key.program, "vsh"), fragment = programs.source(key.program, "fsh");
            if (vertex != null && fragment != null)
                this.programs.put(key, ShaderCreator.create(key.program, TransformPatcher.patchVanilla(vertex, fragment)));
        }
    }

    public ShaderMap getShaderMap() {
        return shaders;
    }

    public WorldRenderingPhase getPhase() {
        return phase;
    }

    public void setPhase(WorldRenderingPhase phase) {
        this.phase = phase;
    }

    public void beginLevelRendering() {
        rendering = true;
        phase = WorldRenderingPhase.NONE;
        Minecraft.m_91087_().m_91385_().m_83947_(true);
    }

    public void renderShadows(LevelRendererAccessor levelRenderer, Camera camera) {
        if (!rendering) throw new IllegalStateException("Shadows outside the level render");
    }

    public void beginHand() {
        phase = WorldRenderingPhase.NONE;
    }

    public void beginTranslucents() {
        phase = WorldRenderingPhase.TERRAIN_TRANSLUCENT;
    }

    public void finalizeLevelRendering() {
        rendering = false;
        phase = WorldRenderingPhase.NONE;
    }

    public void destroy() {
        for (ShaderInstance shader : programs.values()) shader.close();
    }
}
