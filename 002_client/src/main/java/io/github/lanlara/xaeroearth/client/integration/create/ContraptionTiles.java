/*
 * Splits a contraption's blocks into square tiles of 32 columns and bakes each tile into a mesh on
 * the given worker. Each block is copied into every tile whose one-column halo reaches it. Each
 * tile becomes a column snapshot handed to the renderer, and each result is decoded into a native
 * mesh. The returned future holds the meshes of the tiles that finished. On failure or
 * cancellation those meshes are closed instead, and the caller gets the exception or an empty
 * list.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.xaeroearth.client.chunkmap.ActiveMapResources;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class ContraptionTiles {
    private static final int TILE = 32;
    private static final int HALO = 1;
    /**
     * One halo column on each side makes every snapshot 34 columns wide.
     */
    private static final int SPAN = TILE + HALO + HALO;

    /**
     * Tile coordinates plus a decoded mesh, which the receiver must close.
     */
    record Baked(ChunkTiles.Tile tile, KuiNativeMesh mesh) {}

    static CompletableFuture<List<Baked>> bake(
            ActiveMapResources resources,
            Map<BlockPos, BlockState> states,
            Map<BlockPos, BlockEntity> modelEntities,
            Holder<Biome> biome,
            Executor worker,
            BooleanSupplier cancelled
    ) {
        return resources.renderer().thenComposeAsync(renderer -> {
            // For example, a block at x 31 covers floorDiv(30,32)=0 to floorDiv(32,32)=1, so it
            // joins tiles 0 and 1; a block at x 15 joins only tile 0.
            Map<ChunkTiles.Tile, List<Map.Entry<BlockPos, BlockState>>> groups = new HashMap<>();
            for (var block : states.entrySet()) {
                BlockPos position = block.getKey();
                for (int tileZ = Math.floorDiv(position.getZ() - HALO, TILE);
                        tileZ <= Math.floorDiv(position.getZ() + HALO, TILE);
                        tileZ++) {
                    for (int tileX = Math.floorDiv(position.getX() - HALO, TILE);
                            tileX <= Math.floorDiv(position.getX() + HALO, TILE);
                            tileX++) {
                        groups.computeIfAbsent(new ChunkTiles.Tile(tileX, tileZ), ignored -> new ArrayList<>())
                                .add(block);
                    }
                }
            }
            List<CompletableFuture<Baked>> jobs = new ArrayList<>();
            groups.forEach((tile, tileBlocks) -> {
                // Cancellation only stops new tiles from starting; jobs already added keep
                // running.
                if (cancelled.getAsBoolean()) return;
                // The origin sits one halo column before the tile, so local column 0 is halo.
                int originX = tile.x() * TILE - HALO;
                int originZ = tile.z() * TILE - HALO;
                // This reduces to tile.x*32 <= x <= tile.x*32+31, and the same for z. Tiles that
                // hold only halo blocks from neighbouring tiles are skipped.
                boolean anchored = tileBlocks.stream().anyMatch(block ->
                        block.getKey().getX() > originX && block.getKey().getX() <= originX + TILE
                                && block.getKey().getZ() > originZ && block.getKey().getZ() <= originZ + TILE
                );
                if (!anchored) return;
                // The Y range runs from the lowest block to one past the highest. For example,
                // blocks at 64 and 70 give 64 up to 71.
                int minY = tileBlocks.stream().mapToInt(block -> block.getKey().getY()).min().orElseThrow();
                int maxY = tileBlocks.stream().mapToInt(block -> block.getKey().getY()).max().orElseThrow() + 1;
                ChunkMapSnapshot.Builder snapshot = ChunkMapSnapshot.builder(
                        originX, originZ, SPAN, SPAN, HALO, minY, maxY
                );
                // Every column gets the single biome sampled at the entity.
                for (int z = 0; z < SPAN; z++) {
                    for (int x = 0; x < SPAN; x++) {
                        snapshot.setBiome(x, z, biome, originX + x, originZ + z);
                    }
                }
                // Sorting adds each column's one-block runs from bottom to top. It reorders the
                // group list in place.
                tileBlocks.sort(Comparator.comparingInt(block -> block.getKey().getY()));
                for (var block : tileBlocks) {
                    BlockPos pos = block.getKey();
                    snapshot.addRun(
                            pos.getX() - originX, pos.getZ() - originZ,
                            pos.getY(), pos.getY() + 1, block.getValue()
                    );
                }
                // All 34 by 34 columns are marked known.
                boolean[] known = new boolean[SPAN * SPAN];
                Arrays.fill(known, true);
                jobs.add(renderer
                        .renderContraptionTile(snapshot.build(), tile, known, modelEntities, cancelled)
                        .thenApplyAsync(
                                mesh -> {
                                    // Decoding runs on the worker, and an IOException fails only
                                    // this job.
                                    try {
                                        return new Baked(tile, KuiNativeMesh.decode(mesh.model()));
                                    } catch (IOException failure) {
                                        throw new UncheckedIOException(failure);
                                    }
                                },
                                worker
                        ));
            });
            // Runs once every job has finished, so the join below never waits. Jobs that completed
            // exceptionally are left out.
            return CompletableFuture.allOf(jobs.toArray(CompletableFuture[]::new)).handle((ignored, failure) -> {
                List<Baked> completed = new ArrayList<>();
                for (CompletableFuture<Baked> job : jobs) {
                    if (!job.isCompletedExceptionally()) completed.add(job.join());
                }
                // No caller will receive these meshes, so they are closed here.
                if (failure != null || cancelled.getAsBoolean()) {
                    for (Baked mesh : completed) mesh.mesh().close();
                    if (failure != null) throw new CompletionException(failure);
                    return List.of();
                }
                return List.copyOf(completed);
            });
        }, worker);
    }

    private ContraptionTiles() {
    }
}
