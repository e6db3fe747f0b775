/*
 * Hands out two shared services: one GlRenderService made when the class is first initialised and
 * returned on every render() call, and the ModelRenderService singleton.
 */
package io.github.lanlara.kltytonui.spi;

import io.github.lanlara.kltytonui.client.model.ModelRenderService;
import io.github.lanlara.kltytonui.render.GlRenderService;

/** The services the mod provides to its elements and caches. */
public final class KuiServices {
    private static final KuiRenderService RENDER = new GlRenderService();

    private KuiServices() {
    }

    public static KuiModelRenderService models() {
        return ModelRenderService.INSTANCE;
    }

    public static KuiRenderService render() {
        return RENDER;
    }
}
