// Stand-in for the game's two-phase resource reload listener.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Unlike the game's, reload takes no preparation barrier or profilers.
 */
public interface PreparableReloadListener {
    /** Prepares on the background executor, then applies on the game executor. */
    CompletableFuture<Void> reload(ResourceManager manager, Executor background, Executor game);
}
