package io.github.lanlara.xaeroearth.client.chunkmap;

import io.github.lanlara.kltytonui.chunkmap.ChunkMapSnapshot;
import io.github.lanlara.kltytonui.chunkmap.KuiChunkMeshBaker;
import io.github.lanlara.xaeroearth.client.chunkmap.biome.BiomeTintScope;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.QuadCapture;
import io.github.lanlara.xaeroearth.client.integration.create.ContraptionModelScope;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** What baking map tiles takes from the loaded resources: the game's block renderer, and workers to bake on. */
public final class ActiveMapResources implements AutoCloseable {
    /** A sprite's place in the block atlas and whether it is animated. */
    public record SpriteLayout(boolean animated, float u0, float v0, float u1, float v1) {
    }

    /**
     * One worker fewer than the processors, kept between 1 and 4: 8 processors give 4 workers, 2
     * give 1, and 1 still gives 1. The threads are daemons, so pending bakes never hold the game
     * open at exit.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(
            Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1)), task -> {
                Thread thread = new Thread(task, "Earth map tile baker");
                thread.setDaemon(true);
                return thread;
            });
    private final CompletableFuture<Renderer> renderer;
    private volatile boolean closed;

    /** Takes the block renderer on the client thread. */
    public ActiveMapResources(Minecraft minecraft) {
        // The block renderer is taken here on the constructing thread. The future is already
        // complete, so callers never wait on it.
        renderer = CompletableFuture.completedFuture(new Renderer(new KuiChunkMeshBaker(minecraft.m_91289_())));
    }

    public boolean isClosed() {
        return closed;
    }

    public CompletableFuture<Renderer> renderer() {
        return renderer;
    }

    public final class Renderer {
        private final KuiChunkMeshBaker baker;

        private Renderer(KuiChunkMeshBaker baker) {
            this.baker = baker;
        }

        /**
         * Bakes a tile on a worker: as four-corner faces tagged with their material when the face
         * capture hooks the baker (DetailedGeometry's compact form), else as the baker's triangles.
         */
        public CompletableFuture<ChunkTiles.NativeTile> renderTile(Supplier<NativeTileSession.Bake> input) {
            // The supplier runs on the worker, so gathering the bake's inputs also stays off the
            // caller's thread.
            return CompletableFuture.supplyAsync(() -> {
                NativeTileSession.Bake bake = input.get();
                KuiChunkMeshBaker.Mesh mesh;
                boolean compact;
                // Try-with-resources skips a null resource, so the tint scope is opened only when
                // the bake has biomes. The two scopes close in reverse order once the bake is
                // done.
                try (QuadCapture capture = QuadCapture.open();
                     BiomeTintScope ignored = bake.biomes() == null ? null : BiomeTintScope.open(bake.biomes())) {
                    mesh = baker.bake(bake.snapshot(), 1);
                    // This is read before the capture closes, because it decides how the mesh is
                    // encoded.
                    compact = capture.compact();
                }
                return new ChunkTiles.NativeTile(compact ? DetailedGeometry.encode(mesh) : triangles(mesh), bake.heights());
            }, workers);
        }

        /**
         * Bakes a tile of a moving structure's blocks on a worker, as the baker's triangles, with
         * the structure's block entities giving their models; skipped when cancelled first.
         */
        public CompletableFuture<ChunkTiles.NativeTile> renderContraptionTile(ChunkMapSnapshot snapshot, ChunkTiles.Tile tile, boolean[] known,
                                                                               Map<BlockPos, BlockEntity> entities, BooleanSupplier cancelled) {
            return CompletableFuture.supplyAsync(() -> {
                // Cancellation is checked once, before baking. Throwing completes the future
                // exceptionally instead of baking a tile nobody wants.
                if (cancelled.getAsBoolean()) throw new CancellationException();
                try (ContraptionModelScope ignored = ContraptionModelScope.open(entities)) {
                    // A moving structure's tile has no column heights, so they are null here.
                    return new ChunkTiles.NativeTile(triangles(baker.bake(snapshot, 1)), null);
                }
            }, workers);
        }
    }

    /** kltytonui's mesh form: a 32-byte header, then the vertices. */
    private static byte[] triangles(KuiChunkMeshBaker.Mesh mesh) {
        ByteBuffer vertices = mesh.vertices();
        // The header is eight 4-byte fields, all written little-endian whatever the platform
        // order.
        ByteBuffer out = ByteBuffer.allocate(32 + vertices.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        // The fields are a tag, 1, the vertex count, the opaque count, the Y range, the header
        // size (32) and 0. The header-size field must stay equal to the 32 allocated above.
        out.putInt(1296651585).putInt(1).putInt(mesh.vertexCount()).putInt(mesh.opaque().count())
                .putFloat(mesh.minY()).putFloat(mesh.maxY()).putInt(32).putInt(0);
        // This moves the vertex buffer's position to its limit.
        return out.put(vertices).array();
    }

    @Override
    public void close() {
        // The flag is set before shutdown so isClosed already reports true. shutdownNow interrupts
        // running bakes and drops queued ones without running them.
        closed = true;
        workers.shutdownNow();
    }
}
