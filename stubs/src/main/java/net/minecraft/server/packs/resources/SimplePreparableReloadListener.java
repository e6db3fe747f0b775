// Stand-in for the game's reload listener that prepares a value off-thread and applies it on the game thread.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    protected abstract T m_5944_(ResourceManager resourceManager, ProfilerFiller profiler);

    protected abstract void m_5787_(T prepared, ResourceManager resourceManager, ProfilerFiller profiler);

    @Override
    public CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor game) {
        // Applies as soon as this prepare ends; there is no barrier waiting on other listeners,
        // unlike the game.
        return CompletableFuture.supplyAsync(() -> m_5944_(manager, ProfilerFiller.INACTIVE), background)
                .thenAcceptAsync(prepared -> m_5787_(prepared, manager, ProfilerFiller.INACTIVE), game);
    }
}
