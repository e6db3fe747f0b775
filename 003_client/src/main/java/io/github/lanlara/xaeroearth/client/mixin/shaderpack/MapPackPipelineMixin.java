/*
 * Makes the shader mod's pipeline manager hand out MapPackTarget's pipeline instead of its own
 * whenever one is set, covering both the nullable getter and the Optional getter. With no map
 * pipeline, both methods run unchanged.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = {"net.irisshaders.iris.pipeline.PipelineManager", "net.coderbot.iris.pipeline.PipelineManager"},
        remap = false)
abstract class MapPackPipelineMixin {
    @Inject(method = "getPipelineNullable", at = @At("HEAD"), cancellable = true, require = 0)
    private void earth$pipeline(CallbackInfoReturnable<Object> result) {
        Object pipeline = MapPackTarget.pipeline();
        if (pipeline != null) result.setReturnValue(pipeline);
    }

    @Inject(method = "getPipeline()Ljava/util/Optional;", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void earth$optionalPipeline(CallbackInfoReturnable<Optional<?>> result) {
        Object pipeline = MapPackTarget.pipeline();
        // Optional.of would throw on null, which the check excludes; both getters thus report the
        // same map pipeline.
        if (pipeline != null) result.setReturnValue(Optional.of(pipeline));
    }
}
