/*
 * Immutable bundle of a pose stack, a model spec and a target rectangle, passed to Preview.render.
 */
package io.github.lanlara.kltytonui.spi;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.kltytonui.model.ModelSpec;

public record KuiModelRenderRequest(PoseStack poseStack, ModelSpec spec,
                                    float x, float y, float width, float height) {
}
