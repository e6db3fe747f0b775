package io.github.lanlara.xaeroearth.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.EarthPreferences;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import xaero.common.graphics.CustomVertexConsumers;
import xaero.common.minimap.MinimapProcessor;
import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.hud.minimap.module.MinimapSession;
import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;
import xaero.map.gui.GuiMap;

/** Xaero's minimap drawn in 3D and the skinned world map screen, over a small world, as the game joins them. Needs a display: run under xvfb-run. */
class MinimapAndSkinTest {
    @TempDir
    static Path gameDir;
    private static Window window;
    private static Minecraft mc;
    private static GuiMap map;
    private static MapProcessor processor;
    private static final GuiGraphics GRAPHICS = new GuiGraphics();

    @BeforeAll
    static void open() throws Exception {
        window = new Window(256, 256, "minimap");
        mc = new Minecraft(window);
        mc.f_91069_ = gameDir.toFile();
        ClientLevel level = new ClientLevel();
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50440_.m_49966_());
        LocalPlayer player = new LocalPlayer(mc, level);
        player.m_6034_(32.5, 64, 32.5);
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        processor = new MapProcessor();
        processor.follow(level, "world", "main");
        new WorldMapSession(processor);
        map = new GuiMap(null, null, processor, player);
        map.m_6575_(mc, 256, 256);
        mc.m_91152_(map);
        // The map screen's frames load its regions, as in the game.
        frames(NativeMapTerrain::active, MinimapAndSkinTest::mapFrame);
    }

    /** The screen drawn with the pointer on Xaero's caves button, and the hooks of GuiMapRenderMixin and GuiMapSkinMixin. */
    private static void mapFrame() {
        NativeMapTerrain.render(map, 32.5, 32.5, 3, 0);
        map.m_88315_(GRAPHICS, 10, 226, 0);
        NativeMapSkin.render(map, GRAPHICS, 10, 226);
    }

    @AfterAll
    static void close() {
        EarthClient.leave(new ClientPlayerNetworkEvent.LoggingOut());
        window.close();
    }

    private static void frames(BooleanSupplier done, Runnable frame) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            mc.runAllTasks();
            mc.m_91385_().m_83947_(true);
            frame.run();
            processor.getMapSaveLoad().run();
            if (done.getAsBoolean()) return;
        }
    }

    private static int pixel(int x, int y) {
        int[] rgba = new int[1];
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, mc.m_91385_().f_83920_);
        GL11.glReadPixels(x, mc.m_91385_().f_83916_ - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        return Integer.reverseBytes(rgba[0]) >>> 8;
    }

    /** Xaero's caves button drawn on the skin's button, tinted with its CSS colour, with the skin's tooltip; the settings surface's colour. */
    @Test
    void skinPlacesXaeroWidgetsOnItsElements() throws Exception {
        frames(() -> pixel(10, 226) == 0x8FDCFF, MinimapAndSkinTest::mapFrame);
        assertEquals(0x8FDCFF, pixel(10, 226));
        assertEquals("gui.xaero_box_caves", NativeMapSkinState.document.getElementById("xaeroearth-tooltip").getTextContent());
        assertEquals(0xFF1B1F27, NativeMapSkinPaint.settingsColor());
    }

    /** A minimap frame as the game draws it: the terrain in 3D at the framed zoom, and markers placed on it until the frame ends. */
    @Test
    void minimapDrawsTerrainAndPlacesMarkersOnIt() throws Exception {
        mc.m_91152_(null);
        EarthPreferences.MINIMAP_ZOOM.set(2.0);
        MinimapFBORenderer minimap = new MinimapFBORenderer();
        Vec3 centre = new Vec3(32.5, 64, 32.5);
        double zoom = NativeMinimapTerrain.zoom(minimap.getZoom());
        frames(NativeMinimapTerrain::painted, () -> {
            minimap.renderChunksToFBO(new MinimapSession(), new PoseStack(), new MinimapProcessor(), centre, mc.f_91073_.m_46472_(), 1, 64,
                    0, 15, true, true, 0, 0, 1, false, new CustomVertexConsumers());
            NativeMinimapTerrain.draw(minimap.scalingFramebuffer, centre, zoom, 64, mc.f_91073_.m_46472_(), false, true, 0, 0, 1);
        });
        EarthPreferences.MINIMAP_ZOOM.set(1.0);
        mc.m_91152_(map);
        assertEquals(2, zoom);
        assertEquals(0, NativeMinimapTerrain.projectMarker(32.5, 64, 32.5).length(), 0.5);
        // A marker without a height (Xaero's sentinel) stands on the ground, a block over the grass.
        assertEquals(NativeMinimapTerrain.projectMarker(40.5, 64, 36.5), NativeMinimapTerrain.projectMarker(40.5, Short.MAX_VALUE, 36.5));
        NativeMinimapTerrain.finishMarkers();
        assertNull(NativeMinimapTerrain.projectMarker(32.5, 64, 32.5));
    }
}
