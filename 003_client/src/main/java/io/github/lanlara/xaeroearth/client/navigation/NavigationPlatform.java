/*
 * Gives navigation code one place to reach the game client. It builds translatable text and reads
 * a component's translation key, and it shows key-based messages and the distance readout as
 * overlay messages. It also tests bounds against the world border, toggles sprinting on the local
 * player and uses the item in a given hand for rockets.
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

/**
 * Wraps the Minecraft API calls used by navigation.
 */
final class NavigationPlatform {
    static Component text(String key) {
        return Component.m_237115_(key);
    }

    static String translationKey(Component component) {
        // Returns an empty string for components that are not translatable, so callers can compare
        // keys without a null check.
        return component.m_214077_() instanceof TranslatableContents text ? text.m_237508_() : "";
    }

    static void message(Minecraft minecraft, String key) {
        minecraft.f_91065_.m_93063_(text(key), false);
    }

    static boolean withinBorder(ClientLevel level, AABB bounds) {
        return level.m_6857_().m_61935_(bounds);
    }

    static void distance(Minecraft minecraft, boolean automatic, int blocks) {
        // The key chosen depends on whether navigation is automatic or guided, and the block count
        // is passed as the translation argument.
        String key = automatic ? "xaeroearth.navigation.auto_distance" : "xaeroearth.navigation.guide_distance";
        overlay(minecraft, Component.m_237110_(key, blocks));
    }

    static void clearDistance(Minecraft minecraft) {
        // Shows an empty component, which replaces the distance readout.
        overlay(minecraft, Component.m_237119_());
    }

    private static void overlay(Minecraft minecraft, Component message) {
        minecraft.f_91065_.m_93063_(message, false);
    }

    static void routeSprint(Minecraft minecraft, boolean enabled) {
        // Does nothing when there is no local player.
        if (minecraft.f_91074_ != null) minecraft.f_91074_.m_6858_(enabled);
    }

    static float stepHeight(Entity entity) {
        return NavigationMovementPlatform.stepHeight(entity);
    }

    static boolean onGround(Entity entity) {
        return NavigationMovementPlatform.onGround(entity);
    }

    static boolean useRocket(
            Minecraft minecraft,
            LocalPlayer player,
            InteractionHand hand) {
        // Returns the result's consumes-action flag rather than the full interaction result.
        return minecraft.f_91072_.m_233721_(player, hand)
                .m_19077_();
    }

    private NavigationPlatform() {}
}
