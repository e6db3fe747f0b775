// Stand-in for Waystones' API: the waystones each player has activated, as the server synchronizes them.
package net.blay09.mods.waystones.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;

public final class WaystonesAPI {
    private static final Map<UUID, List<Waystone>> ACTIVATED = new ConcurrentHashMap<>();

    private WaystonesAPI() {}

    public static List<Waystone> getActivatedWaystones(Player player) {
        return List.copyOf(ACTIVATED.getOrDefault(player.m_20148_(), List.of()));
    }

    /** Records a waystone the player activated. */
    public static void activate(Player player, Waystone waystone) {
        ACTIVATED.computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>()).add(waystone);
    }
}
