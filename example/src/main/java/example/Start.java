package example;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.ftb.mods.ftbchunks.client.map.MapDimension;
import dev.ftb.mods.ftbteams.api.Team;
import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.loader.ClientFrameForge;
import io.github.lanlara.kltytonui.loader.ClientLoader;
import io.github.lanlara.kltytonui.loader.ClientLoaderForge;
import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;
import io.github.lanlara.xaeroearth.client.navigation.NavigationTrace;
import io.github.lanlara.xaeroearth.client.render.navigation.NavigationRenderer;
import io.github.lanlara.xaeroearth.client.ui.MapContextActions;
import io.github.lanlara.xaeroearth.client.ui.NativeMapInput;
import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.ui.NativeMapSkin;
import io.github.lanlara.xaeroearth.client.ui.NativeMinimapTerrain;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;
import net.minecraft.client.renderer.MultiBufferSource;
import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.gui.GuiMinimapViewSettings;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderer;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;
import xaero.hud.minimap.module.MinimapSession;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import java.awt.image.BufferedImage;
import com.lanlara.companioncall.api.client.CompanionMapApi;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import java.io.File;
import java.lang.reflect.Field;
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
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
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
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.file.RegionDetection;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;
import xaero.map.gui.dropdown.rightclick.RightClickOption;
import xaeroplus.Globals;
import xaeroplus.feature.render.ellipse.AbstractEllipseDrawFeature;
import xaeroplus.feature.render.ellipse.Ellipse;
import xaeroplus.feature.render.highlight.DirectChunkHighlightDrawFeature;
import xaeroplus.feature.render.line.AbstractLineDrawFeature;
import xaeroplus.feature.render.line.Line;
import xaeroplus.settings.Settings;

/** Does the game's and Forge's part of starting the mods, then runs client frames. */
public final class Start {
    private Start() {}

    /** An FTB team and a Waystones waystone, as those mods hand them over. */
    private record Crew(UUID getId, Component getColoredName) implements Team {}

    private record Stone(UUID getWaystoneUid, ResourceKey<Level> getDimension, BlockPos getPos, Component getName)
            implements Waystone {}

    public static void main(String[] args) throws Exception {
        Minecraft client = new Minecraft(new Window(854, 480, "kltytonui example"));
        client.f_91069_ = new File("run");
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        load(modBus, LanlaraUI.class, ClientLoaderForge.class, ClientFrameForge.class);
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
        String zoomHud = null;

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
            if (frame == 4) zoomHud = Document.get("devtools/zoom-hud.html").get(0).getElementById("kui-zoom-hud").getAttribute("class");
            client.m_91268_().m_85435_();
        }
        System.out.println("kltytonui themes: " + ClientLoader.themeIdsSnapshot() + ", body class after picking one: " + page.body.getAttribute("class"));
        System.out.println("kltytonui page script: the button reads '" + page.getElementById("button").getTextContent() + "'");
        System.out.println("kltytonui table: cell widths " + page.getElementById("first").getBoundingClientRect().width
                + " and " + page.getElementById("second").getBoundingClientRect().width);
        System.out.println("kltytonui zoom HUD: " + zoomHud + "; model previews drew " + client.m_91269_().m_110104_().drawnVertices().size() + " vertices");
        if (List.of(args).contains("--screenshot")) screenshot(client.m_91385_(), new File("run/example.png"));
        MapScope scope = MapScope.selected(map);
        System.out.println("xaeroearth: region 0,0 loaded from the save " + map.getLeafMapRegion(Integer.MAX_VALUE, 0, 0, true).isLoaded()
                + ", FTB claims " + FtbClaimsOverlay.forMap(scope) + ", waystone marks " + WaystonesOverlay.forMap(scope));
        System.out.println("xaeroearth navigation: " + PlayerNavigation.lastEndReason() + " at " + player.m_20182_());
        worldMap(client, level, player, map, List.of(args).contains("--screenshot"));
        minimap(client, player, map, List.of(args).contains("--screenshot"));
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.m_91268_().close();
    }

    /**
     * Opens Xaero's world map over hills, water and trees around the player, with his companion pig beside him, a Create
     * contraption turning over the ground and XaeroPlus drawings, and runs its frames as the game does: the screen (as the
     * game loads it, with the mixins' hooks) draws the map in 3D, claims, drapes and marks, then its GUI layer. The player
     * right-clicks and picks menu entries: he draws a line, an area and a freehand stroke, adds a note, measures, toggles
     * fast terrain, selects and sends his companion, and asks to be guided; late frames show XaeroPlus's transparent
     * background over the world's sky.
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
        pig.m_20234_(2);
        level.m_104627_(2, pig);
        CompanionMapApi.sync(level, pig);
        AbstractContraptionEntity contraption = new AbstractContraptionEntity(level);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            contraption.getContraption().getBlocks().put(new BlockPos(x, 0, z), new StructureTemplate.StructureBlockInfo(new BlockPos(x, 0, z), Blocks.f_50069_.m_49966_(), null));
        contraption.m_6034_(player.m_20185_() - 10, 70, player.m_20189_() - 6);
        contraption.m_20234_(3);
        level.m_104627_(3, contraption);
        AbstractLineDrawFeature lines = new AbstractLineDrawFeature();
        lines.lines().put(new Line(-40, 20, 40, 28), 0xFFFFD000);
        AbstractEllipseDrawFeature rings = new AbstractEllipseDrawFeature();
        rings.ellipses().put(new Ellipse(-30, -20, 10, 10), 0xFF40C0FF);
        DirectChunkHighlightDrawFeature areas = new DirectChunkHighlightDrawFeature();
        areas.chunkHighlights().put((long) 1 << 32 | -3 & 0xFFFFFFFFL, 0x90FF30FFL);
        Globals.drawManager.registry().addAll(List.of(lines, rings, areas));
        GuiMap screen = new LoadedGuiMap(map, player);
        screen.m_6575_(client, client.m_91385_().f_83915_, client.m_91385_().f_83916_);
        client.m_91152_(screen);
        Vec3 picked = null;
        List<String> menu = null;
        GuiGraphics graphics = new GuiGraphics();
        int mouseX = 427, mouseY = 240;
        String tooltip = null;
        for (int frame = 0; frame < 140; frame++) {
            client.runAllTasks();
            for (TickEvent.Phase phase : TickEvent.Phase.values()) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
            contraption.m_146922_(frame * 2F);
            switch (frame) {
                // The pointer rests on Xaero's caves button, which the skin shows a tooltip for.
                case 50 -> {
                    mouseX = 10;
                    mouseY = screen.f_96544_ - 30;
                }
                case 59 -> {
                    tooltip = Document.get("xaeroearth/skin/map.html").get(0).getElementById("xaeroearth-tooltip").getTextContent();
                    mouseX = 427;
                    mouseY = 240;
                }
                case 60 -> screen.m_6375_(427, 240, 0);
                case 62 -> {
                    screen.rightClick(427, 240);
                    menu = screen.getRightClickOptions().stream().map(option -> option.getDisplayName().getString()).toList();
                    choose(screen, 427, 240, "xaeroearth.marks.line");
                    click(screen, 520, 280);
                    click(screen, 620, 230);
                    choose(screen, 620, 230, "xaeroearth.marks.finish");
                }
                case 63 -> {
                    choose(screen, 300, 300, "xaeroearth.marks.area");
                    click(screen, 380, 330);
                    click(screen, 330, 400);
                    choose(screen, 330, 400, "xaeroearth.marks.finish");
                }
                case 64 -> {
                    choose(screen, 427, 240, "xaeroearth.marks.freehand");
                    screen.m_6375_(mouseX = 180, mouseY = 150, 0);
                }
                case 65, 66, 67 -> mouseX += 25;
                case 68 -> screen.m_6348_(mouseX, mouseY += 20, 0);
                case 69 -> {
                    choose(screen, 500, 170, "xaeroearth.marks.note");
                    type(client, "Camp");
                    choose(screen, 250, 220, "xaeroearth.ruler.start");
                    mouseX = 330;
                    mouseY = 330;
                }
                case 72 -> choose(screen, 330, 330, "xaeroearth.ruler.finish");
                case 73 -> {
                    choose(screen, 427, 240, "xaeroearth.map.quality.off");
                    choose(screen, 427, 240, "xaeroearth.map.quality.on");
                }
                case 74 -> {
                    Vector3f portrait = NativeMapTerrain.camera().project(pig.m_20185_(), pig.m_20186_() + pig.m_20206_(), pig.m_20189_());
                    click(screen, portrait.x, portrait.y);
                    click(screen, 480, 330);
                }
                case 76 -> choose(screen, 520, 300, "xaeroearth.navigation.guide");
                case 100 -> Settings.REGISTRY.transparentWorldmapBackgroundSetting.setValue(true);
                default -> {
                }
            }
            if (frame > 60 && EarthMapProjection.pick(screen, 427, 240) != null && picked == null) picked = EarthMapProjection.pick(screen, 427, 240);
            RenderTarget main = client.m_91385_();
            // What the level's render leaves behind the screen: here only the sky.
            main.m_83931_(0.45F, 0.65F, 0.95F, 1F);
            main.m_83954_(false);
            main.m_83947_(true);
            graphics.drawn.clear();
            screen.m_88315_(graphics, mouseX, mouseY, 0);
            map.getMapSaveLoad().run();
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            client.m_91268_().m_85435_();
            Thread.sleep(10);
        }
        if (screenshot) screenshot(client.m_91385_(), new File("run/xaeroearth-map.png"));
        System.out.printf("xaeroearth XaeroPlus transparent background: map corner pixel #%06x, the sky behind the map #73a6f2%n", pixel(client.m_91385_(), new Vector3f()));
        System.out.println("xaeroearth world map: drawn in 3D " + NativeMapTerrain.active() + ", terrain under the centre of the screen " + picked);
        System.out.println("xaeroearth map menu at the centre: " + menu);
        System.out.println("xaeroearth skinned map screen: " + screen.m_6702_().size() + " Xaero buttons on the skin's elements, tooltip over the caves button '" + tooltip + "'");
        System.out.println("xaeroearth marks in run/xaeroearth/annotations/maps.json: " + MapAnnotations.saved(MapScope.selected(map)).stream()
                .map(mark -> mark.kind() + (mark.text().isEmpty() ? "" : " '" + mark.text() + "'")).toList() + "; drawn over the map: " + graphics.drawn);
        Vector3f moving = NativeMapTerrain.camera().project(contraption.m_20185_(), 71, contraption.m_20189_());
        System.out.printf("xaeroearth Create contraption over the map at %.0f, 70, %.0f: pixel #%06x; companion orders: %s%n",
                contraption.m_20185_(), contraption.m_20189_(), pixel(client.m_91385_(), moving), CompanionMapApi.ORDERS);
        // XaeroPlus's palette opened over the map again (guiding closed it), as XaeroPlusPaletteLayoutMixin's handler narrows it.
        client.m_91152_(screen);
        var fit = Class.forName("io.github.lanlara.xaeroearth.client.mixin.overlay.XaeroPlusPaletteLayoutMixin").getDeclaredMethod("earth$fitPalette", int.class);
        fit.setAccessible(true);
        System.out.println("xaeroearth XaeroPlus palette 600 wide fits the map at " + fit.invoke(null, 600) + "; navigation from the map: "
                + PlayerNavigation.lastEndReason() + ", route trace of " + NavigationTrace.vertices(level) + " vertices");
        // The world's frame after the map: what NavigationWorldRenderMixin's handler runs, the route and the terrain scan.
        client.m_91152_(null);
        RenderTarget main = client.m_91385_();
        main.m_83931_(0.45F, 0.65F, 0.95F, 1F);
        main.m_83954_(false);
        Camera camera = new Camera();
        camera.m_90575_(level, player, false, false, 0F);
        Matrix4f view = new Matrix4f().rotateX((float) Math.toRadians(40)).rotateY((float) Math.toRadians(player.m_146908_() + 180));
        NavigationRenderer.draw(view, new Matrix4f().perspective((float) Math.toRadians(70), main.f_83915_ / (float) main.f_83916_, 0.05F, 512), camera.m_90583_());
        if (screenshot) screenshot(main, new File("run/xaeroearth-world.png"));
    }

    /** Xaero's map screen as the game loads it: GuiMapAccess mixed in, and the hooks of GuiMapRenderMixin, GuiMapPointerMixin and GuiMapHooksMixin run where they inject. */
    static final class LoadedGuiMap extends GuiMap implements GuiMapAccess {
        LoadedGuiMap(MapProcessor map, Entity player) {
            super(null, null, map, player);
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            NativeMapTerrain.render(this, earth$cameraX(), earth$cameraZ(), field("scale"), partialTick);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            NativeMapTerrain.overlay(this, graphics, mouseX, mouseY, partialTick);
            NativeMapSkin.render(this, graphics, mouseX, mouseY);
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            NativeMapTerrain.updatePointer(this, x, y);
            return NativeMapInput.press(this, x, y, button) || super.m_6375_(x, y, button);
        }

        @Override
        public boolean m_6348_(double x, double y, int button) {
            NativeMapTerrain.updatePointer(this, x, y);
            return NativeMapInput.release(this, x, y, button) || super.m_6348_(x, y, button);
        }

        @Override
        public ArrayList<RightClickOption> getRightClickOptions() {
            ArrayList<RightClickOption> options = super.getRightClickOptions();
            MapContextActions.add(this, options);
            return options;
        }

        @SuppressWarnings("unchecked")
        private <T> T field(String name) {
            try {
                Field field = GuiMap.class.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(this);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }

        public GuiRightClickMenu earth$rightClickMenu() { return field("rightClickMenu"); }
        public int earth$rightClickX() { return field("rightClickX"); }
        public int earth$rightClickY() { return field("rightClickY"); }
        public int earth$rightClickZ() { return field("rightClickZ"); }
        public ResourceKey<Level> earth$rightClickDimension() { return field("rightClickDim"); }
        public double earth$cameraX() { return field("cameraX"); }
        public double earth$cameraZ() { return field("cameraZ"); }
    }

    /**
     * Xaero's minimap over the world after its framing slider is dragged in Xaero's minimap view settings (the entry that
     * MinimapViewSettingsMixin adds there runs MinimapFraming), drawn as the game draws it with the mixins' hooks:
     * MinimapZoomMixin frames its zoom, MinimapTerrainMixin has its map pass draw the terrain in 3D, and
     * MinimapMarkerProjectionMixin places a waypoint and the labels on that terrain.
     */
    static void minimap(Minecraft client, LocalPlayer player, MapProcessor map, boolean screenshot) throws Exception {
        client.m_91152_(new GuiMinimapViewSettings(null, null));
        // The framing slider dragged to step 620 of its 1000, and the label it shows then; the ticks below save it.
        MinimapFraming.set(MinimapFraming.sliderValue(620));
        String framing = MinimapFraming.label(MinimapFraming.sliderCurrent()).getString();
        client.m_91152_(null);
        LoadedMinimapRenderer minimap = new LoadedMinimapRenderer(new Vec3(player.m_20185_() + 10, 64, player.m_20189_() - 6));
        RenderTarget main = client.m_91385_();
        int size = 160;
        for (int frame = 0; frame < 40; frame++) {
            client.runAllTasks();
            for (TickEvent.Phase phase : TickEvent.Phase.values()) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
            map.getMapSaveLoad().run();
            main.m_83931_(0.45F, 0.65F, 0.95F, 1F);
            main.m_83954_(false);
            minimap.renderChunksToFBO(new MinimapSession(), new PoseStack(), new MinimapProcessor(), player.m_20182_(), client.f_91073_.m_46472_(),
                    1, size, 0, 15, true, true, 0, 0, 1, false, new CustomVertexConsumers());
            // The minimap in the top right corner of the game's view.
            int from = minimap.scalingFramebuffer.f_83915_ / 2 - size / 2;
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, minimap.scalingFramebuffer.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.f_83920_);
            GL30.glBlitFramebuffer(from, from, from + size, from + size, main.f_83915_ - size - 8, main.f_83916_ - size - 8, main.f_83915_ - 8,
                    main.f_83916_ - 8, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            client.m_91268_().m_85435_();
            Thread.sleep(15);
        }
        if (screenshot) screenshot(main, new File("run/xaeroearth-minimap.png"));
        System.out.printf("xaeroearth minimap: framing slider at step 620 reads %s, saved %s; zoom 1 framed to %.3f; drawn in 3D %s; "
                        + "waypoint 10 east, 6 north drawn at %.0f, %.0f px from the centre (the map turns with the player); labels %s%n", framing,
                EarthPreferences.MINIMAP_ZOOM.get(), minimap.getZoom(), minimap.painted, minimap.elements.point.x, minimap.elements.point.y,
                client.f_91062_.drawn.stream().distinct().toList());
    }

    /** Xaero's minimap renderer as the game loads it, with the hooks of MinimapZoomMixin and MinimapTerrainMixin. */
    static final class LoadedMinimapRenderer extends MinimapFBORenderer {
        final LoadedElementHandler elements = new LoadedElementHandler(160);
        private final Vec3 waypoint;
        private boolean painted;

        LoadedMinimapRenderer(Vec3 waypoint) {
            this.waypoint = waypoint;
        }

        @Override
        public double getZoom() {
            return NativeMinimapTerrain.zoom(super.getZoom());
        }

        /** Xaero's map pass: the terrain hook where it reads the chunk grid option, then the element pass, then the hook at its return. */
        @Override
        public void renderChunksToFBO(MinimapSession session, PoseStack pose, MinimapProcessor minimap, Vec3 cameraPos, ResourceKey<Level> dimension,
                                      double dimensionScale, int viewWidth, float partialTicks, int light, boolean useWorldMap, boolean lockedNorth,
                                      int shape, double sine, double cosine, boolean cave, CustomVertexConsumers buffers) {
            super.renderChunksToFBO(session, pose, minimap, cameraPos, dimension, dimensionScale, viewWidth, partialTicks, light, useWorldMap,
                    lockedNorth, shape, sine, cosine, cave, buffers);
            NativeMinimapTerrain.draw(scalingFramebuffer, cameraPos, getZoom(), viewWidth, dimension, cave, lockedNorth, shape, sine, cosine);
            scalingFramebuffer.m_83947_(true);
            MinimapElementRenderInfo info = new MinimapElementRenderInfo(cameraPos, getZoom());
            elements.transformAndRenderForRenderer(waypoint, waypoint.f_82479_, waypoint.f_82480_, waypoint.f_82481_, new MinimapElementRenderer<>() {},
                    null, 0, 0, info, pose, null);
            elements.afterRender(pose, info, null);
            painted = NativeMinimapTerrain.painted();
            NativeMinimapTerrain.finishMarkers();
        }
    }

    /** Xaero's minimap element pass as the game loads it, with MinimapMarkerProjectionMixin's hooks; the waypoint is drawn where they put it. */
    static final class LoadedElementHandler extends MinimapElementMapRendererHandler {
        Vector3f point;

        LoadedElementHandler(int viewWidth) {
            super(viewWidth);
        }

        @Override
        public boolean transformAndRenderForRenderer(Object element, double x, double y, double z, MinimapElementRenderer<?, ?> renderer, Object context,
                                                     int index, double depth, MinimapElementRenderInfo info, PoseStack pose,
                                                     MultiBufferSource.BufferSource buffers) {
            point = NativeMinimapTerrain.projectMarker(x, y, z);
            boolean shown = super.transformAndRenderForRenderer(element, x, y, z, renderer, context, index, depth, info, pose, buffers);
            if (point != null && Float.isFinite(point.x)) {
                int px = 256 + Math.round(point.x), py = 256 + Math.round(point.y);
                new GuiGraphics().m_280509_(px - 3, py - 3, px + 3, py + 3, 0xFFFF4040);
            }
            return shown;
        }

        @Override
        public void afterRender(PoseStack pose, MinimapElementRenderInfo info, MultiBufferSource.BufferSource buffers) {
            NativeMinimapTerrain.paintLabels(halfWView, (font, text, x, y) -> font.m_92750_(pose, text, x, y, 0xFFE9F8FF));
            super.afterRender(pose, info, buffers);
        }
    }

    /** A left click on the map screen: press and release. */
    static void click(GuiMap screen, double x, double y) {
        screen.m_6375_(x, y, 0);
        screen.m_6348_(x, y, 0);
    }

    /** A right click on the map screen, then a click on the menu's entry. */
    static void choose(GuiMap screen, double x, double y, String key) {
        screen.rightClick(x, y);
        ((GuiMapAccess) screen).earth$rightClickMenu().choose(key, screen);
    }

    /** Types into the open editor's field and presses its first button. */
    static void type(Minecraft client, String text) {
        Screen editor = client.f_91080_;
        editor.m_6575_(client, 854, 480);
        for (AbstractWidget widget : editor.m_6702_()) if (widget instanceof EditBox box) box.m_94144_(text);
        for (AbstractWidget widget : editor.m_6702_()) if (widget instanceof Button button) {
            button.m_5691_();
            return;
        }
    }

    static int pixel(RenderTarget target, Vector3f at) {
        int[] rgba = new int[1];
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        GL11.glReadPixels((int) at.x, target.f_83916_ - 1 - (int) at.y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        return Integer.reverseBytes(rgba[0]) >>> 8;
    }

    /** A frame as the game draws one: the render tick's start, the HUD into the main target and its event, the tick's end; shown in the window. */
    static void kuiFrame(Minecraft client) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        RenderTarget main = client.m_91385_();
        main.m_83931_(0.1F, 0.1F, 0.12F, 1F);
        main.m_83954_(false);
        main.m_83947_(true);
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post());
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END));
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
        GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
    }

    /** Moves the mouse to the middle of the element and clicks there, as the window's cursor and button callbacks do. */
    static void click(Element element) {
        Element.DOMRect box = element.getBoundingClientRect();
        double zoom = element.document.getViewport().zoom();
        Minecraft.m_91087_().f_91067_.onMove((box.x + box.width / 2) * zoom, (box.y + box.height / 2) * zoom);
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0));
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0));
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
