/*
 * Publishes a block-entity map to code running later on the same thread. A thread-local is set
 * when a scope opens and restored when it closes, so scopes nest if closed in reverse order.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ContraptionModelScope implements AutoCloseable {
    private static final ThreadLocal<Map<BlockPos, BlockEntity>> CURRENT = new ThreadLocal<>();

    private final Map<BlockPos, BlockEntity> previous;

    private ContraptionModelScope(Map<BlockPos, BlockEntity> entities) {
        previous = CURRENT.get();
        CURRENT.set(entities);
    }

    public static ContraptionModelScope open(Map<BlockPos, BlockEntity> entities) {
        // An empty map opens no scope and yields null, which try-with-resources accepts; lookups
        // then see whatever outer scope is still active.
        return entities.isEmpty() ? null : new ContraptionModelScope(entities);
    }

    public static BlockEntity entityAt(BlockPos position) {
        Map<BlockPos, BlockEntity> entities = CURRENT.get();
        return entities == null ? null : entities.get(position);
    }

    @Override
    public void close() {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
