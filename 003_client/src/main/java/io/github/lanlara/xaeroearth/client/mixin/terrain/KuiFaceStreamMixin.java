/*
 * Hooks the baker's vertex stream so that QuadCapture writes material data for each quad and can
 * replace the index pattern that quad reads.
 */
package io.github.lanlara.xaeroearth.client.mixin.terrain;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.lanlara.xaeroearth.client.chunkmap.geometry.QuadCapture;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker$VertexStream", remap = false)
abstract class KuiFaceStreamMixin {
    /**
     * Runs at the start of quad, so it sees the vertex buffer before the stream reads any of it.
     */
    @Inject(method = "quad", at = @At("HEAD"))
    private void earth$faceMaterial(ByteBuffer vertices, CallbackInfo callback) {
        QuadCapture.writeMaterial(vertices);
    }

    /**
     * QuadCapture may return a different index array than TRIANGLE_VERTICES; require = 0 lets
     * loading go on if the field access is not found.
     */
    @ModifyExpressionValue(
            method = "quad",
            at = @At(
                    value = "FIELD",
                    target = "Lio/github/lanlara/kltytonui/chunkmap/KuiChunkMeshBaker;TRIANGLE_VERTICES:[I"
            ),
            require = 0
    )
    private int[] earth$quadPacket(int[] original) {
        return QuadCapture.vertices(original);
    }
}
