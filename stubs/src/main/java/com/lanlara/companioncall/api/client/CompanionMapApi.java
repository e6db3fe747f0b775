// Stand-in for CompanionCall's client map API: the companions the server synced for a level, and the move orders
// sent for them.
package com.lanlara.companioncall.api.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public final class CompanionMapApi {
    public record Companion(UUID id, int entityId) {
    }

    public record Order(List<UUID> companions, BlockPos target) {
    }

    private static final Map<ClientLevel, List<Companion>> SYNCED = new HashMap<>();
    /** The orders sent, oldest first. */
    public static final List<Order> ORDERS = new ArrayList<>();

    /** The server's sync: the entity is one of the player's companions in the level. */
    public static void sync(ClientLevel level, Entity companion) {
        SYNCED.computeIfAbsent(level, ignored -> new ArrayList<>()).add(new Companion(companion.m_20148_(), companion.m_19879_()));
    }

    /** Whether the server synced companions for the level. */
    public static boolean isSupported(ClientLevel level) {
        return SYNCED.containsKey(level);
    }

    public static List<Companion> companions(ClientLevel level) {
        return List.copyOf(SYNCED.getOrDefault(level, List.of()));
    }

    public static boolean moveTo(ClientLevel level, Collection<UUID> companions, BlockPos target) {
        ORDERS.add(new Order(List.copyOf(companions), target));
        return true;
    }
}
