/*
 * Gathers the game-client calls that navigation needs behind small static methods: translated text
 * and key lookup, overlay messages above the hotbar, world-border checks, sprinting, step height,
 * ground state and item use.
 */
package io.github.lanlara.xaeroearth.client.navigation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

final class NavigationPlatform {
    static Component text(String key) {
        return Component.translatable(key);
    }

    static String translationKey(Component component) {
        // Non-translatable components yield "" so callers can compare with equals without null
        // checks.
        return component.getContents() instanceof TranslatableContents translation ? translation.getKey() : "";
    }

    static void message(Minecraft minecraft, String key) {
        minecraft.gui.chatListener().handleOverlay(text(key));
    }

    static boolean withinBorder(ClientLevel level, AABB bounds) {
        return level.getWorldBorder().isWithinBounds(bounds);
    }

    static void distance(Minecraft minecraft, boolean automatic, int blocks) {
        // The block count is passed as the translation's format argument.
        String key = automatic ? "xaeroearth.navigation.auto_distance" : "xaeroearth.navigation.guide_distance";
        overlay(minecraft, Component.translatable(key, blocks));
    }

    static void clearDistance(Minecraft minecraft) {
        // An empty component replaces whatever distance text is showing.
        overlay(minecraft, Component.empty());
    }

    private static void overlay(Minecraft minecraft, Component message) {
        minecraft.gui.chatListener().handleOverlay(message);
    }

    static void routeSprint(Minecraft minecraft, boolean sprinting) {
        // Does nothing while no player exists.
        if (minecraft.player != null) minecraft.player.setSprinting(sprinting);
    }

    static float stepHeight(Entity mover) {
        return mover.maxUpStep();
    }

    static boolean onGround(Entity mover) {
        return mover.onGround();
    }

    static boolean useRocket(Minecraft minecraft, LocalPlayer player, InteractionHand hand) {
        // True only when the use result reports that it consumed the action.
        return minecraft.gameMode.useItem(player, hand).consumesAction();
    }

    private NavigationPlatform() {
    }
}
