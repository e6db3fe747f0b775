/*
 * Tests the client mod by posting events on Forge's bus, with the mod constructed once for the
 * whole class. Each test gets a fresh Minecraft whose game directory is a temporary folder, a
 * player in a level at 100.5, 64, 100.5, and a map processor following world "world", "main" with
 * a session over it. tick() posts the end of a client tick, and each test ends with a logging-out
 * event. The tests cover preferences, region prefetch order, minimap framing, claim and waystone
 * marks, and navigation.
 */
package io.github.lanlara.xaeroearth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ftb.mods.ftbchunks.client.map.MapDimension;
import dev.ftb.mods.ftbteams.api.Team;
import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.integration.waystones.WaystonesOverlay;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.navigation.PlayerNavigation;
import io.github.lanlara.xaeroearth.client.ui.minimap.MinimapFraming;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.blay09.mods.waystones.api.Waystone;
import net.blay09.mods.waystones.api.WaystonesAPI;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.file.RegionDetection;
import xaero.map.region.MapRegion;

/** The mod as the start joins it: constructed once, then driven by the events posted on Forge's bus. */
class EarthClientTest {
    /**
     * A Team whose record components are named after its getters, so getId and getColoredName are
     * the accessors.
     */
    private record Crew(UUID getId, Component getColoredName) implements Team {}

    /**
     * Likewise a Waystone built from its uid, dimension, position and name.
     */
    private record Stone(UUID getWaystoneUid, ResourceKey<Level> getDimension, BlockPos getPos, Component getName)
            implements Waystone {}

    /**
     * A new folder per test; it becomes the game directory, so the config written here is the one
     * preferences read.
     */
    @TempDir
    Path gameDir;
    /**
     * JUnit makes a new test instance per test, so each test has its own level.
     */
    private final ClientLevel level = new ClientLevel();
    private Minecraft mc;
    private LocalPlayer player;
    private MapProcessor processor;

    /**
     * The mod is built once for the class, after a Minecraft instance exists.
     */
    @BeforeAll
    static void construct() {
        new Minecraft(null);
        new EarthClient();
    }

    @BeforeEach
    void join() {
        mc = new Minecraft(null);
        // Set before EarthPreferences.load so each test starts from its own folder.
        mc.f_91069_ = gameDir.toFile();
        EarthPreferences.load();
        player = new LocalPlayer(mc, level);
        level.m_104627_(1, player);
        player.m_6034_(100.5, 64, 100.5);
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        processor = new MapProcessor();
        processor.follow(level, "world", "main");
        new WorldMapSession(processor);
    }

    /**
     * Each test ends the way leaving a world does, before the next one joins.
     */
    @AfterEach
    void leave() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    private static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Test
    void preferencesSurviveASaveAndAFreshLoad() throws Exception {
        // Saved values must outlive a change in memory followed by a reload.
        EarthPreferences.ENABLED.set(false);
        EarthPreferences.ISOMETRIC_DETAIL_DISTANCE.set(96);
        EarthPreferences.save();
        EarthPreferences.ENABLED.set(true);
        EarthPreferences.ISOMETRIC_DETAIL_DISTANCE.set(1);
        EarthPreferences.load();
        assertFalse(EarthPreferences.ENABLED.get());
        assertEquals(96, EarthPreferences.ISOMETRIC_DETAIL_DISTANCE.get());
        // A value that does not parse reads as its default.
        Files.writeString(gameDir.resolve("config/xaeroearth-client.properties"), "isometric_detail_distance=far\n");
        EarthPreferences.load();
        assertEquals(512, EarthPreferences.ISOMETRIC_DETAIL_DISTANCE.get());
        assertTrue(EarthPreferences.ENABLED.get());
    }

    @Test
    void prefetchLoadsTheNearestRegionsFirst() throws Exception {
        mc.singleplayerServer = new IntegratedServer();
        // Detections are added farthest first; by squared distance from region 0,0 they are 50, 8,
        // 1 and 0, so passing shows loads don't follow insertion order.
        int[][] regions = {{5, 5}, {2, 2}, {1, 0}, {0, 0}};
        for (int[] region : regions)
            processor.getMapWorld().getCurrentDimension().addWorldSaveRegionDetection(new RegionDetection(region[0], region[1]));
        List<List<Integer>> loaded = new ArrayList<>();
        // Ticks and runs the save/load step every 20 ms for at most 5 seconds, recording each
        // region once, the first time it is loaded.
        for (long deadline = System.nanoTime() + 5_000_000_000L; loaded.size() < 4 && System.nanoTime() < deadline; Thread.sleep(20)) {
            tick();
            processor.getMapSaveLoad().run();
            for (int[] at : regions) {
                MapRegion region = processor.getLeafMapRegion(Integer.MAX_VALUE, at[0], at[1], false);
                if (region != null && region.isLoaded() && !loaded.contains(List.of(at[0], at[1]))) loaded.add(List.of(at[0], at[1]));
            }
        }
        assertEquals(List.of(List.of(0, 0), List.of(1, 0), List.of(2, 2), List.of(5, 5)), loaded);
    }

    @Test
    void framingSliderFollowsItsCurveAndSavesOnceTheDragStops() throws Exception {
        // Position 500 gives 1 and 1000 gives 50, while 750, halfway, gives 7.071, the square root
        // of 50, so the upper half is geometric; -5, below the range, still gives 0.063.
        assertEquals(0.063, MinimapFraming.sliderValue(-5));
        assertEquals(1.0, MinimapFraming.sliderValue(500));
        assertEquals(7.071, MinimapFraming.sliderValue(750));
        assertEquals(50.0, MinimapFraming.sliderValue(1000));
        MinimapFraming.set(7.071);
        assertEquals(7.071, MinimapFraming.sliderCurrent());
        // A tick right after the change doesn't save: the stored zoom is still 1.0.
        tick();
        assertEquals(1.0, EarthPreferences.MINIMAP_ZOOM.get());
        // After 550 ms without a change the next tick writes the zoom; clearing it in memory and
        // reloading proves it reached the file.
        Thread.sleep(550);
        tick();
        EarthPreferences.MINIMAP_ZOOM.set(1.0);
        EarthPreferences.load();
        assertEquals(7.071, EarthPreferences.MINIMAP_ZOOM.get());
    }

    @Test
    void framingKeepsAZoomItCannotSaveAndWritesItLater() throws Exception {
        // A plain file named config blocks the folder, so this flush can't write; it must not
        // throw, and the zoom stays 3.0.
        Files.writeString(gameDir.resolve("config"), "a file where the folder should be");
        MinimapFraming.set(3.0);
        MinimapFraming.flush(true);
        assertEquals(3.0, MinimapFraming.value());
        // With the blocker gone, the next flush writes the kept zoom, as the reload shows.
        Files.delete(gameDir.resolve("config"));
        MinimapFraming.flush(true);
        EarthPreferences.load();
        assertEquals(3.0, EarthPreferences.MINIMAP_ZOOM.get());
    }

    @Test
    void claimsAndWaystonesBecomeMapMarks() throws Exception {
        // A name styled with colour 0xFF0000, the colour the first claim must report.
        Component redName = new Component() {
            @Override
            public String getString() {
                return "Red";
            }

            @Override
            public Style m_7383_() {
                return Style.f_131099_.m_131148_(TextColor.m_131266_(0xFF0000));
            }
        };
        Crew red = new Crew(UUID.randomUUID(), redName);
        Crew plain = new Crew(UUID.randomUUID(), Component.m_237113_("Plain"));
        MapDimension claims = new MapDimension();
        // Two claims by the player's chunk (100 / 16 gives 6) and one far off at 40,40.
        claims.claim(6, 6, red);
        claims.claim(7, 6, plain);
        claims.claim(40, 40, red);
        MapDimension.setCurrent(claims);
        ResourceKey<Level> nether = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")),
                new ResourceLocation("minecraft", "the_nether"));
        Stone home = new Stone(UUID.randomUUID(), Level.f_46428_, new BlockPos(120, 70, 90), Component.m_237113_("  Home "));
        WaystonesAPI.activate(player, home);
        WaystonesAPI.activate(player, new Stone(UUID.randomUUID(), nether, new BlockPos(1, 70, 1), Component.m_237113_("Away")));

        tick();
        MapScope scope = MapScope.selected(processor);
        // Polls every 10 ms for up to 5 seconds, as the claim list can still be empty right after
        // the tick.
        for (long deadline = System.nanoTime() + 5_000_000_000L; FtbClaimsOverlay.forMap(scope).isEmpty()
                && System.nanoTime() < deadline; ) Thread.sleep(10);
        List<FtbClaimsOverlay.Claim> found = FtbClaimsOverlay.forMap(scope);
        // Only the two near claims, in this order, are expected; the one at 40,40 must be absent.
        assertEquals(List.of(List.of(6, 6, red.getId()), List.of(7, 6, plain.getId())),
                found.stream().map(claim -> List.of(claim.x(), claim.z(), claim.owner())).toList());
        assertEquals(0xFF0000, found.get(0).rgb());
        // A scope differing only in its third field, "other", sees no claims.
        assertEquals(List.of(), FtbClaimsOverlay.forMap(new MapScope(scope.world(), scope.dimension(), "other", Integer.MAX_VALUE)));
        // Only the overworld waystone becomes a mark, at the block's centre one above it (120.5,
        // 71, 90.5), named Home with its spaces trimmed; the nether one is dropped.
        assertEquals(List.of(new MapMark(home.getWaystoneUid(), MapMark.Kind.WAYSTONE, List.of(new Vec3(120.5, 71, 90.5)), "Home")),
                WaystonesOverlay.forMap(scope));
    }

    @Test
    void escapeAndCameraAnglesReachNavigation() {
        // A floor at y 63 under x 95–120 and z 95–105, covering the route from the player to 115,
        // 64, 100.
        for (int x = 95; x <= 120; x++)
            for (int z = 95; z <= 105; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
        mc.f_91072_ = new MultiPlayerGameMode();
        assertTrue(PlayerNavigation.start(new BlockPos(115, 64, 100)));
        Camera camera = new Camera();
        camera.m_90575_(level, player, false, false, 0.5F);
        // The event asks for yaw 123; with navigation running, the handler must replace it with
        // the player's own yaw.
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(camera, 0.5, 123F, 45F);
        MinecraftForge.EVENT_BUS.post(angles);
        assertEquals(player.m_146908_(), angles.getYaw());
        // Pressing Escape ends navigation, recorded with the reason CANCELLED.
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(GLFW.GLFW_KEY_ESCAPE, 9, GLFW.GLFW_PRESS, 0));
        assertEquals("CANCELLED", PlayerNavigation.lastEndReason());
    }
}
