/*
 * Bakes map meshes for a contraption's blocks on a worker executor once the map renderer is ready.
 * Blocks are grouped into 32-block tiles. Each tile with blocks in its core becomes one column
 * snapshot with a one-block halo and is rendered, and the result is decoded into a native mesh.
 * The returned future yields every baked tile, or an empty list on cancellation. On failure or
 * cancellation it closes the meshes already decoded.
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
     * Each snapshot is 34 blocks wide: a 32-block tile plus one neighbouring block on each side.
     */
    private static final int SPAN = TILE + HALO * 2;

    private ContraptionTiles() {
    }

    /**
     * Pairs a tile with its decoded mesh; whoever receives a Baked owns the mesh and must close
     * it.
     */
    record Baked(ChunkTiles.Tile tile, KuiNativeMesh mesh) {
    }

    static CompletableFuture<List<Baked>> bake(
            ActiveMapResources resources,
            Map<BlockPos, BlockState> states,
            Map<BlockPos, BlockEntity> modelEntities,
            Holder<Biome> biome,
            Executor worker,
            BooleanSupplier cancelled
    ) {
        return resources.renderer().thenComposeAsync(renderer -> {
            Map<ChunkTiles.Tile, List<Map.Entry<BlockPos, BlockState>>> groups = new HashMap<>();
            for (Map.Entry<BlockPos, BlockState> block : states.entrySet()) {
                BlockPos p = block.getKey();
                // A block joins every tile whose haloed span covers it: x = 32 gives floorDiv(31,
                // 32) = 0 and floorDiv(33, 32) = 1, so tiles 0 and 1, while x = 0 gives tiles -1
                // and 0.
                for (int z = Math.floorDiv(p.m_123343_() - HALO, TILE);
                     z <= Math.floorDiv(p.m_123343_() + HALO, TILE);
                     z++) {
                    for (int x = Math.floorDiv(p.m_123341_() - HALO, TILE);
                         x <= Math.floorDiv(p.m_123341_() + HALO, TILE);
                         x++) {
                        groups.computeIfAbsent(
                                new ChunkTiles.Tile(x, z), ignored -> new ArrayList<>()
                        ).add(block);
                    }
                }
            }
            List<CompletableFuture<Baked>> jobs = new ArrayList<>();
            groups.forEach((tile, group) -> {
                // Once cancelled, the remaining tiles submit no jobs; jobs already submitted still
                // pass through the handler below.
                if (cancelled.getAsBoolean()) {
                    return;
                }
                int x0 = tile.x() * TILE - HALO;
                int z0 = tile.z() * TILE - HALO;
                // Tiles reached only through their halo are skipped: the test keeps x from
                // tile.x*32 to tile.x*32+31, so for tile 1 (x0 = 31) only x from 32 to 63 counts.
                if (group.stream().noneMatch(b -> {
                    BlockPos p = b.getKey();
                    return p.m_123341_() > x0 && p.m_123341_() <= x0 + TILE
                            && p.m_123343_() > z0 && p.m_123343_() <= z0 + TILE;
                })) {
                    return;
                }
                int low = group.stream().mapToInt(b -> b.getKey().m_123342_()).min().orElseThrow();
                // The height range runs from the lowest block to one past the highest, so high is
                // exclusive.
                int high = group.stream().mapToInt(b -> b.getKey().m_123342_()).max().orElseThrow() + 1;
                ChunkMapSnapshot.Builder snapshot = ChunkMapSnapshot.builder(
                        x0, z0, SPAN, SPAN, 1, low, high
                );
                // Every column of the haloed span gets the contraption's single biome, keyed by
                // world coordinates.
                for (int z = 0; z < SPAN; z++) {
                    for (int x = 0; x < SPAN; x++) {
                        snapshot.setBiome(x, z, biome, x0 + x, z0 + z);
                    }
                }
                // Blocks are added as one-block runs in rising height order, at columns relative
                // to the tile's haloed corner.
                group.sort(Comparator.comparingInt(b -> b.getKey().m_123342_()));
                for (Map.Entry<BlockPos, BlockState> block : group) {
                    BlockPos p = block.getKey();
                    snapshot.addRun(
                            p.m_123341_() - x0,
                            p.m_123343_() - z0,
                            p.m_123342_(),
                            p.m_123342_() + 1,
                            block.getValue()
                    );
                }
                // Every column is marked known, including halo columns that hold no block.
                boolean[] known = new boolean[SPAN * SPAN];
                Arrays.fill(known, true);
                jobs.add(renderer.renderContraptionTile(
                        snapshot.build(),
                        tile,
                        known,
                        modelEntities,
                        cancelled
                ).thenApplyAsync(result -> {
                    // Decoding runs on the worker; an IOException is wrapped unchecked so it fails
                    // only this job's future.
                    try {
                        return new Baked(tile, KuiNativeMesh.decode(result.model()));
                    } catch (IOException failure) {
                        throw new UncheckedIOException(failure);
                    }
                }, worker));
            });
            return CompletableFuture.allOf(
                            jobs.toArray(CompletableFuture[]::new)
                    )
                    .handle((ignored, failure) -> {
                        // allOf has finished, so every job is done; only those that completed
                        // normally are joined, which keeps join from throwing.
                        List<Baked> completed = new ArrayList<>();
                        for (CompletableFuture<Baked> job : jobs) {
                            if (!job.isCompletedExceptionally()) {
                                completed.add(job.join());
                            }
                        }
                        // On failure or cancellation the caller never receives these meshes, so
                        // they are closed here; a failure is rethrown and a cancellation returns
                        // an empty list.
                        if (failure != null || cancelled.getAsBoolean()) {
                            for (Baked mesh : completed) {
                                mesh.mesh().close();
                            }
                            if (failure != null) {
                                throw new CompletionException(failure);
                            }
                            return List.of();
                        }
                        return List.copyOf(completed);
                    });
        }, worker);
    }
}
