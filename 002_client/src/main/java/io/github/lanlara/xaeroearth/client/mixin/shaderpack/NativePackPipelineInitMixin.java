/*
 * Marks the Iris pipeline that belongs to the map pack as having its block ids already set up
 * whenever it begins level rendering.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
abstract class NativePackPipelineInitMixin {
    @Shadow private boolean initializedBlockIds;

    @Inject(method = "beginLevelRendering", at = @At("HEAD"))
    private void earth$useActivePackMaterials(CallbackInfo callback) {
        // The identity check limits this to the pipeline MapPackTarget holds. Every other pipeline
        // keeps its own flag.
        if (MapPackTarget.pipeline() == this) {
            initializedBlockIds = true;
        }
    }
}
