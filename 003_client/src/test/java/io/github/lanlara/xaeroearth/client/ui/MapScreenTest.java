/*
 * Runs Xaero's world map screen with this mod's hooks over a 64 by 64 grass world that has a
 * three-block step. It checks, through real frames and GL readback, how menu actions, clicks and
 * overlays come out. One window, level, map processor and screen are built once and shared by
 * every test, together with the game directory, the saved marks file and the static mouse
 * position. frames() repeats client ticks and map renders until a condition holds. choose() and
 * click() feed the screen the same calls a player's mouse would. MapMarkStore is also checked on
 * its own against hand-written files.
 */
package io.github.lanlara.xaeroearth.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanlara.companioncall.api.client.CompanionMapApi;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ftb.mods.ftbchunks.client.map.MapDimension;
import dev.ftb.mods.ftbteams.api.Team;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapMarkStore;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.mixin.GuiMapAccess;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.GuiRightClickMenu;
import xaero.map.gui.dropdown.rightclick.RightClickOption;
import xaeroplus.Globals;
import xaeroplus.feature.render.highlight.DirectChunkHighlightDrawFeature;
import xaeroplus.feature.render.line.AbstractLineDrawFeature;
import xaeroplus.feature.render.line.Line;
import xaeroplus.settings.Settings;

/** The world map screen's menu, mouse and overlays over a small world with a step in it. Needs a display: run under xvfb-run. */
class MapScreenTest {
    /**
     * Static, so one temporary game directory serves the whole class, and the marks and
     * preferences files persist between tests.
     */
    @TempDir
    static Path gameDir;
    private static Window window;
    private static Minecraft mc;
    private static ClientLevel level;
    private static MapProcessor processor;
    private static GuiMap map;
    /**
     * The pointer position passed to every frame. The ruler test moves mouseX and does not move it
     * back.
     */
    private static int mouseX = 128, mouseY = 128;

    /** Xaero's map screen as the game loads it: GuiMapAccess mixed in, and the hooks of the GuiMap mixins run where they inject. */
    static final class LoadedGuiMap extends GuiMap implements GuiMapAccess {
        /**
         * The two nulls are passed straight to GuiMap's constructor; only the processor and the
         * player are supplied.
         */
        LoadedGuiMap(MapProcessor map, Entity player) {
            super(null, null, map, player);
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Terrain is drawn before Xaero's own render and the overlay after it, so overlays
            // land on top of both.
            NativeMapTerrain.render(this, earth$cameraX(), earth$cameraZ(), field("scale"), partialTick);
            super.m_88315_(graphics, mouseX, mouseY, partialTick);
            NativeMapTerrain.overlay(this, graphics, mouseX, mouseY, partialTick);
        }

        @Override
        public boolean m_6375_(double x, double y, int button) {
            NativeMapTerrain.updatePointer(this, x, y);
            // The pointer is updated first, so that NativeMapInput sees the current position.
            // Xaero's handler runs only when NativeMapInput does not take the press.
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
            // The mod's entries are added to the list that Xaero built, after Xaero's own entries.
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
     * The record's accessors getId() and getColoredName() are its only methods, and they serve as
     * the Team methods of the same names.
     */
    private record Crew(UUID getId, Component getColoredName) implements Team {}

    @BeforeAll
    static void open() throws Exception {
        window = new Window(256, 256, "map");
        mc = new Minecraft(window);
        mc.f_91069_ = gameDir.toFile();
        level = new ClientLevel();
        // Grass with a three-block step up from x 40.
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) level.m_46597_(new BlockPos(x, x < 40 ? 63 : 66, z), Blocks.f_50440_.m_49966_());
        LocalPlayer player = new LocalPlayer(mc, level);
        player.m_6034_(32.5, 64, 32.5);
        level.m_104627_(1, player);
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        processor = new MapProcessor();
        processor.follow(level, "world", "main");
        new WorldMapSession(processor);
        map = new LoadedGuiMap(processor, player);
        // The screen's two size fields are set directly to 256, matching the window.
        map.f_96543_ = map.f_96544_ = 256;
        mc.m_91152_(map);
        // Setup waits until column (20, 20) has a model and the point on its surface shows the
        // colour checked, so tests start with terrain on screen.
        frames(() -> NativeMapTerrainTest.modelAt(20, 20) && pixel(NativeMapTerrain.camera().project(20.5, 64, 20.5)) == 0x91BD59);
    }

    @AfterAll
    static void close() {
        EarthClient.leave(new ClientPlayerNetworkEvent.LoggingOut());
        window.close();
    }

    /** Client ticks and frames of the open map, as the game runs them, until done. */
    private static void frames(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after 20 seconds without failing, so a condition never met shows up as
        // a failed assertion afterwards. Each pass sleeps 5 ms.
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            mc.runAllTasks();
            level.m_104804_();
            EarthClient.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            map.m_88315_(new GuiGraphics(), mouseX, mouseY, 0);
            // Map saving and loading runs on this thread once per pass, after the frame.
            processor.getMapSaveLoad().run();
            if (done.getAsBoolean()) return;
        }
    }

    private static int pixel(Vector3f at) {
        RenderTarget target = mc.m_91385_();
        int[] rgba = new int[1];
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        // The read row is flipped, because GL counts rows from the bottom and the projected y
        // counts from the top.
        GL11.glReadPixels((int) at.x, target.f_83916_ - 1 - (int) at.y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        // Reversing the bytes of R, G, B, A read little-endian gives 0xRRGGBBAA, and the shift
        // drops alpha to leave 0xRRGGBB.
        return Integer.reverseBytes(rgba[0]) >>> 8;
    }

    /** A right click, then a click on the menu's entry; the block right-clicked, as the menu's entries take it. */
    private static Vec3 choose(double x, double y, String key) {
        map.rightClick(x, y);
        GuiMapAccess access = (GuiMapAccess) map;
        // The block is read before the entry runs. The returned point is that block's column
        // centre, one above the stored height.
        Vec3 block = new Vec3(access.earth$rightClickX() + 0.5, access.earth$rightClickY() + 1, access.earth$rightClickZ() + 0.5);
        access.earth$rightClickMenu().choose(key, map);
        return block;
    }

    private static void click(double x, double y) {
        // A left press and release at the same spot, so both NativeMapInput handlers see the
        // click.
        map.m_6375_(x, y, 0);
        map.m_6348_(x, y, 0);
    }

    private static List<MapMark> saved(MapMark.Kind kind) {
        // Only marks for the map scope currently selected on the processor are counted.
        return MapAnnotations.saved(MapScope.selected(processor)).stream().filter(mark -> mark.kind() == kind).toList();
    }

    @Test
    void aLineAnAreaAndANoteMadeThroughTheMenuAndMouseAreSavedToMapsJsonAndLoadBack() throws Exception {
        Vec3 start = choose(128, 128, "xaeroearth.marks.line");
        // Between starting and finishing, each click adds one point, so the line ends with two
        // points and the area below with three.
        click(160, 128);
        choose(160, 128, "xaeroearth.marks.finish");
        choose(100, 100, "xaeroearth.marks.area");
        click(130, 100);
        click(115, 130);
        choose(115, 130, "xaeroearth.marks.finish");
        Vec3 camp = choose(90, 160, "xaeroearth.marks.note");
        // The note entry leaves its editor open as the current screen. It is laid out at 256 by
        // 256 so that its widgets exist before they are filled.
        var editor = mc.f_91080_;
        editor.m_6575_(mc, 256, 256);
        for (AbstractWidget widget : editor.m_6702_()) if (widget instanceof EditBox box) box.m_94144_(" Camp ");
        ((Button) editor.m_6702_().get(1)).m_5691_();
        assertSame(map, mc.f_91080_);

        MapScope scope = MapScope.selected(processor);
        // The file is checked only after MapAnnotations.stop().
        MapAnnotations.stop();
        Path file = gameDir.resolve("xaeroearth/annotations/maps.json");
        assertTrue(Files.readString(file).contains("Camp"));
        MapMarkStore loaded = new MapMarkStore(file);
        // A fresh store loads the file on its own, so readiness is polled for up to 5 seconds
        // before marks are read.
        for (long end = System.nanoTime() + 5_000_000_000L; !loaded.ready() && System.nanoTime() < end; ) Thread.sleep(5);
        List<MapMark> marks = loaded.get(scope);
        loaded.close();
        MapMark line = marks.stream().filter(mark -> mark.kind() == MapMark.Kind.LINE).findFirst().orElseThrow();
        assertEquals(start, line.points().get(0));
        assertEquals(2, line.points().size());
        assertEquals(3, marks.stream().filter(mark -> mark.kind() == MapMark.Kind.AREA).findFirst().orElseThrow().points().size());
        MapMark note = marks.stream().filter(mark -> mark.kind() == MapMark.Kind.NOTE).findFirst().orElseThrow();
        // The text is saved trimmed, without the spaces typed around it.
        assertEquals(List.of(List.of(camp), "Camp"), List.of(note.points(), note.text()));
    }

    @Test
    void aMarkTheFileCannotHoldIsSkippedAndTheRestLoads() throws Exception {
        Path file = gameDir.resolve("broken.json");
        // The line has a single point and the note keeps its text. Only the note comes back.
        Files.writeString(file, """
                {"maps":[{"world":"w","dimension":"d","subworld":"s","layer":0,"marks":[
                {"id":"%s","kind":"LINE","points":[[0,64,0]],"text":""},
                {"id":"%s","kind":"NOTE","points":[[1,64,1]],"text":"kept"}]}]}""".formatted(UUID.randomUUID(), UUID.randomUUID()));
        MapMarkStore store = new MapMarkStore(file);
        for (long end = System.nanoTime() + 5_000_000_000L; !store.ready() && System.nanoTime() < end; ) Thread.sleep(5);
        assertEquals(List.of("kept"), store.get(new MapScope("w", "d", "s", 0)).stream().map(MapMark::text).toList());
        store.close();
    }

    @Test
    void aFileThatCannotBeReadTakesNoChangeAndIsNotOverwritten() throws Exception {
        Path file = gameDir.resolve("unreadable.json");
        // Unlike the file above, the one map entry here has no subworld.
        String text = "{\"maps\":[{\"world\":\"w\",\"dimension\":\"d\",\"layer\":0,\"marks\":[]}]}";
        Files.writeString(file, text);
        MapMarkStore store = new MapMarkStore(file);
        store.close();
        // add refuses the change and returns false, and the file's text stays exactly as written.
        assertFalse(store.add(new MapScope("w", "d", "s", 0), new MapMark(UUID.randomUUID(), MapMark.Kind.NOTE, List.of(new Vec3(0, 64, 0)), "new", 0)));
        assertEquals(text, Files.readString(file));
    }

    @Test
    void theRulerMeasuresTwoPickedPointsAndSavesThemAsAMark() throws Exception {
        Vec3 from = choose(90, 200, "xaeroearth.ruler.start");
        mouseX = 200;
        // mouseX moves to 200 and frames run until the ruler shows an end point that follows the
        // pointer.
        frames(() -> MapRuler.presentation(map, 1) != null && MapRuler.presentation(map, 1).has("endX"));
        Vec3 to = choose(200, 200, "xaeroearth.ruler.finish");
        MapMark measure = saved(MapMark.Kind.MEASURE).get(0);
        assertEquals(List.of(from, to), measure.points());
        long horizontal = Math.round(Math.hypot(to.f_82479_ - from.f_82479_, to.f_82481_ - from.f_82481_));
        // The label gives the rounded horizontal distance over x and z first, then the rounded
        // value of m_82554_ between the two points.
        assertTrue(MapAnnotations.labels(map, 1).toString().contains(horizontal + " m (" + Math.round(from.m_82554_(to)) + " m direct)"));
        // Finishing saves the measurement as a mark and leaves no ruler on screen.
        assertNull(MapRuler.presentation(map, 1));
    }

    @Test
    void theMenuTogglesFastTerrainAndSavesIt() throws Exception {
        choose(128, 128, "xaeroearth.map.quality.off");
        assertTrue(EarthPreferences.FAST_TERRAIN.get());
        // The choice is written to the client properties file in the game directory at once.
        assertTrue(Files.readString(gameDir.resolve("config/xaeroearth-client.properties")).contains("fast_terrain=true"));
        choose(128, 128, "xaeroearth.map.quality.on");
        assertEquals(false, EarthPreferences.FAST_TERRAIN.get());
    }

    @Test
    void guidingFromTheMenuClosesTheMapAndDrawsTheRouteOnIt() throws Exception {
        Vec3 goal = choose(128, 176, "xaeroearth.navigation.guide");
        // Choosing the guide entry closes the screen and leaves navigation running.
        assertNull(mc.f_91080_);
        assertEquals("ACTIVE", PlayerNavigation.lastEndReason());
        // A point on the route halfway along z between the player's 32.5 and the goal, at the
        // player's x.
        Vector3f along = NativeMapTerrain.camera().project(32.5, 64, (32.5 + goal.f_82481_) / 2);
        // The low byte that pixel() returns is blue, so this waits for a strongly blue route
        // pixel.
        frames(() -> (pixel(along) & 0xFF) > 200);
        PlayerNavigation.cancel();
        mc.m_91152_(map);
        // The pixel is read again right after the map is set as the screen again, with no frame
        // run between.
        assertTrue((pixel(along) & 0xFF) > 200);
    }

    @Test
    void aCompanionOrderIsSentForAClickedPoint() throws Exception {
        Entity pig = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("minecraft", "pig")).m_20615_(level);
        pig.m_6034_(26.5, 64, 40.5);
        pig.m_20234_(7);
        level.m_104627_(7, pig);
        // The pig gets entity id 7 before it is added and synced, so the companion map knows of
        // it.
        CompanionMapApi.sync(level, pig);
        frames(() -> true);
        // The portrait is expected above the entity, at 64 plus m_20206_.
        Vector3f portrait = NativeMapTerrain.camera().project(26.5, 64 + pig.m_20206_(), 40.5);
        // The first click selects the pig through its portrait, and the second gives the order at
        // that point.
        click(portrait.x, portrait.y);
        click(100, 90);
        Vec3 point = EarthMapProjection.pick(map, 100, 90);
        // Block coordinates are floored rather than cast, so a negative pick such as -0.5 becomes
        // -1 and not 0.
        assertEquals(new CompanionMapApi.Order(List.of(pig.m_20148_()),
                new BlockPos((int) Math.floor(point.f_82479_), (int) Math.floor(point.f_82480_), (int) Math.floor(point.f_82481_))),
                CompanionMapApi.ORDERS.get(CompanionMapApi.ORDERS.size() - 1));
    }

    @Test
    void aContraptionsTileFollowsTheEntity() throws Exception {
        AbstractContraptionEntity contraption = new AbstractContraptionEntity(level);
        // A 3 by 3 block platform at height offset 0, centred on the entity.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            contraption.getContraption().getBlocks().put(new BlockPos(x, 0, z), new StructureTemplate.StructureBlockInfo(new BlockPos(x, 0, z), Blocks.f_50069_.m_49966_(), null));
        contraption.m_6034_(20, 70, 20);
        contraption.m_20234_(8);
        level.m_104627_(8, contraption);
        // The entity stands at 70, so the platform's top surface is read at 71, at the first spot
        // and then at the second, 10 blocks further along x.
        Vector3f first = NativeMapTerrain.camera().project(20, 71, 20), second = NativeMapTerrain.camera().project(30, 71, 20);
        frames(() -> pixel(first) == 0x707070);
        assertEquals(0x707070, pixel(first));
        contraption.m_6034_(30, 70, 20);
        frames(() -> pixel(second) == 0x707070);
        assertEquals(0x707070, pixel(second));
        // After the move, the old spot must no longer show the platform's colour.
        assertNotEquals(0x707070, pixel(first));
    }

    @Test
    void drawingsAndHighlightsAreDrapedOntoTheTerrainHeights() throws Exception {
        AbstractLineDrawFeature lines = new AbstractLineDrawFeature();
        lines.lines().put(new Line(30, 10, 50, 10), 0xFFFF0000);
        DirectChunkHighlightDrawFeature areas = new DirectChunkHighlightDrawFeature();
        // The key packs 1 into the high 32 bits and 2 into the low. The points read at x 36 and 44
        // fall in 32 to 47, and z 24 falls in 16 to 31.
        areas.chunkHighlights().put((long) 1 << 32 | 2, 0xFF0000FFL);
        Globals.drawManager.registry().addAll(List.of(lines, areas));
        // The line from x 30 to 50 crosses the step at x 40. It is read at x 35 just above surface
        // 64 and at x 45 just above surface 67, so it only shows red if it follows the height.
        Vector3f low = NativeMapTerrain.camera().project(35, 64.12, 10), high = NativeMapTerrain.camera().project(45, 67.12, 10);
        Vector3f lowArea = NativeMapTerrain.camera().project(36, 64, 24), highArea = NativeMapTerrain.camera().project(44, 67, 24);
        frames(() -> NativeMapTerrainTest.modelAt(36, 24) && NativeMapTerrainTest.modelAt(44, 24) && pixel(low) == 0xFF0000 && pixel(high) == 0xFF0000
                && pixel(lowArea) != 0x91BD59 && pixel(highArea) != 0x91BD59);
        // The features are removed before the assertions so later frames draw none of them. The
        // reads below use the frame already drawn.
        Globals.drawManager.registry().clear();
        assertEquals(0xFF0000, pixel(high));
        // The highlight's colour is 0xFF0000FF, and each tinted point must show more blue than
        // red.
        for (int tinted : new int[] {pixel(lowArea), pixel(highArea)}) assertTrue((tinted & 0xFF) > (tinted >> 16 & 0xFF), Integer.toHexString(tinted));
    }

    @Test
    void withXaeroPlusTransparentBackgroundTheMapsCornerShowsWhatLiesBehindItElseTheHaze() throws Exception {
        // The setting is read back as magenta only when it is set, and is turned off afterwards so
        // later tests render as before.
        int off = corner(false), on = corner(true);
        Settings.REGISTRY.transparentWorldmapBackgroundSetting.setValue(false);
        assertEquals(List.of(0x7F8E9D, 0xFF00FF), List.of(off, on));
    }

    /** A frame of the map over a magenta world behind it, with XaeroPlus's transparent background set; the top left pixel. */
    private static int corner(boolean transparent) throws InterruptedException {
        Settings.REGISTRY.transparentWorldmapBackgroundSetting.setValue(transparent);
        // The main target is filled with (1, 0, 1, 1), which reads back as 0xFF00FF wherever the
        // map lets it through.
        mc.m_91385_().m_83931_(1, 0, 1, 1);
        mc.m_91385_().m_83954_(false);
        frames(() -> true);
        return pixel(new Vector3f());
    }

    @Test
    void claimsBecomeMarksBorderedWhereAnotherTeamOrNoneHoldsTheNextChunk() throws Exception {
        Crew mine = new Crew(UUID.randomUUID(), Component.m_237113_("Mine")), theirs = new Crew(UUID.randomUUID(), Component.m_237113_("Theirs"));
        MapDimension claims = new MapDimension();
        // Chunks (0, 0) and (1, 0) go to one team and (0, 1) to another, so (0, 0) has a foreign
        // neighbour at z + 1 and no claimed neighbour to the north or west.
        claims.claim(0, 0, mine);
        claims.claim(1, 0, mine);
        claims.claim(0, 1, theirs);
        MapDimension.setCurrent(claims);
        FtbClaimsOverlay.reset();
        MapScope scope = MapScope.selected(processor);
        // The overlay is reset first so it rebuilds from this dimension, and frames run until all
        // three claims appear.
        frames(() -> FtbClaimsOverlay.forMap(scope).size() == 3);
        XaeroMapBridge bridge = new XaeroMapBridge();
        List<MapMark> marks = bridge.claims(scope);
        MapMark first = marks.stream().filter(mark -> mark.points().get(0).equals(new Vec3(0, 63, 0))).findFirst().orElseThrow();
        // North, south and west edges; the east neighbour is the same team's.
        assertEquals(0b1101, first.tint() >>> 24);
        // A second call for the same scope returns the same list object.
        assertSame(marks, bridge.claims(scope));
        // The current claims dimension is cleared, so no other test sees these claims.
        MapDimension.setCurrent(null);
    }
}
