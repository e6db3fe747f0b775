package io.github.lanlara.xaeroearth.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import io.github.lanlara.xaeroearth.api.client.EarthMapProjection;
import io.github.lanlara.xaeroearth.client.EarthClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import xaero.map.MapProcessor;
import xaero.map.gui.GuiMap;

/** The world map screen over a small world, drawn in 3D as the game joins it. Needs a display: run under xvfb-run. */
class NativeMapTerrainTest {
    @TempDir
    static Path gameDir;
    private static Window window;
    private static Minecraft mc;
    private static GuiMap map;
    private static MapProcessor processor;

    @BeforeAll
    static void open() {
        window = new Window(256, 256, "map");
        mc = new Minecraft(window);
        mc.f_91069_ = gameDir.toFile();
        ClientLevel level = new ClientLevel();
        for (int x = 0; x < 64; x++) for (int z = 0; z < 64; z++) level.m_46597_(new BlockPos(x, 63, z), Blocks.f_50440_.m_49966_());
        level.m_46597_(new BlockPos(40, 64, 30), Blocks.f_50069_.m_49966_());
        LocalPlayer player = new LocalPlayer(mc, level);
        player.m_6034_(40.5, 64, 30.5);
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        processor = new MapProcessor();
        processor.follow(level, "world", "main");
        map = new GuiMap(null, null, processor, player);
        map.f_96543_ = map.f_96544_ = 256;
        mc.m_91152_(map);
    }

    @AfterAll
    static void close() {
        EarthClient.leave(new ClientPlayerNetworkEvent.LoggingOut());
        window.close();
    }

    /** Frames of the open map, as the game draws them (its render hook runs NativeMapTerrain), until done. */
    private static void frames(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; Thread.sleep(5)) {
            map.m_88315_(new GuiGraphics(), 0, 0, 0);
            NativeMapTerrain.render(map, 40.5, 30.5, 3, 0);
            processor.getMapSaveLoad().run();
            if (done.getAsBoolean()) return;
        }
    }

    /** Whether the last frame drew the block column from its model tile rather than from Xaero's texture. */
    static boolean modelAt(int x, int z) {
        return NativeMapTerrain.active() && NativeMapTerrain.renderer.hasDetailAt(x, z);
    }

    private static int pixel(Vector3f at) {
        RenderTarget target = mc.m_91385_();
        int[] rgba = new int[1];
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
        GL11.glReadPixels((int) at.x, target.f_83916_ - 1 - (int) at.y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        return Integer.reverseBytes(rgba[0]) >>> 8;
    }

    private static List<Object> stored() throws Exception {
        Path directory = gameDir.resolve("xaeroearth/projected/projected-v1");
        if (!Files.isDirectory(directory)) return List.of();
        try (Stream<Path> files = Files.list(directory)) {
            return files.filter(file -> file.toString().endsWith(".image")).sorted().map(file -> {
                try {
                    BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
                    return (Object) List.of(file, attributes.fileKey(), attributes.lastModifiedTime());
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            }).toList();
        }
    }

    @Test
    void theStoneBlockIsDrawnWhereTheCameraProjectsItsTopAndIsPickedThere() throws Exception {
        frames(() -> modelAt(40, 30) && modelAt(30, 30) && pixel(NativeMapTerrain.camera().project(40.5, 65, 30.5)) == 0x707070);
        Vector3f top = NativeMapTerrain.camera().project(40.5, 65, 30.5);
        assertEquals(0x707070, pixel(top));
        // Grass in its biome's tint, the plains grass colour Xaero's texture draws too.
        assertEquals(0x91BD59, pixel(NativeMapTerrain.camera().project(30.5, 64, 30.5)));

        map.m_6375_(top.x, top.y, 0);
        NativeMapTerrain.updatePointer(map, top.x, top.y);
        Vec3[] picked = new Vec3[1];
        frames(() -> (picked[0] = EarthMapProjection.pick(map, top.x, top.y)) != null && Math.abs(picked[0].f_82480_ - 65) < 0.05);
        assertNotNull(picked[0]);
        assertEquals(40.5, picked[0].f_82479_, 0.5);
        assertEquals(65, picked[0].f_82480_, 0.05);
        assertEquals(30.5, picked[0].f_82481_, 0.5);
    }

    @Test
    void aTileImageStoredOnDiskIsReadBackByTheNextViewInsteadOfBakedAgain() throws Exception {
        frames(() -> {
            try {
                return stored().size() >= 4;
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        });
        List<Object> first = stored();
        assertFalse(first.isEmpty());
        EarthClient.leave(new ClientPlayerNetworkEvent.LoggingOut());
        Thread.sleep(50);
        int[] frame = {0};
        frames(() -> modelAt(40, 30) && pixel(NativeMapTerrain.camera().project(40.5, 65, 30.5)) == 0x707070 && ++frame[0] > 40);
        assertEquals(0x707070, pixel(NativeMapTerrain.camera().project(40.5, 65, 30.5)));
        assertEquals(first, stored());
    }
}
