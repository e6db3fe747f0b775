/*
 * Runs the Forge client loader on a test mod bus: client setup publishes the built-in theme ids,
 * and a registered reload listener republishes them on each resource reload. A reload with
 * unchanged ids keeps the same published list instance. Adding a pack with a new theme adds
 * exactly one id and makes an open model preview report a rebuild. The `reload` helper drives a
 * listener through a background pool and the client's task queue until it completes.
 */
package io.github.lanlara.kltytonui.loader;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanlara.kltytonui.client.model.ModelRenderService;
import io.github.lanlara.kltytonui.model.ModelSpec;
import io.github.lanlara.kltytonui.spi.KuiModelRenderService;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientLoaderForgeTest {
    @Test
    void reloadsPublishThemeIdsAndLaterReloadsReplaceThemAndInvalidateModels(@TempDir Path pack) throws Exception {
        Minecraft client = new Minecraft(null);
        IEventBus modBus = new IEventBus();
        modBus.register(ClientLoaderForge.class);
        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        // Setup work is enqueued, so ids are published only after `runEnqueuedWork`.
        setup.runEnqueuedWork();
        List<String> loaded = ClientLoader.themeIdsSnapshot();
        assertTrue(loaded.containsAll(List.of("ore", "t16-terminal")), loaded.toString());

        List<PreparableReloadListener> listeners = new ArrayList<>();
        // The loader adds its listener to this list; `reload` uses the first entry.
        modBus.post(new RegisterClientReloadListenersEvent(listeners));
        reload(client, listeners);
        assertSame(loaded, ClientLoader.themeIdsSnapshot(), "unchanged ids keep the same list");

        KuiModelRenderService.Preview preview = ModelRenderService.INSTANCE.create(
                ModelSpec.parse("player", "00000000-0000-0000-0000-000000000001", null, null, null, null));
        preview.tick();
        // The preview is settled, so a later `true` can only come from the reload.
        assertFalse(preview.tick());
        Files.createDirectories(pack.resolve("assets/kltytonui/theme/extra"));
        Files.writeString(pack.resolve("assets/kltytonui/theme/extra/extra.css"), ".extra-theme{}");
        // A second sheet in the same folder adds no id; only the folder whose sheet matches its
        // name counts, so the count grows by one.
        Files.writeString(pack.resolve("assets/kltytonui/theme/extra/notes.css"), "");
        client.m_91098_().addPack(pack);
        reload(client, listeners);
        assertTrue(ClientLoader.themeIdsSnapshot().contains("extra"));
        assertEquals(loaded.size() + 1, ClientLoader.themeIdsSnapshot().size());
        assertTrue(preview.tick(), "a later reload invalidates open model previews");
    }

    /**
     * The common pool does the preparation and `client::execute` queues the apply step. The loop
     * pumps client tasks until the future finishes, and `join` rethrows any failure.
     */
    private static void reload(Minecraft client, List<PreparableReloadListener> listeners) {
        CompletableFuture<Void> done = listeners.get(0).reload(client.m_91098_(), ForkJoinPool.commonPool(), client::execute);
        while (!done.isDone()) client.runAllTasks();
        done.join();
    }
}
