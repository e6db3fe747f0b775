/*
 * Follows moving Create structures on the client map and draws them as baked terrain tiles plus
 * animated block entities. Each tick, tick() reads every accepted entity's snapshot through
 * ContraptionSource, records two poses and the block states and block-entity tags, and starts a
 * background bake whenever that content or the biome changes. Each render frame, frame() uploads
 * finished bakes within a byte budget and interpolates between the two poses to place the tiles.
 * Both methods share the static structures map keyed by entity UUID, along with scope,
 * activeResources, tickTime and ticks. reset() closes and forgets everything whenever the scope,
 * the resources or the world no longer match.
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

/** Bakes installed moving Create buildings from their own block storage and poses them each render frame. */
public final class CreateStructures {
    /** Per-frame GPU upload budget; a single larger tile may still go through while the full budget is untouched. */
    private static final long UPLOAD_BYTES = 2L << 20;
    /**
     * origin is where the structure's local point (0,0,0) lands in the world; rotation comes from
     * the transformed unit axes.
     */
    private record Pose(Vec3 origin, Quaternionf rotation) {}

    /**
     * Pairs a tile coordinate with its uploaded GPU mesh; the owning Structure closes the mesh.
     */
    private record BakedTile(ChunkTiles.Tile tile, KuiNativeTerrainRenderer.GpuMesh mesh) {}

    /** Terrain draws and animated block entities of all moving structures in the current view. */
    public record Frame(List<KuiNativeTerrainRenderer.Draw> terrain, List<ContraptionBlockRender> blocks) {
        /**
         * Shared immutable result for views with nothing to draw.
         */
        private static final Frame EMPTY = new Frame(List.of(), List.of());
    }

    /**
     * A single daemon thread runs the bakes one at a time, in the order they were submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Earth Create geometry");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds one entry per entity seen in the last tick; entries not seen again are closed and
     * removed at the end of tick.
     */
    private static final Map<UUID, Structure> structures = new HashMap<>();
    /**
     * Stays set after the first attempt, so if open() returns null, or a later failure nulls
     * source, tick returns early from then on; reset does not clear it.
     */
    private static boolean linked;
    private static ContraptionSource source;
    /**
     * The scope and resources that the cached meshes were built for; a change to either triggers
     * reset.
     */
    private static MapScope scope;
    private static ActiveMapResources activeResources;
    /**
     * Time of the last capture, used by frame to compute the partial tick.
     */
    private static long tickTime;
    /**
     * Added to each structure's scanPhase to schedule its periodic rescan; reset sets it back to
     * 0.
     */
    private static int ticks;

    /**
     * Captures the poses and blocks of every moving Create structure. A new entity snapshot is rescanned
     * immediately; untouched buildings spread their periodic rescan over forty ticks, at most one per tick.
     */
    public static void tick(Minecraft mc, ActiveMapResources resources) {
        // With no m_91073_ or m_91074_, or with closed resources, all meshes are released.
        if (mc.f_91073_ == null || mc.f_91074_ == null || resources == null || resources.isClosed()) {
            reset();
            return;
        }
        if (!linked) {
            linked = true;
            // Opening is attempted only once.
            source = ContraptionSource.open();
        }
        if (source == null) {
            return;
        }
        WorldMapSession session = WorldMapSession.getCurrentSession();
        MapProcessor processor = session == null ? null : session.getMapProcessor();
        MapScope selected = MapScope.selected(processor);
        // Structures are shown only on the Integer.MAX_VALUE layer, and only when the map's world
        // and dimension match the client's and the multiworld is writable; any mismatch releases
        // everything.
        if (selected == null || selected.layer() != Integer.MAX_VALUE
            || processor.getWorld() != mc.f_91073_
            || processor.isConsideringNetherFairPlay()
            || !processor.isCurrentMultiworldWritable()
            || processor.getMapWorld() == null
            || !mc.f_91073_.m_46472_().equals(processor.getMapWorld().getCurrentDimensionId())) {
            reset();
            return;
        }
        // Meshes belong to one resources object and one scope, so a switch rebuilds from scratch.
        if (!selected.equals(scope) || resources != activeResources) {
            reset();
            scope = selected;
            activeResources = resources;
        }
        tickTime = System.nanoTime();
        HashSet<UUID> active = new HashSet<>();
        int periodicScans = 0;
        try {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity.m_146910_() || !source.accepts(entity)) {
                    continue;
                }
                // Snapshots are compared by reference, not by content.
                Object snapshot = source.snapshot(entity);
                if (snapshot == null) {
                    continue;
                }
                active.add(entity.m_142081_());
                // floorMod keeps the phase in 0..39 even for negative hashes, e.g. hash -3 gives
                // 37.
                Structure structure = structures.computeIfAbsent(entity.m_142081_(),
                    id -> new Structure(Math.floorMod(id.hashCode(), 40)));
                structure.entity = entity;
                // Both ends of the current tick are sampled here, and frame interpolates between
                // them.
                structure.previous = pose(entity, 0.0f);
                structure.next = pose(entity, 1.0f);
                Holder<Biome> biome = mc.f_91073_.m_204166_(entity.m_142538_());
                Map<BlockPos, BlockState> states = structure.states;
                Map<BlockPos, CompoundTag> entityTags = structure.entityTags;
                boolean snapshotChanged = structure.snapshot != snapshot;
                // For example, scanPhase 37 is due when ticks is 3, 43, 83 and so on. If another
                // structure already took this tick's slot, this one waits a full 40 ticks.
                boolean periodicDue = !snapshotChanged && periodicScans == 0 && (ticks + structure.scanPhase) % 40 == 0;
                if (snapshotChanged || periodicDue) {
                    if (periodicDue) {
                        periodicScans++;
                    }
                    Map<?, ?> blocks = source.blocks(snapshot);
                    HashMap<BlockPos, BlockState> captured = new HashMap<>();
                    HashMap<BlockPos, CompoundTag> capturedEntities = new HashMap<>();
                    // Air is dropped. A block-entity tag is kept only when the state passes
                    // m_155947_ and data is present.
                    blocks.forEach((pos, block) -> {
                        BlockState state = ContraptionBlockState.state(block);
                        if (state.m_60795_()) {
                            return;
                        }
                        BlockPos position = ((BlockPos) pos).m_7949_();
                        captured.put(position, state);
                        CompoundTag data = ContraptionBlockState.data(block);
                        if (state.m_155947_() && data != null) {
                            capturedEntities.put(position, data.m_6426_());
                        }
                    });
                    structure.snapshot = snapshot;
                    if (!structure.states.equals(captured)) {
                        states = Map.copyOf(captured);
                    }
                    if (!structure.entityTags.equals(capturedEntities)) {
                        entityTags = Map.copyOf(capturedEntities);
                    }
                }
                boolean geometryChanged = structure.states != states || structure.entityTags != entityTags;
                // The biome at the entity position is passed to the bake, so a biome change alone
                // also rebakes.
                if (geometryChanged || !biome.equals(structure.biome)) {
                    structure.cancelPending();
                    if (geometryChanged) {
                        // Model block entities are rebuilt only when geometry changes; a change of
                        // biome alone reuses them. Entries that fail to load (null) are omitted.
                        HashMap<BlockPos, BlockEntity> modelEntities = new HashMap<>();
                        for (Map.Entry<BlockPos, CompoundTag> entry : entityTags.entrySet()) {
                            BlockPos position = entry.getKey();
                            BlockEntity detached =
                                ContraptionBlockEntities.load(mc.f_91073_, position, states.get(position),
                                    entry.getValue());
                            if (detached != null) {
                                modelEntities.put(position, detached);
                            }
                        }
                        structure.modelEntities = Map.copyOf(modelEntities);
                    }
                    structure.states = states;
                    structure.entityTags = entityTags;
                    structure.biome = biome;
                    // Promoted to renderSnapshot only after every tile is uploaded, so the
                    // animated block entities match the geometry being drawn.
                    structure.bakingSnapshot = snapshot;
                    // cancelPending just swapped in a fresh token, so this bake watches the new
                    // one, and the next cancelPending sets it.
                    AtomicBoolean token = structure.cancelled;
                    structure.pending =
                        ContraptionTiles.bake(resources, states, structure.modelEntities, biome, WORKER,
                            token::get);
                } else if (structure.pending == null && structure.decoded == null && !structure.uploaded.isEmpty()) {
                    structure.renderSnapshot = snapshot;
                }
            }
            ticks++;
            // Structures whose entity was not seen this tick release their bake and meshes.
            structures.entrySet().removeIf(entry -> {
                if (active.contains(entry.getKey())) {
                    return false;
                }
                entry.getValue().close();
                return true;
            });
        } catch (Throwable failure) {
            // Errors propagate, except LinkageError. Anything else disables capture, because
            // source becomes null and linked stays set.
            if (failure instanceof Error && !(failure instanceof LinkageError)) {
                throw (Error) failure;
            }
            LogUtils.getLogger().warn("Cannot capture the installed Create build for Earth's map", failure);
            source = null;
            reset();
        }
    }

    /** Uploads baked tiles within a per-frame byte budget and emits draws for structures inside the view frustum. */
    public static Frame frame(MapScope selected, MapCamera camera, KuiNativeTerrainRenderer renderer, float brightness) {
        // Nothing is drawn for a scope other than the one captured.
        if (selected == null || !selected.equals(scope) || structures.isEmpty()) {
            return Frame.EMPTY;
        }
        ArrayList<KuiNativeTerrainRenderer.Draw> draws = new ArrayList<>();
        ArrayList<ContraptionBlockRender> blockEntities = new ArrayList<>();
        // Elapsed time since the last tick divided by 50 ms, clamped to 0..1; for example, 25 ms
        // gives 0.5.
        float tick = (float) Math.max(0.0, Math.min(1.0,
            (System.nanoTime() - tickTime) / 50_000_000.0));
        Matrix4f cameraView = camera.viewMatrix();
        // Built from projection times view, so boxes are tested in camera-relative coordinates.
        FrustumIntersection frustum =
            new FrustumIntersection(camera.viewportProjectionMatrix().mul(cameraView));
        long budget = UPLOAD_BYTES;
        for (Structure structure : structures.values()) {
            if (structure.entity.m_146910_()) {
                continue;
            }
            AABB box = structure.entity.m_142469_();
            // The entity box is padded by 2 blocks on every side before the visibility test.
            if (!frustum.testAab((float) (box.f_82288_ - camera.x() - 2.0),
                (float) (box.f_82289_ - camera.y() - 2.0),
                (float) (box.f_82290_ - camera.z() - 2.0),
                (float) (box.f_82291_ - camera.x() + 2.0),
                (float) (box.f_82292_ - camera.y() + 2.0),
                (float) (box.f_82293_ - camera.z() + 2.0))) {
                continue;
            }
            // Only visible structures upload. Once one oversized tile drives the budget to zero or
            // below, later structures wait for the next frame.
            if (budget > 0) {
                budget -= structure.install(renderer, budget);
            }
            // Skips structures whose poses were never captured.
            if (structure.previous == null || structure.next == null) {
                continue;
            }
            // The position is blended with m_165921_ and the rotation with slerp, both by the same
            // tick fraction.
            Vec3 position = structure.previous.origin.m_165921_(structure.next.origin, tick);
            Quaternionf orientation = new Quaternionf(structure.previous.rotation).slerp(structure.next.rotation, tick);
            Matrix4f view =
                new Matrix4f(cameraView).translate((float) (position.f_82479_ - camera.x()),
                    (float) (position.f_82480_ - camera.y()),
                    (float) (position.f_82481_ - camera.z())).rotate(orientation);
            for (BakedTile tile : structure.uploaded) {
                // Tiles are 32 blocks wide in structure-local space, so tile (1,-2) is offset by
                // (32, 0, -64).
                Matrix4f modelView = new Matrix4f(view).translate(tile.tile.x() * 32.0f, 0,
                    tile.tile.z() * 32.0f);
                draws.add(new KuiNativeTerrainRenderer.Draw(tile.mesh, modelView, 15, brightness));
            }
            // After one read failure, animated entities stay off for this structure until a
            // completed install clears the flag.
            if (structure.renderSnapshot != null && !structure.renderBlocksFailed) {
                try {
                    for (Object block : source.renderBlocks(structure.renderSnapshot)) {
                        // Entities for which m_58901_ is true are left out.
                        if (block instanceof BlockEntity entity && !entity.m_58901_()) {
                            blockEntities.add(new ContraptionBlockRender(entity, position, orientation, tick));
                        }
                    }
                } catch (Throwable failure) {
                    if (failure instanceof Error && !(failure instanceof LinkageError)) {
                        throw (Error) failure;
                    }
                    structure.renderBlocksFailed = true;
                    LogUtils.getLogger().warn("Cannot read the animated Create block entities for Earth", failure);
                }
            }
        }
        return new Frame(draws, blockEntities);
    }

    /**
     * Transforms the origin and the three unit points, then subtracts the origin to get the local
     * axes. The constructor takes them as columns, and setFromNormalized assumes they have unit
     * length with no scale.
     */
    private static Pose pose(Entity entity, float tick) throws Throwable {
        Vec3 p = source.transform(entity, Vec3.f_82478_, tick);
        Vec3 x = source.transform(entity, new Vec3(1, 0, 0), tick).m_82546_(p);
        Vec3 y = source.transform(entity, new Vec3(0, 1, 0), tick).m_82546_(p);
        Vec3 z = source.transform(entity, new Vec3(0, 0, 1), tick).m_82546_(p);
        Matrix3f basis =
            new Matrix3f((float) x.f_82479_, (float) x.f_82480_, (float) x.f_82481_, (float) y.f_82479_,
                (float) y.f_82480_, (float) y.f_82481_, (float) z.f_82479_, (float) z.f_82480_, (float) z.f_82481_);
        return new Pose(p, new Quaternionf().setFromNormalized(basis));
    }

    /**
     * Cancels bakes and frees all GPU meshes; source and linked are left as they are.
     */
    public static void reset() {
        for (Structure structure : structures.values()) {
            structure.close();
        }
        structures.clear();
        scope = null;
        activeResources = null;
        ticks = 0;
    }

    /**
     * Per-entity cache. A bake moves from pending to decoded, its tiles upload into staging, and
     * staging replaces uploaded only once complete.
     */
    private static final class Structure {
        /**
         * Fixed at creation from the UUID hash, so the periodic rescans of many structures spread
         * across the 40 ticks.
         */
        final int scanPhase;
        Structure(int scanPhase) {
            this.scanPhase = scanPhase;
        }

        Entity entity;
        /**
         * snapshot is the latest capture, bakingSnapshot the one the current bake came from, and
         * renderSnapshot the one matching the uploaded meshes.
         */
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
        /**
         * The running bake polls this token and is asked to stop when it becomes true.
         */
        AtomicBoolean cancelled = new AtomicBoolean();
        CompletableFuture<List<ContraptionTiles.Baked>> pending;
        List<BakedTile> uploaded = List.of();
        List<ContraptionTiles.Baked> decoded;
        /**
         * Holds the tiles uploaded so far for the current bake, so frame never draws a mix of old
         * and new tiles.
         */
        final List<BakedTile> staging = new ArrayList<>();
        /**
         * Index of the next tile in decoded to upload; tiles before it are already closed or
         * staged.
         */
        int nextTile;

        /**
         * Returns the bytes uploaded, or 0 while the bake is still running.
         */
        long install(KuiNativeTerrainRenderer renderer, long budget) {
            if (decoded == null && (pending == null || !pending.isDone())) {
                return 0;
            }
            long bytes = 0;
            try {
                if (decoded == null) {
                    CompletableFuture<List<ContraptionTiles.Baked>> completed = pending;
                    pending = null;
                    // pending is cleared before join, so a failed bake lands in the catch block
                    // and is dropped rather than retried.
                    decoded = completed.join();
                }
                while (nextTile < decoded.size()) {
                    ContraptionTiles.Baked tile = decoded.get(nextTile);
                    long size = tile.mesh().vertices().remaining();
                    // With the full budget of 2 MiB untouched, a 3 MiB first tile still uploads;
                    // any later tile, or a tile larger than what remains of a partial budget,
                    // waits for the next frame.
                    if (size > budget - bytes && (bytes != 0 || budget < UPLOAD_BYTES)) {
                        break;
                    }
                    // Advanced before the upload, and the try block closes the native mesh even if
                    // the upload throws, so clearStaging never closes that mesh a second time.
                    nextTile++;
                    try (KuiNativeMesh mesh = tile.mesh()) {
                        staging.add(new BakedTile(tile.tile(), renderer.upload(mesh)));
                        bytes += size;
                    }
                }
                // Publishing happens only after the last tile; the previous meshes are freed at
                // that moment.
                if (nextTile == decoded.size()) {
                    uploaded.forEach(uploadedTile -> uploadedTile.mesh.close());
                    uploaded = List.copyOf(staging);
                    renderSnapshot = bakingSnapshot;
                    renderBlocksFailed = false;
                    staging.clear();
                    decoded = null;
                    nextTile = 0;
                }
            } catch (RuntimeException failure) {
                clearStaging();
                LogUtils.getLogger().warn("Cannot bake a Create moving structure for Earth", failure);
            }
            return bytes;
        }

        /**
         * Closes native meshes not yet uploaded as well as staged GPU meshes, leaving uploaded
         * untouched.
         */
        void clearStaging() {
            if (decoded != null) {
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

        /**
         * Sets the old token. If the abandoned bake still finishes, whenComplete closes its
         * meshes, and a fresh token is prepared for the next bake.
         */
        void cancelPending() {
            cancelled.set(true);
            if (pending != null) {
                pending.whenComplete((decoded, failure) -> {
                    if (decoded != null) {
                        decoded.forEach(tile -> tile.mesh().close());
                    }
                });
            }
            pending = null;
            cancelled = new AtomicBoolean();
            clearStaging();
        }

        /**
         * Also frees the published meshes, leaving the structure with nothing to draw.
         */
        void close() {
            cancelPending();
            uploaded.forEach(tile -> tile.mesh.close());
            uploaded = List.of();
        }
    }

    /**
     * Only the static members are used.
     */
    private CreateStructures() {
    }
}
