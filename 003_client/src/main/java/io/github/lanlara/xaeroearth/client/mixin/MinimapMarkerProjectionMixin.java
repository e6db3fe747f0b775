/*
 * Hooks Xaero's minimap element map renderer so markers follow NativeMinimapTerrain's projection.
 * Each transformAndRenderForRenderer call first stores the projected point, then the two
 * ModifyVariable handlers replace the locals at indices 25 and 27 with its x and y as they are
 * stored. afterRender paints the terrain labels with the view's half-width. The target is named as
 * a string with @Pseudo and remap off, so it is not resolved against Minecraft mappings.
 */
package io.github.lanlara.xaeroearth.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;

import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderer;

@Pseudo
@Mixin(targets = "xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler", remap = false)
public abstract class MinimapMarkerProjectionMixin {
    /**
     * Shadowed renderer field passed to paintLabels as the half-width of the view.
     */
    @Shadow private float halfWView;
    /**
     * Set at the head of each call and read by the ModifyVariable handlers in the same call; null
     * keeps the values Xaero computed.
     */
    @Unique private Vector3f earth$point;

    @Inject(method = "afterRender", at = @At("HEAD"))
    private void earth$annotationLabels(PoseStack pose, MinimapElementRenderInfo info,
                                        MultiBufferSource.BufferSource buffers, CallbackInfo callback) {
        // Labels go through font.m_92750_ on the renderer's pose stack with a fixed colour.
        NativeMinimapTerrain.paintLabels(halfWView, (font, text, x, y) ->
                font.m_92750_(pose, text, x, y, 0xFFE9F8FF));
    }

    @Inject(method = "transformAndRenderForRenderer", at = @At("HEAD"))
    private void earth$project(Object element, double x, double y, double z,
                               MinimapElementRenderer<?, ?> renderer, Object context,
                               int index, double depth, MinimapElementRenderInfo info,
                               PoseStack pose, MultiBufferSource.BufferSource buffers,
                               CallbackInfoReturnable<Boolean> callback) {
        // Recomputed for every element, so one element's point never carries over to the next.
        earth$point = NativeMinimapTerrain.projectMarker(x, y, z);
    }

    // Markers whose projection is not finite are pushed far off the minimap.
    @ModifyVariable(method = "transformAndRenderForRenderer", index = 25, at = @At("STORE"))
    private double earth$markerX(double original) {
        Vector3f point = earth$point;
        // Null keeps the original x; NaN or infinity gives 100000.
        return point == null ? original : Float.isFinite(point.x) ? point.x : 100_000.0D;
    }

    @ModifyVariable(method = "transformAndRenderForRenderer", index = 27, at = @At("STORE"))
    private double earth$markerY(double original) {
        Vector3f point = earth$point;
        // Same rule for the y local at index 27.
        return point == null ? original : Float.isFinite(point.y) ? point.y : 100_000.0D;
    }
}
