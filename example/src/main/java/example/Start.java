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
import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.integration.xaero.highlight.PublishedHighlights;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.ui.NativeMapTerrain;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import net.minecraft.client.renderer.LevelRenderer;
import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.gui.GuiMinimapViewSettings;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.hud.minimap.module.MinimapSession;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import java.awt.image.BufferedImage;
import com.lanlara.companioncall.api.client.CompanionMapApi;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.nio.file.Path;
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
import xaero.map.WorldMap;
import xaero.map.highlight.AbstractHighlighter;
import net.irisshaders.iris.Iris;
import net.irisshaders.iris.gui.screen.ShaderPackScreen;
import net.irisshaders.iris.shaderpack.ShaderPack;
import xaero.map.WorldMapSession;
import xaero.map.file.RegionDetection;
import xaero.map.gui.GuiMap;
import xaeroplus.Globals;
import xaeroplus.feature.render.ellipse.AbstractEllipseDrawFeature;
import xaeroplus.feature.render.ellipse.Ellipse;
import xaeroplus.feature.render.highlight.DirectChunkHighlightDrawFeature;
import xaeroplus.feature.render.line.AbstractLineDrawFeature;
import xaeroplus.feature.render.line.Line;
import xaeroplus.feature.drawing.ColorPickerWidget;
import xaeroplus.settings.Settings;
import xaeroplus.util.Color;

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
        // Work enqueued by mods during setup runs only here, after the event.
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
        // Each entity gets its own number: the player 1, the pig 2 and the contraption 3.
        level.m_104627_(1, player);
        client.f_91073_ = level;
        client.f_91074_ = player;
        // Stone ground with a one-block trench at x 4 and a one-block step up from x 8; the player walks to 14, 65, 2.
        for (int x = -8; x <= 24; x++)
            for (int z = -8; z <= 8; z++)
                for (int y = 60; y <= (x == 4 ? 62 : x >= 8 ? 64 : 63); y++) level.m_46597_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_());
        // The 0.5 centres the player in block 0, 0, and 64 stands him on the layer topped at 63.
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

        // && binds tighter than ||, so the loop always runs 60 frames, then continues while
        // navigation is active, up to 400 frames in all.
        for (int frame = 0; frame < 60 || PlayerNavigation.active() && frame < 400; frame++) {
            client.runAllTasks();
            level.m_104804_();
            // Each tick posts both START and END, in that order.
            for (TickEvent.Phase phase : TickEvent.Phase.values()) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
            map.getMapSaveLoad().run();
            camera.m_90575_(level, player, false, false, 0F);
            // The camera is set up first, because the angles event carries it.
            MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(camera, 0, player.m_146908_(), player.m_146909_()));
            if (frame == 4) page.setViewportZoom(1.25);
            // Clicks start the frame after the zoom change, so layouts are already at the new
            // zoom.
            if (frame == 5) click(page.getElementById("button"));
            if (frame == 6) click(page.getElementById("switcher"));
            if (frame == 7) click(find(page.body, "t16-terminal"));
            kuiFrame(client);
            // This is read after frame 4's draw, so it shows the HUD for the zoom set on the same
            // frame.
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
                // This skips the ground main built, so its trench and step stay as the navigation
                // test needs them.
                if (x >= -8 && x <= 24 && z >= -8 && z <= 8) continue;
                // The three waves add up to at most 4 + 3 + 2 = 9, so top lies between 53 and 71.
                int top = 62 + (int) Math.round(4 * Math.sin(x * 0.09) + 3 * Math.cos(z * 0.13) + 2 * Math.sin((x + z) * 0.05));
                // For negative sums % is negative, so only exact multiples of 41 match, for
                // example x 41, z 0 or x -20, z 21.
                level.m_46597_(new BlockPos(x, top, z), (Math.abs(x) + z) % 41 == 0 ? Blocks.f_50069_.m_49966_() : Blocks.f_50440_.m_49966_());
                // This fills only columns whose top lies below 60, up to height 60; columns at 60
                // or above get none.
                for (int y = top + 1; y <= 60; y++) level.m_46597_(new BlockPos(x, y, z), Blocks.f_49990_.m_49966_());
                // floorMod keeps negative coordinates in 0 to 96, so about one column in 97 is
                // chosen, and only where top is above 61. The 3x3 clump sits two and three blocks
                // over the surface.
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
        // This packs 1 into the high 32 bits and -3 into the low 32 bits, giving
        // 0x00000001FFFFFFFD. The mask is needed because -3 widens to 0xFFFFFFFFFFFFFFFD, and
        // OR-ing that unmasked would overwrite the 1. Java's precedence makes this (1L << 32) |
        // (-3 & 0xFFFFFFFFL).
        areas.chunkHighlights().put((long) 1 << 32 | -3 & 0xFFFFFFFFL, 0x90FF30FFL);
        Globals.drawManager.registry().addAll(List.of(lines, rings, areas));
        // A mod's highlight on Xaero's map: chunk 2, -2 in violet, laid on the map's textures by Xaero.
        int[] violet = new int[256];
        // One colour for each of the 16x16 blocks of a chunk.
        Arrays.fill(violet, 0x9040FFA0);
        WorldMap.INSTANCE.getHighlighters().add(new AbstractHighlighter() {
            @Override
            public int[] getChunkHighlitColor(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
                // Null leaves every other chunk unhighlighted.
                return chunkX == 2 && chunkZ == -2 ? violet : null;
            }
        });
        // The player's shader pack chosen in Iris's pack screen, where MapPackChoiceMixin adds the map's pack toggle; he turns
        // it off, and on again on a late frame.
        Iris.setCurrentPack(new ShaderPack(Path.of(Start.class.getResource("/shaderpacks/example").toURI())));
        ShaderPackScreen packs = new ShaderPackScreen();
        packs.m_6575_(client, 854, 480);
        // This fails the run when Iris's pack screen has no map toggle.
        Button packToggle = (Button) packs.m_6702_().stream().filter(widget -> widget.m_6035_().getString().startsWith("Map shaders")).findFirst().orElseThrow();
        List<String> toggled = new ArrayList<>(List.of(packToggle.m_6035_().getString()));
        int[] grass = new int[2];
        packToggle.m_5691_();
        toggled.add(packToggle.m_6035_().getString());
        GuiMap screen = new GuiMap(null, null, map, player);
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
            // The value grows by 2 each frame, to 278 on the last one.
            contraption.m_146922_(frame * 2F);
            // Each step is keyed to a frame, and the frames between let the screen draw the result
            // of one step before the next.
            switch (frame) {
                // The pointer rests on Xaero's caves button, which the skin shows a tooltip for.
                case 50 -> {
                    mouseX = 10;
                    mouseY = screen.f_96544_ - 30;
                }
                case 59 -> {
                    // This is read nine frames after the pointer reached the caves button, so the
                    // tooltip has had frames to appear.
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
                // These frames drag the freehand stroke pressed at 180, 150 rightward by 25 per
                // frame, to 255. Frame 68 releases it at 255, 170.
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
                    // This clicks the companion at its projected head position to select it. The
                    // click at 480, 330 then gives the place it is sent to.
                    Vector3f portrait = NativeMapTerrain.camera().project(pig.m_20185_(), pig.m_20186_() + pig.m_20206_(), pig.m_20189_());
                    click(screen, portrait.x, portrait.y);
                    click(screen, 480, 330);
                }
                case 76 -> choose(screen, 520, 300, "xaeroearth.navigation.guide");
                case 90 -> {
                    // The pack has been off since the first toggle press, so this pixel is the one
                    // without it. The matching pixel is read after the loop, with the pack on
                    // again.
                    grass[0] = pixel(client.m_91385_(), new Vector3f(620, 330, 0));
                    packToggle.m_5691_();
                    toggled.add(packToggle.m_6035_().getString());
                }
                // The remaining 40 frames draw the map with the transparent background over the
                // sky cleared each frame.
                case 100 -> Settings.REGISTRY.transparentWorldmapBackgroundSetting.setValue(true);
                default -> {
                }
            }
            // The first frame after the click at frame 60 that finds terrain under the centre is
            // kept; later frames never overwrite it.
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
        grass[1] = pixel(client.m_91385_(), new Vector3f(620, 330, 0));
        System.out.printf("xaeroearth shader pack chosen in Iris, the map's pack toggle %s: grass at 620, 330 #%06x without the pack, #%06x with it%n",
                toggled, grass[0], grass[1]);
        // The highlight as XaeroHighlightTextureMixin published it from its tile chunk's texture, draped on the terrain there.
        var highlit = (PublishedHighlights.Texture) map.getLeafMapRegion(map.getCurrentCaveLayer(), 0, -1, false).getChunk(0, 7).getLeafTexture();
        System.out.printf("xaeroearth Xaero highlight published for chunks %s, drawn at the middle of chunk 2, -2 #%06x%n", highlit.earth$publishedHighlights()
                .stream().map(chunk -> chunk.x() + ", " + chunk.z()).toList(), pixel(client.m_91385_(), NativeMapTerrain.camera().project(40, 60, -24)));
        System.out.println("xaeroearth skinned map screen: " + screen.m_6702_().size() + " Xaero buttons on the skin's elements, tooltip over the caves button '" + tooltip + "'");
        System.out.println("xaeroearth marks in run/xaeroearth/annotations/maps.json: " + MapAnnotations.saved(MapScope.selected(map)).stream()
                .map(mark -> mark.kind() + (mark.text().isEmpty() ? "" : " '" + mark.text() + "'")).toList() + "; drawn over the map: " + graphics.drawn);
        Vector3f moving = NativeMapTerrain.camera().project(contraption.m_20185_(), 71, contraption.m_20189_());
        System.out.printf("xaeroearth Create contraption over the map at %.0f, 70, %.0f: pixel #%06x; companion orders: %s%n",
                contraption.m_20185_(), contraption.m_20189_(), pixel(client.m_91385_(), moving), CompanionMapApi.ORDERS);
        // XaeroPlus's palette opened over the map again (guiding closed it): XaeroPlusPaletteLayoutMixin narrows it.
        client.m_91152_(screen);
        ColorPickerWidget palette = new ColorPickerWidget(8, 8, 600, new Color(0xFFFF4040), color -> {});
        System.out.println("xaeroearth XaeroPlus palette 600 wide fits the map at " + palette.m_5711_() + "; navigation from the map: "
                + PlayerNavigation.lastEndReason() + ", route trace of " + NavigationTrace.vertices(level) + " vertices");
        // The level's frame after the map, through which NavigationWorldRenderMixin draws the route and the terrain scan.
        client.m_91152_(null);
        RenderTarget main = client.m_91385_();
        main.m_83931_(0.45F, 0.65F, 0.95F, 1F);
        main.m_83954_(false);
        Camera camera = new Camera();
        camera.m_90575_(level, player, false, false, 0F);
        PoseStack pose = new PoseStack();
        // This pitches down 40 degrees and faces the player's yaw turned half round.
        pose.m_85850_().m_252922_().rotateX((float) Math.toRadians(40)).rotateY((float) Math.toRadians(player.m_146908_() + 180));
        // The float division keeps the aspect at 854 / 480 ≈ 1.78, where int division would give
        // 1.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), main.f_83915_ / (float) main.f_83916_, 0.05F, 512);
        // The JOML matrix is copied out as 16 floats in column order for the game's matrix type.
        new LevelRenderer().renderLevel(pose, 0, 0, false, camera, null, null, new com.mojang.math.Matrix4f(projection.get(new float[16])));
        if (screenshot) screenshot(main, new File("run/xaeroearth-world.png"));
    }

    /**
     * Xaero's minimap over the world after its framing slider is dragged in Xaero's minimap view settings (the entry that
     * MinimapViewSettingsMixin adds there), drawn as the game draws it with the mixins' hooks: MinimapZoomMixin frames its
     * zoom, MinimapTerrainMixin has its map pass draw the terrain in 3D and samples the turned map by nearest texel, and
     * MinimapMarkerProjectionMixin places a waypoint and the labels on that terrain.
     */
    static void minimap(Minecraft client, LocalPlayer player, MapProcessor map, boolean screenshot) throws Exception {
        GuiMinimapViewSettings settings = new GuiMinimapViewSettings(null, null);
        client.m_91152_(settings);
        settings.m_6575_(client, 854, 480);
        // The framing slider dragged to 62% of its width, step 620 of its 1000, and the label it shows then; the ticks below save it.
        AbstractWidget slider = settings.m_6702_().get(settings.m_6702_().size() - 1);
        // This presses 1 px inside the slider's left edge and drags by 62% of its width minus that
        // 1 px. A 200 wide slider ends 124 px in.
        slider.m_6375_(slider.m_252754_() + 1, slider.m_252907_() + 10, 0);
        slider.m_7979_(slider.m_252754_() + slider.m_5711_() * 0.62, slider.m_252907_() + 10, 0, slider.m_5711_() * 0.62 - 1, 0);
        String framing = slider.m_6035_().getString();
        client.m_91152_(null);
        MinimapFBORenderer minimap = new MinimapFBORenderer();
        MinimapSession session = new MinimapSession();
        session.waypoints.add(new Vec3(player.m_20185_() + 10, 64, player.m_20189_() - 6));
        RenderTarget main = client.m_91385_();
        int size = 160;
        for (int frame = 0; frame < 40; frame++) {
            client.runAllTasks();
            for (TickEvent.Phase phase : TickEvent.Phase.values()) MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(phase));
            map.getMapSaveLoad().run();
            main.m_83931_(0.45F, 0.65F, 0.95F, 1F);
            main.m_83954_(false);
            minimap.renderChunksToFBO(session, new PoseStack(), new MinimapProcessor(), player.m_20182_(), client.f_91073_.m_46472_(),
                    1, size, 0, 15, true, true, 0, 0, 1, false, new CustomVertexConsumers());
            // The minimap in the top right corner of the game's view.
            int from = minimap.scalingFramebuffer.f_83915_ / 2 - size / 2;
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, minimap.scalingFramebuffer.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, main.f_83920_);
            // GL's origin is bottom left, so this y range is the top of the target. On 854x480 the
            // 160 px square lands at x 686 to 846 and y 312 to 472, 8 px in from the right and top
            // edges.
            GL30.glBlitFramebuffer(from, from, from + size, from + size, main.f_83915_ - size - 8, main.f_83916_ - size - 8, main.f_83915_ - 8,
                    main.f_83916_ - 8, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_, 0, 0, main.f_83915_, main.f_83916_, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            client.m_91268_().m_85435_();
            Thread.sleep(15);
        }
        if (screenshot) screenshot(main, new File("run/xaeroearth-minimap.png"));
        int[] waypoint = find(minimap.scalingFramebuffer, 0xFF4040);
        System.out.printf("xaeroearth minimap: framing slider dragged to step 620 reads %s, saved %s; zoom 1 framed to %.3f; drawn in 3D, turned map "
                        + "sampled %s; waypoint 10 east, 6 north drawn at %d, %d px from the centre (the map turns with the player); labels %s%n",
                framing, EarthPreferences.MINIMAP_ZOOM.get(), minimap.getZoom(), minimap.rotationFramebuffer.f_83923_ == GL11.GL_NEAREST ? "by nearest texel" : "linearly",
                waypoint == null ? null : waypoint[0] - 256, waypoint == null ? null : waypoint[1] - 256, client.f_91062_.drawn.stream().distinct().toList());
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
        // Initialising at 854x480 builds the editor's widgets before they are searched. Every edit
        // box gets the text, but only the first button is pressed.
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
        // GL rows count up from the bottom while at.y counts down from the top, so the row is
        // flipped. In a 480 high target, y 0 reads row 479 and y 479 reads row 0.
        GL11.glReadPixels((int) at.x, target.f_83916_ - 1 - (int) at.y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        // glReadPixels writes the four bytes R, G, B, A into the int in memory order, so on a
        // little-endian machine the int reads A<<24 | B<<16 | G<<8 | R. Reversing the bytes gives
        // R<<24 | G<<16 | B<<8 | A, and the unsigned shift drops alpha to leave 0xRRGGBB. For
        // example, bytes 73 A6 F2 FF read as 0xFFF2A673 and come out as 0x73A6F2.
        return Integer.reverseBytes(rgba[0]) >>> 8;
    }

    /** A frame as the game draws one: the render tick's start, the HUD into the main target and its event, the tick's end; shown in the window. */
    static void kuiFrame(Minecraft client) {
        // HUD drawing happens between the render tick's START and END, on a freshly cleared main
        // target. The result is then copied to the window's framebuffer 0.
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
        // The element's box is in unzoomed page units and the cursor is in window units, hence the
        // multiplication by zoom. For example, a box at x 100, 40 wide, at zoom 1.25 is clicked at
        // (100 + 20) * 1.25 = 150.
        Minecraft.m_91087_().f_91067_.onMove((box.x + box.width / 2) * zoom, (box.y + box.height / 2) * zoom);
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0));
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0));
    }

    /** The theme switcher's row for the theme. */
    static Element find(Element root, String themeId) {
        if (themeId.equals(root.getAttribute("data-theme-id"))) return root;
        // The search is depth first and returns the first match; the instanceof also skips null
        // results from subtrees without one.
        for (Element child : root.children) if (find(child, themeId) instanceof Element found) return found;
        return null;
    }

    static void screenshot(RenderTarget target, File file) throws java.io.IOException {
        // Every caller passes a file under run, so a parent exists.
        file.getParentFile().mkdirs();
        ImageIO.write(image(target), "png", file);
    }

    /** The middle of the target's pixels of the colour, from its top left corner; null when none has it. */
    static int[] find(RenderTarget target, int rgb) {
        BufferedImage image = image(target);
        long x = 0, y = 0, found = 0;
        for (int row = 0; row < image.getHeight(); row++)
            for (int column = 0; column < image.getWidth(); column++)
                if ((image.getRGB(column, row) & 0xFFFFFF) == rgb) {
                    x += column;
                    y += row;
                    found++;
                }
        // Integer division truncates the mean; coordinates are from the top left because image()
        // flips rows.
        return found == 0 ? null : new int[] {(int) (x / found), (int) (y / found)};
    }

    static BufferedImage image(RenderTarget target) {
        int w = target.f_83915_, h = target.f_83916_;
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        GL11.glReadPixels(0, 0, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // The image's row y comes from GL row h - 1 - y, because GL's origin is bottom
                // left. At 854x480, image pixel 0, 0 starts at byte (479 * 854) * 4 = 1,639,680 -
                // 3,416.
                int i = ((h - 1 - y) * w + x) * 4;
                // Alpha is dropped and R, G, B are packed into the image's RGB int.
                image.setRGB(x, y, (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255);
            }
        return image;
    }

    /** Constructs a @Mod class and registers its event bus subscribers on the bus each one names. */
    static void load(IEventBus modBus, Class<?> mod, Class<?>... subscribers) throws ReflectiveOperationException {
        // This lists the mod id before construction, so ModList reports the mod loaded while it
        // starts.
        ModList.get().add(mod.getAnnotation(Mod.class).value());
        var constructor = mod.getDeclaredConstructor();
        // The @Mod constructor need not be public.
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
        // This rethrows the first listener failure instead of carrying on with partly reloaded
        // resources.
        all.join();
    }
}
