/*
 * Hooks the head of the shader mod's image-binding call and passes the image unit to
 * MapPackTarget.beforeImageBinding before the binding happens; the other arguments are ignored and
 * the call is never cancelled.
 */
package io.github.lanlara.xaeroearth.client.mixin.shaderpack;

import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackTarget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {"net.coderbot.iris.gl.IrisRenderSystem", "net.irisshaders.iris.gl.IrisRenderSystem"}, remap = false)
abstract class MapPackImageBindingMixin {
    @Inject(method = "bindImageTexture(IIIZIII)V", at = @At("HEAD"))
    private static void earth$rememberImageUnit(int unit, int texture, int level, boolean layered, int layer,
                                         int access, int format, CallbackInfo callback) {
        // Runs for every binding, whether or not a map pass is active.
        MapPackTarget.beforeImageBinding(unit);
    }
}
