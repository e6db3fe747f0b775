package example;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.ftb.mods.ftbchunks.client.map.MapDimension;
import dev.ftb.mods.ftbteams.api.Team;
import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.layout.Position;
import io.github.lanlara.kltytonui.loader.ClientLoader;
import io.github.lanlara.kltytonui.loader.ClientLoaderForge;
import io.github.lanlara.kltytonui.render.Operation;
import io.github.lanlara.kltytonui.render.ScreenDocumentCache;
import io.github.lanlara.kltytonui.task.FrameScheduler;
import io.github.lanlara.kltytonui.task.MouseMoveEngine;
import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import javax.imageio.ImageIO;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.file.RegionDetection;
import xaero.map.gui.GuiMap;

/** Does the game's and Forge's part of starting the mods, then runs client frames. */
public final class Start {
    private Start() {}

    private static Position pointer = new Position(0, 0);

    /** An FTB team and a Waystones waystone, as those mods hand them over. */
    private record Crew(UUID getId, Component getColoredName) implements Team {}

    private record Stone(UUID getWaystoneUid, ResourceKey<Level> getDimension, BlockPos getPos, Component getName)
            implements Waystone {}

    public static void main(String[] args) throws Exception {
        Minecraft client = new Minecraft(new Window(854, 480, "kltytonui example"));
        client.f_91069_ = new File("run");
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        load(modBus, LanlaraUI.class, ClientLoaderForge.class);
        load(modBus, EarthClient.class);

        FMLClientSetupEvent setup = new FMLClientSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        List<PreparableReloadListener> listeners = new ArrayList<>();
        modBus.post(new RegisterClientReloadListenersEvent(listeners));
        reload(client, listeners);
        // A later reload, as when the player reloads resource packs.
        reload(client, listeners);

        // A singleplayer world: its level and player, Xaero's map of it with two regions in the save,
        // an FTB claim and an activated waystone.
        ClientLevel level = new ClientLevel();
        LocalPlayer player = new LocalPlayer(client, level);
        level.m_104627_(1, player);
        client.f_91073_ = level;
        client.f_91074_ = player;
        // Stone ground with a one-block trench at x 4 and a one-block step up from x 8; the player walks to 14, 65, 2.
        for (int x = -8; x <= 24; x++)
            for (int z = -8; z <= 8; z++)
                for (int y = 60; y <= (x == 4 ? 62 : x >= 8 ? 64 : 63); y++) level.m_46597_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_());
        player.m_6034_(0.5, 64, 0.5);
        PlayerNavigation.start(new BlockPos(14, 65, 2));
        client.singleplayerServer = new IntegratedServer();
        MapProcessor map = new MapProcessor();
        map.follow(level, "example", "main");
        new WorldMapSession(map);
        map.getMapWorld().getCurrentDimension().addWorldSaveRegionDetection(new RegionDetection(0, 0));
        map.getMapWorld().getCurrentDimension().addWorldSaveRegionDetection(new RegionDetection(3, -2));
        MapDimension claims = new MapDimension();
        claims.claim(0, 0, new Crew(UUID.randomUUID(), Component.m_237113_("Example crew")));
        MapDimension.setCurrent(claims);
        WaystonesAPI.activate(player, new Stone(UUID.randomUUID(), Level.f_46428_, new BlockPos(8, 64, 8), Component.m_237113_("Spawn")));
        Camera camera = new Camera();
        Document page = Document.create("example/page.html");

        for (int frame = 0; frame < 60 || PlayerNavigation.active() && frame < 400; frame++) {
            client.runAllTasks();
            level.m_104804_();
            for (TickEvent.Phase phase : TickEvent.Phase.values()) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
            map.getMapSaveLoad().run();
            camera.m_90575_(level, player, false, false, 0F);
            MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0, player.m_146908_(), player.m_146909_()));
            if (frame == 4) page.setViewportZoom(1.25);
            if (frame == 5) click(page.getElementById("button"));
            if (frame == 6) click(page.getElementById("switcher"));
            if (frame == 7) click(find(page.body, "t16-terminal"));
            kuiFrame(client);
            client.m_91268_().m_85435_();
        }
        System.out.println("kltytonui themes: " + ClientLoader.themeIdsSnapshot() + ", body class after picking one: " + page.body.getAttribute("class"));
        System.out.println("kltytonui page script: the button reads '" + page.getElementById("button").getTextContent() + "'");
        System.out.println("kltytonui table: cell widths " + page.getElementById("first").getBoundingClientRect().width
                + " and " + page.getElementById("second").getBoundingClientRect().width);
        System.out.println("kltytonui zoom HUD: " + Document.get("devtools/zoom-hud.html").get(0).getElementById("kui-zoom-hud").getAttribute("class")
                + "; model previews drew " + client.m_91269_().m_110104_().drawnVertices().size() + " vertices");
        if (List.of(args).contains("--screenshot")) screenshot(client.m_91385_(), new File("run/example.png"));
        MapScope scope = MapScope.selected(map);
        System.out.println("xaeroearth: region 0,0 loaded from the save " + map.getLeafMapRegion(Integer.MAX_VALUE, 0, 0, true).isLoaded()
                + ", FTB claims " + FtbClaimsOverlay.forMap(scope) + ", waystone marks " + WaystonesOverlay.forMap(scope));
        System.out.println("xaeroearth navigation: " + PlayerNavigation.lastEndReason() + " at " + player.m_20182_());
        worldMap(client, level, player, map, List.of(args).contains("--screenshot"));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.m_91268_().close();
    }

    /**
     * Opens Xaero's world map over hills, water and trees around the player, with a pig beside him, and runs its
     * frames as the game does: the screen renders (asking for its regions) and its render hook, which
     * GuiMapRenderMixin joins, draws the map in 3D into the game window; a click feeds the pointer hook
     * (GuiMapPointerMixin) and the terrain under it is picked.
     */
    static void worldMap(Minecraft client, ClientLevel level, LocalPlayer player, MapProcessor map, boolean screenshot) throws Exception {
        for (int x = -96; x < 96; x++)
            for (int z = -64; z < 64; z++) {
                if (x >= -8 && x <= 24 && z >= -8 && z <= 8) continue;
                int top = 62 + (int) Math.round(4 * Math.sin(x * 0.09) + 3 * Math.cos(z * 0.13) + 2 * Math.sin((x + z) * 0.05));
                level.m_46597_(new BlockPos(x, top, z), (Math.abs(x) + z) % 41 == 0 ? Blocks.f_50069_.m_49966_() : Blocks.f_50440_.m_49966_());
                for (int y = top + 1; y <= 60; y++) level.m_46597_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_());
                if (top > 61 && Math.floorMod(x * 7 + z * 13, 97) == 0)
                    for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int y = top + 2; y <= top + 3; y++)
                        level.m_46597_(new BlockPos(x + dx, y, z + dz), Blocks.f_50050_.m_49966_());
            }
        Entity pig = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("minecraft", "pig")).m_20615_(level);
        pig.m_6034_(player.m_20185_() + 6, 64, player.m_20189_() + 3);
        level.m_104627_(2, pig);
        GuiMap screen = new GuiMap(null, null, map, player);
        screen.f_96543_ = client.m_91385_().f_83915_;
        screen.f_96544_ = client.m_91385_().f_83916_;
        client.m_91152_(screen);
        Vec3 picked = null;
        for (int frame = 0; frame < 90; frame++) {
            client.runAllTasks();
            screen.m_88315_(new GuiGraphics(), 0, 0, 0);
            // What GuiMapRenderMixin's handler runs, with the screen's camera (opened at the player) and zoom.
            NativeMapTerrain.render(screen, player.m_20185_(), player.m_20189_(), 3, 0);
            map.getMapSaveLoad().run();
            if (frame == 60) {
                screen.m_6375_(427, 240, 0);
                NativeMapTerrain.updatePointer(screen, 427, 240);
            }
            if (frame > 60 && EarthMapProjection.pick(screen, 427, 240) != null) picked = EarthMapProjection.pick(screen, 427, 240);
            RenderTarget main = client.m_91385_();
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            client.m_91268_().m_85435_();
            Thread.sleep(10);
        }
        if (screenshot) screenshot(client.m_91385_(), new File("run/xaeroearth-map.png"));
        System.out.println("xaeroearth world map: drawn in 3D " + NativeMapTerrain.active() + ", terrain under the centre of the screen " + picked);
    }

    /** kltytonui's part of a frame: its scheduler and pointer, then each page painted through its cache into the main target, shown in the window. */
    static void kuiFrame(Minecraft client) {
        FrameScheduler.tick();
        MouseMoveEngine.poll(() -> pointer);
        RenderTarget main = client.m_91385_();
        main.m_83931_(0.1F, 0.1F, 0.12F, 1F);
        main.m_83954_(false);
        main.m_83947_(true);
        for (Document document : Document.getAll()) {
            ScreenDocumentCache.attach(document);
            document.render(new PoseStack());
        }
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    }

    /** Moves the pointer to the middle of the element and clicks there. */
    static void click(Element element) {
        Element.DOMRect box = element.getBoundingClientRect();
        double zoom = element.document.getViewport().zoom();
        pointer = new Position((box.x + box.width / 2) * zoom, (box.y + box.height / 2) * zoom);
        MouseMoveEngine.poll(() -> pointer);
        Operation.onMouseButton(pointer, 0, true);
        Operation.onMouseButton(pointer, 0, false);
    }

    /** The theme switcher's row for the theme. */
    static Element find(Element root, String themeId) {
        if (themeId.equals(root.getAttribute("data-theme-id"))) return root;
        for (Element child : root.children) if (find(child, themeId) instanceof Element found) return found;
        return null;
    }

    static void screenshot(RenderTarget target, File file) throws java.io.IOException {
        int w = target.f_83915_, h = target.f_83916_;
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255);
            }
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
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
