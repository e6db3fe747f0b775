/*
 * Drives PlayerNavigation through real game ticks in a small built world: it walks over a trench
 * and up a step, glides using rockets from the inventory, swims down to a target, and hands
 * control back when a movement key or escape is pressed. Each test fills blocks, places the player
 * and starts navigation at a target. run() then alternates the level's tick with EarthClient's
 * client tick until navigation ends or the tick budget runs out. PlayerNavigation's state is
 * static, so every test cancels it afterwards.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.lanlara.xaeroearth.client.EarthClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PlayerNavigationTest {
    /**
     * These are instance fields, and JUnit makes a new test instance per method by default, so
     * each test builds on a fresh world.
     */
    private final Minecraft mc = new Minecraft(null);
    private final ClientLevel level = new ClientLevel();
    private final LocalPlayer player = new LocalPlayer(mc, level);

    @BeforeEach
    void join() {
        level.m_104627_(1, player);
        mc.f_91073_ = level;
        mc.f_91074_ = player;
        mc.f_91072_ = new MultiPlayerGameMode();
    }

    @AfterEach
    void leave() {
        // Navigation is held statically, and an unfinished route would otherwise carry over into
        // the next test.
        PlayerNavigation.cancel();
    }

    /**
     * Both corners are inclusive, so fill(4, 63, -8, 4, 63, 8, ...) sets a one-block-wide strip 17
     * blocks long.
     */
    private void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            level.m_46597_(new BlockPos(x, y, z), block.m_49966_());
    }

    /** Game ticks as the start runs them: the level moves the player, then EarthClient's client tick steers. */
    private void run(int ticks) {
        // The loop stops early once navigation ends, so lastEndReason reflects how it ended rather
        // than the tick budget.
        for (int i = 0; i < ticks && PlayerNavigation.active(); i++) {
            level.m_104804_();
            EarthClient.tick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    private static void press(int key) {
        // Only the press is sent, with no release, so the key counts as still held afterwards.
        EarthClient.key(new InputEvent.Key(key, 0, GLFW.GLFW_PRESS, 0));
    }

    @Test
    void walksIntoAndOutOfATrenchAndUpAStep() {
        // The ground tops out at 63. The x = 4 strip of layer 63 is emptied to make a trench, and
        // from x 8 a layer at 64 forms a one-block step up.
        fill(-8, 60, -8, 24, 63, 8, Blocks.f_50069_);
        fill(4, 63, -8, 4, 63, 8, Blocks.f_50016_);
        fill(8, 64, -8, 24, 64, 8, Blocks.f_50069_);
        player.m_6034_(0.5, 64, 0.5);
        assertTrue(PlayerNavigation.start(new BlockPos(14, 65, 2)));
        run(400);
        assertEquals("ARRIVED", PlayerNavigation.lastEndReason());
        // The player must end standing exactly at 65, the height of the target, which lies on the
        // raised part.
        assertEquals(65, player.m_20186_(), 1.0E-6);
        // 14.5 is the middle of block column 14, and 0.7 allows the stop to land anywhere near it.
        assertEquals(14.5, player.m_20185_(), 0.7);
        assertEquals(2.5, player.m_20189_(), 0.7);
    }

    @Test
    void glidingFiresARocketFromTheInventoryAndSwapsItBack() {
        fill(-16, 63, -16, 120, 63, 16, Blocks.f_50069_);
        player.m_6034_(0.5, 100, 0.5);
        player.m_150109_().m_6836_(38, new ItemStack(Items.f_42741_, 1));
        ItemStack rockets = new ItemStack(Items.f_42688_, 5);
        // The rocket stack goes into slot 20 so that navigation has to fetch it, while the item in
        // slot 38 is set separately.
        player.m_150109_().m_6836_(20, rockets);
        assertTrue(player.m_36319_());
        assertTrue(PlayerNavigation.start(new BlockPos(110, 64, 0)));
        run(30);
        // One rocket of the five is used within 30 ticks, and the same stack object is back in
        // slot 20 afterwards.
        assertEquals(4, rockets.m_41613_());
        assertEquals(rockets, player.m_150109_().m_8020_(20));
        assertEquals(0, player.m_150109_().f_35977_);
        assertTrue(player.m_21255_() && player.m_20185_() > 20);
    }

    @Test
    void swimsDownToASubmergedTarget() {
        fill(-8, 59, -8, 8, 62, 8, Blocks.f_50069_);
        fill(-4, 60, -4, 4, 62, 4, Blocks.f_49990_);
        player.m_6034_(-2.5, 62.2, 0.5);
        assertTrue(PlayerNavigation.start(new BlockPos(3, 60, 3)));
        run(300);
        assertEquals("ARRIVED", PlayerNavigation.lastEndReason());
        // 0.3025 is 0.55 squared, so the player must end within 0.55 of the target block's centre.
        assertTrue(player.m_20182_().m_82557_(new Vec3(3.5, 60.5, 3.5)) < 0.3025);
    }

    @Test
    void holdingAMovementKeyHandsControlBackWithTheKeyHeld() {
        fill(-8, 63, -8, 40, 63, 8, Blocks.f_50069_);
        player.m_6034_(0.5, 64, 0.5);
        PlayerNavigation.start(new BlockPos(30, 64, 0));
        run(20);
        press(GLFW.GLFW_KEY_A);
        run(12);
        assertFalse(PlayerNavigation.active());
        assertEquals("CANCELLED", PlayerNavigation.lastEndReason());
        // f_92086_ is still down after the A press, while f_92085_ is up. The escape test below
        // shows f_92085_ held during the walk.
        assertTrue(mc.f_91066_.f_92086_.m_90857_());
        assertFalse(mc.f_91066_.f_92085_.m_90857_());
    }

    @Test
    void escapeCancelsOnceAndReleasesTheKeys() {
        fill(-8, 63, -8, 40, 63, 8, Blocks.f_50069_);
        player.m_6034_(0.5, 64, 0.5);
        PlayerNavigation.start(new BlockPos(30, 64, 0));
        run(20);
        assertTrue(mc.f_91066_.f_92085_.m_90857_());
        press(GLFW.GLFW_KEY_ESCAPE);
        assertFalse(PlayerNavigation.active());
        assertFalse(mc.f_91066_.f_92085_.m_90857_());
        // A second escape finds nothing to cancel and returns false.
        assertFalse(PlayerNavigation.cancelWithEscape());
    }
}
