package example;

import com.mojang.blaze3d.platform.Window;
import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.loader.ClientLoader;
import io.github.lanlara.kltytonui.loader.ClientLoaderForge;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.lwjgl.opengl.GL11;

/** Does the game's and Forge's part of starting the mods, then runs client frames. */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        Minecraft client = new Minecraft(new Window(854, 480, "kltytonui example"));
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        load(modBus, LanlaraUI.class, ClientLoaderForge.class);

        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        List<PreparableReloadListener> listeners = new ArrayList<>();
        modBus.post(new RegisterClientReloadListenersEvent(listeners));
        reload(client, listeners);
        // A later reload, as when the player reloads resource packs.
        reload(client, listeners);

        for (int frame = 0; frame < 60; frame++) {
            client.runAllTasks();
            GL11.glClearColor(0.1F, 0.1F, 0.12F, 1F);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
            client.m_91268_().m_85435_();
        }
        System.out.println("kltytonui themes: " + ClientLoader.themeIdsSnapshot());
        client.m_91268_().close();
    }

    /** Constructs a @Mod class and registers its event bus subscribers on the bus each one names. */
    static void load(IEventBus modBus, Class<?> mod, Class<?>... subscribers) throws ReflectiveOperationException {
        ModList.get().add(mod.getAnnotation(Mod.class).value());
        var constructor = mod.getDeclaredConstructor();
        constructor.setAccessible(true);
        constructor.newInstance();
        for (Class<?> subscriber : subscribers) {
            Mod.EventBusSubscriber marker = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            (marker.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(subscriber);
        }
    }

    /** Prepares each listener in the background and applies it on the client thread. */
    static void reload(Minecraft client, List<PreparableReloadListener> listeners) {
        List<CompletableFuture<Void>> running = new ArrayList<>();
        for (PreparableReloadListener listener : listeners)
            running.add(listener.reload(client.m_91098_(), ForkJoinPool.commonPool(), client::execute));
        CompletableFuture<Void> all = CompletableFuture.allOf(running.toArray(CompletableFuture[]::new));
        while (!all.isDone()) client.runAllTasks();
        all.join();
    }
}
