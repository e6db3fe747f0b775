/*
 * Hooks the client mod bus so theme resources are loaded when the client is set up and again on
 * each resource reload. Theme snapshots are built off the applying thread, then handed to
 * ClientLoader. The first reload only publishes its snapshot, while later reloads also drop cached
 * model renders before reloading. The static flag is the only state that the setup and reload
 * callbacks share.
 */
package io.github.lanlara.kltytonui.loader;

import io.github.lanlara.kltytonui.client.model.ModelRenderService;
import io.github.lanlara.kltytonui.dev.debug.ExternalDebugServer;
import io.github.lanlara.kltytonui.forge.ResourceService;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "kltytonui", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientLoaderForge {
    /**
     * Starts true and is cleared by the first reload, so only the first reload skips cache
     * invalidation.
     */
    private static boolean initialResourceReload = true;

    private ClientLoaderForge() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Queued work runs later on the loader's main-thread queue, not inside this event handler.
        event.enqueueWork(() -> {
            ExternalDebugServer.startIfEnabled();
            ClientLoader.reloadResources();
        });
    }

    @SubscribeEvent
    public static void registerResourceReloadListener(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(new SimplePreparableReloadListener<ClientLoader.ThemeResourceSnapshot>() {
            @Override
            protected ClientLoader.ThemeResourceSnapshot m_5944_(ResourceManager resourceManager, ProfilerFiller profiler) {
                return ClientLoader.prepareThemeSnapshot(ResourceService.listThemeResourcePaths(resourceManager));
            }

            @Override
            protected void m_5787_(ClientLoader.ThemeResourceSnapshot snapshot, ResourceManager resourceManager, ProfilerFiller profiler) {
                // The first reload only publishes the snapshot, with no render cache to invalidate
                // yet.
                if (initialResourceReload) {
                    initialResourceReload = false;
                    ClientLoader.publishThemeSnapshot(snapshot);
                    return;
                }
                // Later reloads queue invalidation and reload through the Minecraft object's
                // execute, so the cache is cleared before the new snapshot loads.
                Minecraft.m_91087_().execute(() -> {
                    ModelRenderService.invalidate();
                    ClientLoader.reloadResources(snapshot);
                });
            }
        });
    }

}
