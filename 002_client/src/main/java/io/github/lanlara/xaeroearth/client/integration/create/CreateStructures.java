/*
 * Follows moving contraptions on the map in two steps. On each client tick, it checks that the
 * map's scope matches the current level and keeps one Structure per accepted entity UUID. The tick
 * also captures the entity's pose at partial ticks 0 and 1 and rescans its blocks. Whenever the
 * blocks, block entity tags or biome change, it restarts a bake on a single worker thread. Each
 * frame, visible structures install finished bakes within a shared upload budget and emit draws at
 * an interpolated pose. The static state is shared by tick, frame and reset.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeMesh;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ActiveMapResources;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

import xaero.map.MapProcessor;
import xaero.map.WorldMapSession;

/**
 * Captures the rigid pose and block snapshot of Create moving structures, bakes their geometry on a
 * worker thread and uploads it in bounded slices while rendering.
 */
public final class CreateStructures {
    /**
     * 2 MiB (2,097,152 bytes) of vertex data per frame, shared by all visible structures in
     * iteration order.
     */
    private static final long UPLOAD_BYTES = 2L * 1024L * 1024L;

    /**
     * The origin is where the contraption's local (0,0,0) lands; the rotation is built from the
     * transformed unit axes.
     */
    private record Pose(Vec3 origin, Quaternionf rotation) {}

    /**
     * The GPU mesh is owned by its Structure and closed when it is replaced or the structure is
     * closed.
     */
    private record BakedTile(ChunkTiles.Tile tile, KuiNativeTerrainRenderer.GpuMesh mesh) {}

    public record Frame(
            List<KuiNativeTerrainRenderer.Draw> terrain,
            List<ContraptionBlockRender> blocks
    ) {
        private static final Frame EMPTY = new Frame(List.of(), List.of());
    }

    /**
     * A single daemon thread, so bakes run one at a time and never keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Earth Create geometry");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<UUID, Structure> structures = new HashMap<>();
    /**
     * Never cleared, so the source is opened at most once. After it becomes null, capture stays
     * off.
     */
    private static boolean linked;
    private static ContraptionSource source;
    private static MapScope scope;
    private static ActiveMapResources activeResources;
    /**
     * Set when the last capture started; frame measures interpolation from this time.
     */
    private static long tickTime;
    /**
     * Counts capture ticks for periodic rescans; reset puts it back to 0.
     */
    private static int ticks;

    public static void tick(Minecraft mc, ActiveMapResources resources) {
        // Any missing level, player or resources drops all structures and their meshes.
        if (mc.level == null || mc.player == null || resources == null || resources.isClosed()) {
            reset();
            return;
        }
        if (!linked) {
            linked = true;
            source = ContraptionSource.open();
        }
        if (source == null) return;
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        var selected = MapScope.selected(processor);
        // Structures are kept only while the selected map scope is on layer Integer.MAX_VALUE, and
        // the map's world, dimension and writability match the client level.
        if (selected == null || selected.layer() != Integer.MAX_VALUE
                || processor.getWorld() != mc.level
                || processor.isConsideringNetherFairPlay()
                || !processor.isCurrentMultiworldWritable()
                || processor.getMapWorld() == null
                || !mc.level.dimension().equals(processor.getMapWorld().getCurrentDimensionId())) {
            reset();
            return;
        }
        // A new scope or new resources starts from scratch, so meshes from the previous resources
        // are never drawn.
        if (!selected.equals(scope) || resources != activeResources) {
            reset();
            scope = selected;
            activeResources = resources;
        }
        try {
            tickTime = System.nanoTime();
            Set<UUID> active = new HashSet<>();
            int periodicScans = 0;
            for (Entity entity : mc.level.entitiesForRendering()) {
                if (entity.isRemoved() || !source.accepts(entity)) continue;
                Object snapshot = source.snapshot(entity);
                if (snapshot == null) continue;
                active.add(entity.getUUID());
                // Phase is floorMod(hash, 40), a value from 0 to 39. For example, hash -7 gives
                // 33.
                Structure structure = structures.computeIfAbsent(
                        entity.getUUID(),
                        ignored -> new Structure(Math.floorMod(entity.getUUID().hashCode(), 40))
                );
                structure.entity = entity;
                // Poses at partial ticks 0 and 1 are the endpoints that frame interpolates
                // between.
                structure.previous = pose(entity, 0.0F);
                structure.next = pose(entity, 1.0F);
                Holder<Biome> biome = mc.level.getBiome(entity.blockPosition());
                Map<BlockPos, BlockState> states = structure.states;
                Map<BlockPos, CompoundTag> entityTags = structure.entityTags;
                // Compares by identity: a new snapshot object always triggers a rescan.
                boolean snapshotChanged = structure.snapshot != snapshot;
                // At most one unchanged structure is rescanned per tick, staggered by its scan phase.
                boolean periodicDue = !snapshotChanged
                        && periodicScans == 0
                        && (ticks + structure.scanPhase) % 40 == 0;
                if (snapshotChanged || periodicDue) {
                    if (periodicDue) periodicScans++;
                    Map<?, ?> blocks = source.blocks(snapshot);
                    HashMap<BlockPos, BlockState> captured = new HashMap<>();
                    HashMap<BlockPos, CompoundTag> capturedEntities = new HashMap<>();
                    blocks.forEach((position, block) -> {
                        var state = ContraptionBlockState.state(block);
                        if (state.isAir()) return;
                        // Stored keys are made immutable so later changes to the source's
                        // positions cannot alter them.
                        BlockPos immutable = ((BlockPos) position).immutable();
                        captured.put(immutable, state);
                        CompoundTag data = ContraptionBlockState.data(block);
                        if (state.hasBlockEntity() && data != null) {
                            // The copy keeps later changes to the source's tags out of the
                            // captured data.
                            capturedEntities.put(immutable, data.copy());
                        }
                    });
                    structure.snapshot = snapshot;
                    // The old map instance is kept when its contents are equal, so the reference
                    // comparison below detects only real changes.
                    if (!structure.states.equals(captured)) states = Map.copyOf(captured);
                    if (!structure.entityTags.equals(capturedEntities)) entityTags = Map.copyOf(capturedEntities);
                }
                boolean geometryChanged = structure.states != states
                        || structure.entityTags != entityTags;

                // With no change there is no rebake. renderSnapshot moves forward only when no
                // bake is pending or being installed and meshes are already uploaded.
                if (!geometryChanged
                        && biome.equals(structure.biome)) {
                    if (structure.pending == null
                            && structure.decoded == null
                            && !structure.uploaded.isEmpty()) {
                        structure.renderSnapshot = snapshot;
                    }
                    continue;
                }
                // Flags the running bake as cancelled; its meshes are closed when it finishes.
                structure.cancelPending();
                // Model entities are rebuilt only for geometry changes; a biome-only change reuses
                // them.
                if (geometryChanged) {
                    HashMap<BlockPos, BlockEntity> modelEntities = new HashMap<>();
                    for (var entry : entityTags.entrySet()) {
                        var position = entry.getKey();
                        var detached = ContraptionBlockEntities.load(
                                mc.level,
                                position,
                                states.get(position),
                                entry.getValue()
                        );
                        // Positions whose entity cannot be rebuilt are left without a model
                        // entity.
                        if (detached != null) modelEntities.put(position, detached);
                    }
                    structure.modelEntities = Map.copyOf(modelEntities);
                }
                structure.states = states;
                structure.entityTags = entityTags;
                structure.biome = biome;
                structure.bakingSnapshot = snapshot;
                // The bake captures the current flag. cancelPending later swaps in a new flag, so
                // this bake keeps seeing true.
                AtomicBoolean token = structure.cancelled;
                structure.pending = ContraptionTiles.bake(
                        resources, states, structure.modelEntities, biome, WORKER, token::get
                );
            }
            ticks++;
            // Structures whose entity was not seen this tick are closed and dropped.
            structures.entrySet().removeIf(entry -> {
                if (active.contains(entry.getKey())) return false;
                entry.getValue().close();
                return true;
            });
        } catch (Throwable failure) {
            // Errors other than LinkageError propagate. Everything else disables capture for the
            // rest of the session, because linked stays true.
            if (failure instanceof Error && !(failure instanceof LinkageError)) throw (Error) failure;
            LogUtils.getLogger().warn("Cannot capture the installed Create build for Earth's map", failure);
            source = null;
            reset();
        }
    }

    public static Frame frame(
            MapScope selected,
            MapCamera camera,
            KuiNativeTerrainRenderer renderer,
            float brightness
    ) {
        // A scope mismatch shows nothing, even while structures still exist.
        if (selected == null || !selected.equals(scope) || structures.isEmpty()) return Frame.EMPTY;
        List<KuiNativeTerrainRenderer.Draw> draws = new ArrayList<>();
        List<ContraptionBlockRender> blockEntities = new ArrayList<>();
        // Fraction of a 50 ms tick elapsed since the last capture, clamped to 0..1. For example,
        // 25 ms gives 0.5.
        float tick = (float) Math.max(0.0, Math.min(1.0, (System.nanoTime() - tickTime) / 50_000_000.0));
        Matrix4f cameraView = camera.viewMatrix();
        FrustumIntersection frustum = new FrustumIntersection(camera.viewportProjectionMatrix().mul(cameraView));
        long budget = UPLOAD_BYTES;
        for (Structure structure : structures.values()) {
            if (structure.entity.isRemoved()) continue;
            AABB box = structure.entity.getBoundingBox();
            // The box is made camera-relative and widened by 2 blocks on every side before
            // testing.
            if (!frustum.testAab(
                    (float) (box.minX - camera.x() - 2.0),
                    (float) (box.minY - camera.y() - 2.0),
                    (float) (box.minZ - camera.z() - 2.0),
                    (float) (box.maxX - camera.x() + 2.0),
                    (float) (box.maxY - camera.y() + 2.0),
                    (float) (box.maxZ - camera.z() + 2.0)
            )) continue;
            // Only visible structures install. Once the budget reaches zero, later structures wait
            // for another frame.
            if (budget > 0L) budget -= structure.install(renderer, budget);
            if (structure.previous == null || structure.next == null) continue;
            // The origin is interpolated linearly and the rotation with slerp, using the same
            // fraction.
            Vec3 position = structure.previous.origin.lerp(structure.next.origin, tick);
            Quaternionf orientation = new Quaternionf(structure.previous.rotation)
                    .slerp(structure.next.rotation, tick);
            // Translates by position minus camera, so the matrix holds camera-relative offsets.
            Matrix4f view = new Matrix4f(cameraView)
                    .translate(
                            (float) (position.x - camera.x()),
                            (float) (position.y - camera.y()),
                            (float) (position.z - camera.z())
                    )
                    .rotate(orientation);
            for (BakedTile tile : structure.uploaded) {
                Matrix4f modelView = new Matrix4f(view)
                        .translate(tile.tile.x() * 32.0F, 0.0F, tile.tile.z() * 32.0F);
                draws.add(new KuiNativeTerrainRenderer.Draw(
                        tile.mesh, modelView, 15, brightness
                ));
            }
            // After a read failure, block entities stay hidden until the next completed install
            // clears the flag.
            if (structure.renderSnapshot != null && !structure.renderBlocksFailed) {
                try {
                    for (Object block : source.renderBlocks(structure.renderSnapshot)) {
                        if (block instanceof BlockEntity entity && !entity.isRemoved()) {
                            blockEntities.add(new ContraptionBlockRender(
                                    entity, position, orientation, tick
                            ));
                        }
                    }
                } catch (Throwable failure) {
                    if (failure instanceof Error && !(failure instanceof LinkageError)) throw (Error) failure;
                    structure.renderBlocksFailed = true;
                    LogUtils.getLogger().warn("Cannot read the animated Create block entities for Earth", failure);
                }
            }
        }
        return new Frame(draws, blockEntities);
    }

    private static Pose pose(Entity entity, float tick) throws Throwable {
        // Transforms the origin and the three unit axes. Their differences form the basis columns,
        // which setFromNormalized reads as a pure rotation. A transform that only moves by
        // (10,64,5) gives origin (10,64,5) and the identity rotation.
        Vec3 p = source.transform(entity, Vec3.ZERO, tick);
        Vec3 x = source.transform(entity, new Vec3(1.0, 0.0, 0.0), tick).subtract(p);
        Vec3 y = source.transform(entity, new Vec3(0.0, 1.0, 0.0), tick).subtract(p);
        Vec3 z = source.transform(entity, new Vec3(0.0, 0.0, 1.0), tick).subtract(p);
        Matrix3f basis = new Matrix3f(
                (float) x.x, (float) x.y, (float) x.z,
                (float) y.x, (float) y.y, (float) y.z,
                (float) z.x, (float) z.y, (float) z.z
        );
        return new Pose(p, new Quaternionf().setFromNormalized(basis));
    }

    /**
     * Closes every structure's meshes and forgets the scope, so the next valid tick adopts a scope
     * again. The source is kept.
     */
    public static void reset() {
        for (Structure structure : structures.values()) structure.close();
        structures.clear();
        scope = null;
        activeResources = null;
        ticks = 0;
    }

    /**
     * Per-entity capture and bake state. snapshot is the last scan, bakingSnapshot is the scan the
     * current bake came from, and renderSnapshot matches the meshes being drawn. Meshes move from
     * pending to decoded, then into staging, and finally into uploaded.
     */
    private static final class Structure {
        final int scanPhase;
        Entity entity;
        Object snapshot;
        Object bakingSnapshot;
        Object renderSnapshot;
        boolean renderBlocksFailed;
        Pose previous;
        Pose next;
        Holder<Biome> biome;
        Map<BlockPos, BlockState> states = Map.of();
        Map<BlockPos, CompoundTag> entityTags = Map.of();
        Map<BlockPos, BlockEntity> modelEntities = Map.of();
        AtomicBoolean cancelled = new AtomicBoolean();
        CompletableFuture<List<ContraptionTiles.Baked>> pending;
        List<BakedTile> uploaded = List.of();
        List<ContraptionTiles.Baked> decoded;
        final List<BakedTile> staging = new ArrayList<>();
        int nextTile;

        Structure(int scanPhase) {
            this.scanPhase = scanPhase;
        }

        long install(KuiNativeTerrainRenderer renderer, long budget) {
            // Returns 0 until a bake has finished or a partly installed one remains.
            if (decoded == null && (pending == null || !pending.isDone())) return 0L;
            long bytes = 0L;
            try {
                if (decoded == null) {
                    CompletableFuture<List<ContraptionTiles.Baked>> completed = pending;
                    pending = null;
                    // The future is already done, so join does not wait. A failed bake throws here
                    // and is handled by the catch below.
                    decoded = completed.join();
                }
                while (nextTile < decoded.size()) {
                    ContraptionTiles.Baked tile = decoded.get(nextTile);
                    long size = tile.mesh().vertices().remaining();
                    // Stops at a tile that does not fit, except as the first tile of a full-budget
                    // call. Example: a 3 MiB tile uploads when 2 MiB is available and nothing has
                    // been uploaded, but waits when only 1 MiB is left.
                    if (size > budget - bytes && (bytes != 0L || budget < UPLOAD_BYTES)) break;
                    // Advanced before upload, so clearStaging never closes this mesh a second time
                    // if upload throws.
                    nextTile++;
                    try (KuiNativeMesh mesh = tile.mesh()) {
                        staging.add(new BakedTile(tile.tile(), renderer.upload(mesh)));
                        bytes += size;
                    }
                }
                // When all tiles are uploaded, the old meshes are swapped out for the new ones in
                // a single step, so a frame never mixes the two.
                if (nextTile == decoded.size()) {
                    uploaded.forEach(tile -> tile.mesh.close());
                    uploaded = List.copyOf(staging);
                    renderSnapshot = bakingSnapshot;
                    renderBlocksFailed = false;
                    staging.clear();
                    decoded = null;
                    nextTile = 0;
                }
            } catch (RuntimeException failure) {
                // The previous uploaded meshes stay drawn. Nothing rebakes until tick sees a
                // change.
                clearStaging();
                LogUtils.getLogger().warn("Cannot bake a Create moving structure for Earth", failure);
            }
            return bytes;
        }

        void clearStaging() {
            if (decoded != null) {
                // Closes decoded meshes that were never uploaded, starting at nextTile.
                while (nextTile < decoded.size()) {
                    decoded.get(nextTile).mesh().close();
                    nextTile++;
                }
            }
            staging.forEach(tile -> tile.mesh.close());
            staging.clear();
            decoded = null;
            nextTile = 0;
        }

        void cancelPending() {
            cancelled.set(true);
            if (pending != null) {
                // A cancelled bake still runs to completion. Any meshes it returns are closed when
                // it does.
                pending.whenComplete((decoded, failure) -> {
                    if (decoded != null) decoded.forEach(tile -> tile.mesh().close());
                });
            }
            pending = null;
            // A fresh flag keeps the next bake from seeing this cancellation.
            cancelled = new AtomicBoolean();
            clearStaging();
        }

        void close() {
            cancelPending();
            uploaded.forEach(tile -> tile.mesh.close());
            uploaded = List.of();
        }
    }

    private CreateStructures() {
    }
}
