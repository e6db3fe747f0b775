/*
 * Forwards a frame's submitted render nodes to the shared RenderService instance, which dispatches
 * its native features.
 */
package io.github.lanlara.xaeroearth.client.render.entity;

import io.github.lanlara.kltytonui.neoforge.RenderService;

import net.minecraft.client.renderer.SubmitNodeStorage;

final class NativeEntityFeatures {
    static void dispatch(SubmitNodeStorage nodes) {
        RenderService.INSTANCE.dispatchNativeFeatures(nodes);
    }

    private NativeEntityFeatures() {
    }
}
