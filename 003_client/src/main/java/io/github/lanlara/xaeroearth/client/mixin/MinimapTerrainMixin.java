/*
 * Injects into Xaero's minimap framebuffer renderer. In renderChunksToFBO, just before the
 * CHUNK_GRID option is read, NativeMinimapTerrain draws into the scaling framebuffer. On return,
 * the rotation framebuffer's filter is switched to nearest while terrain is painted and back to
 * linear once it is not, then pending markers are finished. The filter changes only on these
 * transitions, never every frame.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.graphics.ImprovedFramebuffer;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.render.MinimapRenderer;
import xaero.hud.minimap.module.MinimapSession;

@Pseudo
@Mixin(targets = "xaero.common.minimap.render.MinimapFBORenderer", remap = false)
public abstract class MinimapTerrainMixin {
    @Shadow private ImprovedFramebuffer scalingFramebuffer;
    @Shadow private ImprovedFramebuffer rotationFramebuffer;
    /**
     * Framebuffer this mixin switched to nearest filtering, kept so the change is made once and
     * can be undone.
     */
    @Unique private ImprovedFramebuffer earth$filteredFramebuffer;

    @Inject(method = "renderChunksToFBO",
            at = @At(value = "FIELD", target = "Lxaero/hud/minimap/common/config/option/MinimapProfiledConfigOptions;CHUNK_GRID:Lxaero/lib/common/config/option/RangeConfigOption;"))
    private void earth$terrain(MinimapSession session, PoseStack pose, MinimapProcessor minimap,
                               Vec3 cameraPos, ResourceKey<Level> dimension, double dimensionScale,
                               int viewWidth, float partialTicks, int light, boolean useWorldMap,
                               boolean lockedNorth, int shape, double sine,
                               double cosine, boolean cave, CustomVertexConsumers buffers,
                               CallbackInfo callback) {
        // Nothing is drawn while Xaero has no scaling framebuffer.
        if (scalingFramebuffer != null) {
            // The zoom is read by casting through Object to MinimapRenderer, the type the mixin
            // instance has at run time.
            NativeMinimapTerrain.draw(scalingFramebuffer, cameraPos, ((MinimapRenderer) (Object) this).getZoom(),
                    viewWidth, dimension, cave, lockedNorth, shape, sine, cosine);
        }
    }

    @Inject(method = "renderChunksToFBO", at = @At("RETURN"))
    private void earth$finish(CallbackInfo callback) {
        // If Xaero replaced the rotation framebuffer, the old one is forgotten without being
        // restored, so the new one gets its filter set.
        if (rotationFramebuffer != earth$filteredFramebuffer) earth$filteredFramebuffer = null;
        if (rotationFramebuffer != null && NativeMinimapTerrain.painted()) {
            if (earth$filteredFramebuffer == null) {
                rotationFramebuffer.m_83936_(GL11.GL_NEAREST);
                earth$filteredFramebuffer = rotationFramebuffer;
            }
        } else if (earth$filteredFramebuffer != null) {
            earth$filteredFramebuffer.m_83936_(GL11.GL_LINEAR);
            earth$filteredFramebuffer = null;
        }
        // Runs on every return, painted or not.
        NativeMinimapTerrain.finishMarkers();
    }
}
