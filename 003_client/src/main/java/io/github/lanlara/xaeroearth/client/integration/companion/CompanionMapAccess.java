package io.github.lanlara.xaeroearth.client.integration.companion;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

/**
 * Minimal access to the companion-map behavior exposed by CompanionCall.
 */
public interface CompanionMapAccess {
    /**
     * False also when the integration has already failed.
     */
    boolean available(ClientLevel level);

    /** Returns the registered companions currently loaded in the level. */
    Collection<? extends Entity> visibleCompanions(ClientLevel level);

    /** Sends the mapped destination to the selected companion UUIDs. */
    boolean move(ClientLevel level, Set<UUID> companions, BlockPos target);

    /**
     * Discards any cached companion list; the next query reloads it.
     */
    void clearSnapshot();

    @FunctionalInterface
    interface MoveRequest {
        boolean send(ClientLevel level, Collection<UUID> companions, BlockPos target);
    }
}
