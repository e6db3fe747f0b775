/*
 * Caches one image per map grid cell for a projected map view. Images are loaded from a disk
 * store, baked on the GPU through the backend when missing or out of depth, written back to disk,
 * and composited every frame. A frame normally calls preflight, which runs prepare and turns the
 * result into per-tile flags. It then calls draw with the same arguments, which reuses that
 * preparation, bakes a few cells within a time budget, starts allocations and readbacks, trims the
 * caches and composites. Cell entries are grouped per view in access-ordered maps, so returning to
 * an earlier view can reuse its images.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class ProjectedTerrain<I, A, U> implements AutoCloseable {
    /**
     * trim compares this with the number of entries across every cached view, including entries
     * that hold no image yet.
     */
    private static final int MAX_IMAGES = 192;
    /**
     * switchView evicts the least recently used views, other than the current one, once the map
     * holds more than this.
     */
    private static final int MAX_CACHED_VIEWS = 4;
    /**
     * Limits reads and uploads that are in flight at once for the current view; prepare counts
     * both kinds together.
     */
    private static final int MAX_READS = 64;
    /**
     * Caps allocation futures in flight; every path that drops an allocation (readback start,
     * failure, discard, view switch) decrements the counter.
     */
    private static final int MAX_ALLOCATIONS = 4;
    /**
     * A store counts from the start of a readback until its disk write finishes or fails.
     */
    private static final int MAX_PENDING_STORES = 6;
    private static final int MAX_UPLOADS_PER_FRAME = 16;
    private static final int MAX_BAKES_PER_FRAME = 6;
    // Appended to the resource key, so changing it invalidates every persisted tile.
    private static final String OPAQUE_RASTER_REVISION = "|leaf-cutout-v2";
    /**
     * Measured from the first upload of a frame, not from the start of prepare; once spent, draw
     * skips baking for that frame.
     */
    private static final long UPLOAD_BUDGET_NANOS = 3_500_000L;
    /**
     * At least one bake always runs, because the deadline is only checked after the first bake.
     */
    private static final long BAKE_BUDGET_NANOS = 3_000_000L;

    /**
     * Uses between 4 and 6 threads: 16 processors give 8, capped to 6; 4 processors give 2, raised
     * to 4. Daemon threads do not keep the JVM alive, and close shuts the pool down.
     */
    private final ScheduledExecutorService storageExecutor = Executors.newScheduledThreadPool(
            Math.max(4, Math.min(6, Runtime.getRuntime().availableProcessors() / 2)),
            task -> {
                Thread thread = new Thread(task, "Earth projected tile storage");
                thread.setDaemon(true);
                return thread;
            });
    private final ProjectedTerrainBackend<I, A, U> backend;
    private final ProjectedTileIndex index = new ProjectedTileIndex();

    /// Cell entries per view, in access order so the least recently used view comes first.
    private final LinkedHashMap<ProjectedGrid.View, LinkedHashMap<ProjectedGrid.Cell, Entry>> viewCaches = new LinkedHashMap<>(8, 0.75F, true);
    /**
     * The same map object is stored in viewCaches under the current view; trim and switchView
     * recognise the current view by comparing against it by identity.
     */
    private LinkedHashMap<ProjectedGrid.Cell, Entry> entries = new LinkedHashMap<>(128, 0.75F, true);
    /**
     * All four are replaced together in prepare whenever the directory, scope key or resource key
     * changes.
     */
    private ProjectedTileStore store;
    private Path directory;
    private String scopeKey;
    private String resourceKey;
    private ProjectedGrid.View view;
    /**
     * Only touched on the render thread, so it is a plain int, unlike pendingStores.
     */
    private int allocations;
    /**
     * Atomic because completion callbacks decrement it on storage threads.
     */
    private final AtomicInteger pendingStores = new AtomicInteger();
    /**
     * Set by preflight and consumed once by the next draw, so a preparation never outlives one
     * frame.
     */
    private PreflightPreparation pendingPreparation;
    private long viewCacheHits;
    private long diskUploads;
    private long gpuBakes;
    private long depthRejections;
    private long compositedCells;

    /**
     * stationary holds cells whose contributors' depth range contains the camera, sorted nearest
     * the screen centre first; liveOnly holds the other cells with contributors; active is their
     * union.
     */
    private record Prepared(ProjectedGrid grid, List<ProjectedGrid.Cell> stationary, List<ProjectedGrid.Cell> liveOnly, Set<ProjectedGrid.Cell> active, boolean uploadBudgetSpent) {
    }

    /**
     * Keeps preflight's arguments so that draw can check it was called with the same ones before
     * reusing the result.
     */
    private record PreflightPreparation(
            RenderTarget target,
            MapCamera camera,
            ChunkTileSource source,
            MapScope scope,
            List<ProjectedTileIndex.Mesh> meshes,
            Prepared prepared
    ) {
    }

    /// A native draw together with its position in the mesh list, so baked cells keep the original draw order.
    private record OrderedDraw(int order, KuiNativeTerrainRenderer.Draw draw) {
    }

    /// A cell image together with the contributor masks, depth range and camera position it was produced for.
    private record Picture<I>(I image, Map<ProjectedTileIndex.Source, Integer> contributors, ProjectedGrid.Depth depth, double x, double y, double z) {
        /**
         * The draw carries the camera position the image was made for, so the backend can place it
         * relative to the current camera.
         */
        ProjectedTerrainBackend.Draw<I> draw(ProjectedGrid.Cell cell) {
            return new ProjectedTerrainBackend.Draw<>(cell, image, x, y, z);
        }
    }

    public ProjectedTerrain(ProjectedTerrainBackend<I, A, U> backend) {
        this.backend = Objects.requireNonNull(backend);
    }

    /**
     * Per-cell state. A disk read becomes an upload and then an installed image. When the disk has
     * nothing usable, the cell is marked missing and baked; the bake sets needsPersist, which
     * leads to an allocation, a readback and a disk write. retained keeps an older picture on
     * screen until a new one is installed.
     */
    private final class Entry {
        final String slot;
        final ProjectedTileIndex.DiskKey diskKey;
        final Map<ProjectedTileIndex.Source, Integer> contributors;
        /**
         * True when a new bake may draw only the added contributors on top of the retained
         * picture.
         */
        final boolean canAppend;
        /**
         * Updated in place when the index revision changes but the contributor masks stay equal.
         */
        long revision;
        /**
         * Write slot reserved in the store. It is closed once a disk copy is uploaded, on any
         * failure, or when the entry is discarded or its view is left.
         */
        final ProjectedTileStore.WriteTicket ticket;
        CompletableFuture<Optional<ProjectedTileStore.Image>> read;
        CompletableFuture<A> allocation;
        CompletableFuture<U> upload;
        Picture<I> image;
        Picture<I> retained;
        /**
         * Camera position the current image was baked at or recorded with on disk; install copies
         * these, so they must be set first.
         */
        double x;
        double y;
        double z;
        /**
         * Set when the disk has no usable image or a read or upload fails; it makes draw bake the
         * cell.
         */
        boolean missing;
        /**
         * Set once the image came from disk or a readback started, so submitReadback never starts
         * a second one.
         */
        boolean transfer;
        boolean needsPersist;
        /**
         * Volatile because readback callbacks read it on storage threads after discard clears it
         * on the render thread.
         */
        volatile boolean valid = true;

        Entry(String slot, ProjectedTileIndex.DiskKey diskKey, long revision, ProjectedTileStore.WriteTicket ticket, Map<ProjectedTileIndex.Source, Integer> contributors, Picture<I> retained, boolean canAppend) {
            this.slot = slot;
            this.diskKey = diskKey;
            this.revision = revision;
            this.ticket = ticket;
            this.contributors = contributors;
            this.retained = retained;
            this.canAppend = canAppend;
        }

        Picture<I> displayed() {
            return image == null ? retained : image;
        }

        /**
         * Captures x, y and z at call time, then closes the retained picture, which the new image
         * replaces.
         */
        void install(I texture, ProjectedGrid.Depth depth) {
            image = new Picture<>(texture, contributors, depth, x, y, z);
            ProjectedTerrain.this.releaseRetained(this);
        }

        /**
         * Hands the picture to the caller without closing anything, so the caller owns it and must
         * close or keep it.
         */
        Picture<I> takeDisplayed() {
            Picture<I> picture = displayed();
            image = null;
            retained = null;
            return picture;
        }
    }

    /**
     * Returns per-tile flag masks for the frame's meshes and stores the preparation for draw.
     * Tiles start with a mask, and bits are cleared for tiles that feed cells with no fitting
     * image.
     */
    public ProjectionPreflight preflight(
            RenderTarget target,
            MapCamera camera,
            List<ProjectedTileIndex.Mesh> meshes,
            ChunkTileSource source,
            MapScope scope
    ) {
        Prepared prepared = prepare(target, camera, meshes, source, scope);
        // A null preparation also clears any earlier pending one, so draw will not reuse stale
        // data.
        pendingPreparation = prepared == null ? null : new PreflightPreparation(target, camera, source, scope, meshes, prepared);
        if (prepared == null) {
            return ProjectionPreflight.NONE;
        }

        HashMap<ChunkTiles.Tile, Integer> flags = new HashMap<>();
        for (ProjectedTileIndex.Mesh mesh : meshes) {
            ChunkTileSource.ProjectionMetadata metadata = source.projectionMetadata(mesh.tile(), mesh.contentKey());
            // Tiles without metadata or with an animated mesh get 0, and merging with AND keeps
            // them at 0.
            if (metadata == null || mesh.animated()) {
                flags.put(mesh.tile(), 0);
                continue;
            }
            boolean interior = !index.touchesViewportEdge(mesh.source());
            int required;
            if (metadata.animated() || metadata.translucent()) {
                // Edge tiles get 6 in both branches; interior tiles get 8 or 15. For example, an
                // interior opaque mesh (15) and an edge mesh (6) of the same tile merge to 15 & 6
                // = 6.
                required = interior ? 8 : 6;
            } else {
                required = interior ? 15 : 6;
            }
            flags.merge(mesh.tile(), required, (old, incoming) -> old & incoming);
        }

        /// Members of live-only cells get no projection flags.
        for (ProjectedGrid.Cell cell : prepared.liveOnly()) {
            for (ProjectedTileIndex.Source member : index.members(cell)) {
                flags.remove(member.tile());
            }
        }

        // A cell whose installed image still fits the depth leaves its contributors' flags
        // untouched.
        for (ProjectedGrid.Cell cell : prepared.stationary()) {
            Entry entry = entries.get(cell);
            if (entry.image != null) {
                if (fitsCurrentDepth(entry.image, prepared.grid(), camera)) {
                    continue;
                }
                // Counts installed images that no longer fit the depth range; their tiles fall
                // through to the flag clearing below.
                depthRejections++;
            }
            // A retained picture is only considered when no new image is installed.
            Picture<I> retained = entry.image == null ? entry.retained : null;
            boolean usable = retained != null && fitsCurrentDepth(retained, prepared.grid(), camera);
            for (Map.Entry<ProjectedTileIndex.Source, Integer> contributor : entry.contributors.entrySet()) {
                ProjectedTileIndex.Source member = contributor.getKey();
                int current = flags.getOrDefault(member.tile(), 0);
                if (current == 0) {
                    continue;
                }
                int requiredMask = contributor.getValue();
                // The member counts as drawn when the retained picture already has every bit of
                // the mask this cell needs from it.
                boolean drawn = usable && (retained.contributors().getOrDefault(member, 0) & requiredMask) == requiredMask;
                if (drawn && entry.canAppend) {
                    continue;
                }
                // Worked example: 15 & ~9 = 6; if not drawn, 6 & ~2 = 4; with no read or upload in
                // flight, 4 & ~4 = 0. Already drawn members of appendable entries skipped this
                // entirely.
                int next = current & ~9;
                if (!drawn) {
                    next &= ~2;
                }
                if (entry.read == null && entry.upload == null) next &= ~4;
                if (next != current) flags.put(member.tile(), next);
            }
        }
        return new ProjectionPreflight(flags);
    }

    public ProjectedDrawCoverage draw(RenderTarget target, Object depth, MapCamera camera, List<KuiNativeTerrainRenderer.Draw> draws, List<ProjectedTileIndex.Mesh> meshes, ChunkTileSource source, MapScope scope, float brightness) {
        // The pending preparation is reused only when target, camera, source and the mesh list are
        // the same objects and the scope is equal; otherwise prepare runs again.
        PreflightPreparation pending = pendingPreparation;
        pendingPreparation = null;
        Prepared prepared = pending != null
                && pending.target() == target
                && pending.camera() == camera
                && pending.source() == source
                && Objects.equals(pending.scope(), scope)
                && pending.meshes() == meshes
                ? pending.prepared()
                : prepare(target, camera, meshes, source, scope);
        if (prepared == null) {
            return ProjectedDrawCoverage.NONE;
        }
        ProjectedGrid grid = prepared.grid();
        List<ProjectedGrid.Cell> stationary = prepared.stationary();
        Set<ProjectedGrid.Cell> active = prepared.active();
        // The backend is only told a composite frame begins when there is at least one stationary
        // cell.
        if (!stationary.isEmpty()) backend.beginCompositeFrame();

        // draws is parallel to meshes by index. Null draws are left out, so cellDraws returns null
        // for any cell that needs them and that cell is not baked this frame.
        HashMap<ProjectedTileIndex.Source, OrderedDraw> drawBySource = new HashMap<>(Math.max(16, meshes.size() * 2));
        for (int i = 0; i < meshes.size(); i++) {
            KuiNativeTerrainRenderer.Draw draw = draws.get(i);
            if (draw != null) {
                drawBySource.put(meshes.get(i).source(), new OrderedDraw(i, draw));
            }
        }

        // When the upload budget was spent in prepare, baking waits for a later frame.
        if (!prepared.uploadBudgetSpent()) {
            int baked = 0;
            long bakeDeadline = System.nanoTime() + BAKE_BUDGET_NANOS;
            for (ProjectedGrid.Cell cell : stationary) {
                if (baked >= MAX_BAKES_PER_FRAME || baked > 0 && System.nanoTime() >= bakeDeadline) {
                    break;
                }
                Entry entry = entries.get(cell);
                boolean staleDepth = entry.image != null && !fitsCurrentDepth(entry.image, grid, camera);
                // A cell is baked only when its image is out of depth, or when it has no image and
                // is marked missing. Cells with a pending disk read or upload are skipped.
                if (entry.image != null && !staleDepth || !entry.missing && !staleDepth) {
                    continue;
                }

                // A depth rebake starts from scratch; otherwise an appendable retained picture can
                // serve as the base.
                Picture<I> base = staleDepth ? null : appendBase(entry, grid, camera);
                List<KuiNativeTerrainRenderer.Draw> cellDraws = cellDraws(entry, base, drawBySource);
                if (cellDraws == null) continue;
                // The stale image is only closed once the cell's draws are known to be available,
                // so a cell that cannot be rebaked keeps its image.
                if (staleDepth) {
                    backend.closeImage(entry.image.image());
                    entry.image = null;
                }

                entry.x = camera.x();
                entry.y = camera.y();
                entry.z = camera.z();
                // The base picture is passed as a draw, so the backend renders only the added
                // contributors over it.
                entry.install(backend.bake(grid, cell, cellDraws, base == null ? null : base.draw(cell)), index.depthRange(cell));
                if (!staleDepth) {
                    /// Depth rebakes stay in memory only.
                    entry.needsPersist = true;
                }
                gpuBakes++;
                baked++;
            }
        }

        // Allocations start in iteration order until the limit; entries left out are retried on
        // later frames while needsPersist stays true.
        for (Entry entry : entries.values()) {
            if (entry.needsPersist && entry.allocation == null && allocations < MAX_ALLOCATIONS) {
                entry.allocation = CompletableFuture.supplyAsync(
                        () -> backend.allocate(entry.x, entry.y, entry.z),
                        storageExecutor
                );
                allocations++;
            }
            // Called for every entry; it returns early unless its allocation has finished.
            submitReadback(entry);
        }

        // Runs after baking, so this frame's new images are counted against the limit.
        trim(active);

        // Contributor masks of the cells actually composited; the index uses them to find sources
        // not fully covered.
        HashMap<ProjectedGrid.Cell, Map<ProjectedTileIndex.Source, Integer>> shown = new HashMap<>(Math.max(16, stationary.size() * 2));
        ArrayList<ProjectedTerrainBackend.Draw<I>> images = new ArrayList<>(stationary.size());
        for (ProjectedGrid.Cell cell : stationary) {
            Entry entry = entries.get(cell);
            Picture<I> picture = entry.displayed();
            // A retained picture is shown when it still fits the depth, so a cell waiting on a
            // rebake keeps its old look.
            if (picture != null && fitsCurrentDepth(picture, grid, camera)) {
                shown.put(cell, picture.contributors());
                images.add(picture.draw(cell));
            }
        }
        // With nothing to show, composite is not called and no clips are returned.
        if (images.isEmpty()) return ProjectedDrawCoverage.NONE;
        compositedCells += images.size();

        backend.composite(target, depth, grid, brightness, images);
        IdentityHashMap<KuiNativeTerrainRenderer.Draw, List<ProjectedDrawCoverage.Clip>> clips = new IdentityHashMap<>();
        // Only keys of drawBySource are passed in, so every reported source has a native draw to
        // attach its clips to.
        index.missingPictureCells(shown, drawBySource.keySet(), grid::clip).forEach((sourceKey, missing) ->
                clips.put(drawBySource.get(sourceKey).draw(), missing));
        return new ProjectedDrawCoverage(clips);
    }

    private Prepared prepare(
            RenderTarget target,
            MapCamera camera,
            List<ProjectedTileIndex.Mesh> meshes,
            ChunkTileSource source,
            MapScope scope
    ) {
        // Street mode, missing inputs or an empty mesh list disable projection; callers then
        // return NONE.
        if (camera.mode().equals("street") || source == null || scope == null || meshes.isEmpty()) {
            return null;
        }
        Path nextDirectory = source.projectedCacheDirectory();
        String nextResources = source.projectedResourceKey();
        if (nextDirectory == null || nextResources == null) {
            return null;
        }
        // The key ends with the raster revision and the backend's cache variant, so different
        // backends keep separate disk caches.
        nextResources += OPAQUE_RASTER_REVISION + backend.cacheVariant();

        // scopePart prefixes each part with its length: "a" plus "bc" gives "1:a2:bc" while "ab"
        // plus "c" gives "2:ab1:c", so different splits cannot collide. The layer is appended as
        // is.
        String nextScope = scopePart(scope.world())
                + scopePart(scope.dimension())
                + scopePart(scope.subworld())
                + scope.layer();
        // The grid is built from the camera and the target's f_83915_ and f_83916_, which also
        // give the screen centre below.
        ProjectedGrid grid = new ProjectedGrid(camera, target.f_83915_, target.f_83916_);
        // A new directory, scope or resource key discards every view's entries and opens a new
        // store on the shared executor.
        if (!nextDirectory.equals(directory)
                || !nextScope.equals(scopeKey)
                || !nextResources.equals(resourceKey)) {
            clear();
            directory = nextDirectory;
            scopeKey = nextScope;
            resourceKey = nextResources;
            view = grid.view();
            store = new ProjectedTileStore(directory, storageExecutor);
            entries = new LinkedHashMap<>(128, 0.75F, true);
            viewCaches.put(view, entries);
        } else if (!grid.view().equals(view)) {
            switchView(grid.view());
        }

        // The index must be updated before any cell query below.
        index.update(grid, meshes);
        ProjectedGrid.Bounds visible = grid.visible();
        HashSet<ProjectedGrid.Cell> active = new HashSet<>();
        ArrayList<ProjectedGrid.Cell> stationary = new ArrayList<>();
        ArrayList<ProjectedGrid.Cell> liveOnly = new ArrayList<>();
        // Visible bounds are inclusive on both axes; cells without contributors are skipped
        // entirely.
        for (long y = visible.minY(); y <= visible.maxY(); y++) {
            for (long x = visible.minX(); x <= visible.maxX(); x++) {
                ProjectedGrid.Cell cell = new ProjectedGrid.Cell(x, y);
                if (index.hasContributors(cell)) {
                    active.add(cell);
                    // Cells whose depth range excludes the current camera cannot use cached images
                    // and are drawn live.
                    if (!index.containsDepth(cell, grid, camera.x(), camera.y(), camera.z())) {
                        liveOnly.add(cell);
                    } else {
                        stationary.add(cell);
                    }
                }
            }
        }

        /// Cells nearest the screen centre get reads and uploads first.
        double centerX = target.f_83915_ * 0.5D;
        double centerY = target.f_83916_ * 0.5D;
        // The sort measures from the cell's screen origin plus 128. With a centre of (960, 540), a
        // cell at (832, 412) gives dx = 0 and dy = 0 and sorts first.
        stationary.sort(Comparator.comparingDouble(candidate -> {
            double dx = grid.cellScreenX(candidate.x()) + 128.0D - centerX;
            double dy = grid.cellScreenY(candidate.y()) + 128.0D - centerY;
            return dx * dx + dy * dy;
        }));

        // Starts from what is already in flight for this view, so MAX_READS holds across frames.
        int reads = (int) entries.values().stream().filter(live -> live.read != null || live.upload != null).count();
        for (ProjectedGrid.Cell cell : stationary) {
            long revision = index.revision(cell);
            Entry entry = entries.get(cell);
            Picture<I> retained = null;
            // A new revision with unchanged masks keeps the entry and its image; changed masks
            // replace the entry.
            if (entry != null && entry.revision != revision) {
                if (entry.contributors.equals(index.contributorMasks(cell))) {
                    entry.revision = revision;
                } else {
                    // discard cancels that read or upload, so it no longer counts against the
                    // limit.
                    if (entry.read != null || entry.upload != null) {
                        reads--;
                    }
                    // The displayed picture is taken out before discard, so discard does not close
                    // it and it can be kept as retained.
                    retained = entry.takeDisplayed();
                    discard(entry);
                    entry = null;
                }
            }
            if (entry == null) {
                String slot = index.slot(cell, scopeKey);
                ProjectedTileIndex.DiskKey diskKey = index.diskKey(cell, scopeKey, resourceKey);
                Map<ProjectedTileIndex.Source, Integer> members = index.contributorMasks(cell);
                /// The previous image is only kept while its contributors are a subset of the new ones and its depth
                /// range still fits.
                if (retained != null && (retained.depth() == null
                        || !isSubsetOf(retained.contributors(), members)
                        || !ProjectedGrid.containsDepth(retained.depth(), grid.depthTranslation(retained.x(), retained.y(), retained.z())))) {
                    // A picture with no recorded depth, dropped or new mask bits on old sources,
                    // or a depth range that no longer fits is closed instead of kept.
                    backend.closeImage(retained.image());
                    retained = null;
                }
                // isSubsetOf allows masks to grow, but containsAll needs identical pairs. For
                // example, an old mask 3 against a new mask 7 is kept on screen but is not
                // appendable.
                boolean appendable = retained != null
                        && members.entrySet().containsAll(retained.contributors().entrySet())
                        && canAppend(grid, retained.contributors().keySet(), members.keySet());
                entry = new Entry(
                        slot,
                        diskKey,
                        revision,
                        store.reserve(slot),
                        members,
                        retained,
                        appendable
                );
                entries.put(cell, entry);
            }

            // Because stationary is sorted, cells nearer the centre claim the remaining read slots
            // first.
            if (entry.image == null && entry.read == null && entry.upload == null && !entry.missing && reads < MAX_READS) {
                entry.read = store.read(entry.slot, entry.diskKey);
                reads++;
            }
        }

        Iterator<Map.Entry<ProjectedGrid.Cell, Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<ProjectedGrid.Cell, Entry> item = iterator.next();
            /// Inactive entries are kept while they still hold an image or a retained image.
            if (!active.contains(item.getKey()) && item.getValue().image == null && item.getValue().retained == null) {
                discard(item.getValue());
                iterator.remove();
            }
        }

        int uploaded = 0;
        // Zero means no upload has run yet this frame; the deadline is set at the first upload.
        long uploadDeadline = 0L;
        for (ProjectedGrid.Cell cell : stationary) {
            Entry entry = entries.get(cell);
            if (entry.read != null && entry.read.isDone()) {
                CompletableFuture<Optional<ProjectedTileStore.Image>> read = entry.read;
                entry.read = null;
                try {
                    Optional<ProjectedTileStore.Image> image = read.join();
                    if (image.isEmpty()) {
                        entry.missing = true;
                    } else {
                        ProjectedTileStore.Image data = image.get();
                        // A stored image whose recorded camera position lies outside the depth
                        // range of the cell's current contributors is dropped and rebaked.
                        if (!index.containsDepth(entry.contributors.keySet(), grid, data.cameraX(), data.cameraY(), data.cameraZ())) {
                            data.close();
                            entry.missing = true;
                        } else {
                            entry.x = data.cameraX();
                            entry.y = data.cameraY();
                            entry.z = data.cameraZ();
                            try {
                                // If the submission itself throws, the image data is closed here
                                // before rethrowing.
                                entry.upload = CompletableFuture.supplyAsync(() -> backend.prepareUpload(data), storageExecutor);
                            } catch (RuntimeException | Error failure) {
                                data.close();
                                throw failure;
                            }
                        }
                    }
                } catch (CompletionException failure) {
                    entry.missing = true;
                    LogUtils.getLogger().warn("Cannot read projected map tile", failure.getCause());
                }
            }
            // Finished uploads are installed up to 16 per frame and within the time budget; others
            // wait on later frames.
            if (entry.upload != null && entry.upload.isDone() && uploaded < MAX_UPLOADS_PER_FRAME
                    && (uploadDeadline == 0L || System.nanoTime() < uploadDeadline)) {
                if (uploadDeadline == 0L) {
                    uploadDeadline = System.nanoTime() + UPLOAD_BUDGET_NANOS;
                }
                CompletableFuture<U> upload = entry.upload;
                entry.upload = null;
                try {
                    U data = upload.join();
                    try {
                        // The upload data is closed even if backend.upload throws.
                        entry.install(backend.upload(data), index.depthRange(cell));
                    } finally {
                        backend.closeUpload(data);
                    }
                    // The image already exists on disk, so the write slot is released and transfer
                    // blocks a readback.
                    entry.ticket.close();
                    entry.transfer = true;
                    diskUploads++;
                    uploaded++;
                } catch (CompletionException failure) {
                    entry.missing = true;
                    LogUtils.getLogger().warn("Cannot prepare projected map tile", failure.getCause());
                }
            }
        }
        // True only when an upload ran and the clock passed the deadline.
        return new Prepared(grid, stationary, liveOnly, active, uploadDeadline != 0L && System.nanoTime() >= uploadDeadline);
    }

    private void submitReadback(Entry entry) {
        // Needs a finished allocation, no earlier transfer, and a free store slot; otherwise it
        // retries next frame.
        if (entry.allocation == null || !entry.allocation.isDone() || entry.transfer || pendingStores.get() >= MAX_PENDING_STORES) {
            return;
        }
        A allocation;
        try {
            allocation = entry.allocation.join();
        } catch (CompletionException failure) {
            entry.allocation = null;
            allocations--;
            entry.needsPersist = false;
            entry.ticket.close();
            LogUtils.getLogger().warn("Cannot allocate projected tile transfer", failure.getCause());
            return;
        }

        // Counted before readback so the limit includes it; each failure path below decrements it
        // again.
        pendingStores.incrementAndGet();
        Optional<CompletableFuture<ProjectedTileStore.Image>> transfer;
        try {
            transfer = backend.readback(entry.image.image(), allocation, storageExecutor);
        } catch (RuntimeException | Error failure) {
            pendingStores.decrementAndGet();
            throw failure;
        }
        // An empty result leaves the allocation on the entry, so the readback is retried on a
        // later frame.
        if (transfer.isEmpty()) {
            pendingStores.decrementAndGet();
            return;
        }

        // From here the allocation belongs to the readback and the entry no longer counts against
        // MAX_ALLOCATIONS.
        entry.allocation = null;
        allocations--;
        entry.needsPersist = false;
        entry.transfer = true;
        // Captured now, so a store replaced by a later prepare does not receive this write.
        ProjectedTileStore owner = store;
        transfer.get().whenComplete((data, error) -> {
            if (error != null) {
                entry.ticket.close();
                pendingStores.decrementAndGet();
                // A cancellation after the entry was discarded is expected and not logged.
                if (entry.valid || !(error instanceof CancellationException)) {
                    LogUtils.getLogger().warn("Cannot read projected map tile from the GPU", error);
                }
                return;
            }
            // Data for a discarded entry is closed instead of written.
            if (!entry.valid) {
                data.close();
                entry.ticket.close();
                pendingStores.decrementAndGet();
                return;
            }
            try {
                // Once the write finishes, successfully or not, the data is closed and the store
                // slot is freed.
                owner.write(entry.ticket, entry.diskKey.fingerprint(), data).whenComplete((ignored, writeFailure) -> {
                    data.close();
                    pendingStores.decrementAndGet();
                    if (writeFailure != null) {
                        LogUtils.getLogger().warn("Cannot write projected map tile", writeFailure);
                    }
                });
            } catch (RuntimeException rejected) {
                data.close();
                entry.ticket.close();
                pendingStores.decrementAndGet();
                LogUtils.getLogger().warn("Cannot schedule projected map tile write", rejected);
            } catch (Error writeError) {
                data.close();
                entry.ticket.close();
                pendingStores.decrementAndGet();
                throw writeError;
            }
        });
    }

    /**
     * Returns draws for the contributors not already in the base picture, in mesh list order, or
     * null if any of them has no draw this frame.
     */
    private List<KuiNativeTerrainRenderer.Draw> cellDraws(Entry entry, Picture<I> base, Map<ProjectedTileIndex.Source, OrderedDraw> draws) {
        ArrayList<OrderedDraw> contributors = new ArrayList<>();
        for (ProjectedTileIndex.Source source : entry.contributors.keySet()) {
            if (base != null && base.contributors().containsKey(source)) {
                continue;
            }
            OrderedDraw draw = draws.get(source);
            if (draw == null) {
                return null;
            }
            contributors.add(draw);
        }
        contributors.sort(Comparator.comparingInt(OrderedDraw::order));
        return contributors.stream().map(OrderedDraw::draw).toList();
    }

    /**
     * The retained picture is used as a base only for appendable entries and only while it still
     * fits the current depth.
     */
    private Picture<I> appendBase(Entry entry, ProjectedGrid grid, MapCamera camera) {
        return entry.canAppend
                && entry.retained != null
                && fitsCurrentDepth(entry.retained, grid, camera)
                ? entry.retained : null;
    }

    /**
     * Both the recorded camera position and the current camera must lie within the depth range.
     * Pictures without a recorded range fall back to asking the index about their contributors.
     */
    private boolean fitsCurrentDepth(Picture<I> picture, ProjectedGrid grid, MapCamera camera) {
        if (picture.depth() != null) {
            return ProjectedGrid.containsDepth(
                    picture.depth(),
                    grid.depthTranslation(picture.x(), picture.y(), picture.z())
            ) && ProjectedGrid.containsDepth(
                    picture.depth(),
                    grid.depthTranslation(camera.x(), camera.y(), camera.z())
            );
        }
        return index.containsDepth(picture.contributors().keySet(), grid, picture.x(), picture.y(), picture.z())
                && index.containsDepth(picture.contributors().keySet(), grid, camera.x(), camera.y(), camera.z());
    }

    /**
     * True when every old source is present and every old mask bit is set in its new mask: {a:3}
     * against {a:7} is true, while {a:5} against {a:4} is false because 5 & ~4 = 1.
     */
    private static boolean isSubsetOf(Map<ProjectedTileIndex.Source, Integer> previous, Map<ProjectedTileIndex.Source, Integer> current) {
        if (previous.size() > current.size()) {
            return false;
        }
        for (Map.Entry<ProjectedTileIndex.Source, Integer> entry : previous.entrySet()) {
            Integer nextMask = current.get(entry.getKey());
            if (nextMask == null || (entry.getValue() & ~nextMask) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every added member must draw strictly after the latest old member, allowing 1e-5. With an
     * old maximum of 2.0, a new 2.000005 is rejected and 3.0 is accepted. An empty old set always
     * passes.
     */
    private static boolean canAppend(ProjectedGrid grid, Set<ProjectedTileIndex.Source> previous, Set<ProjectedTileIndex.Source> current) {
        double last = Double.NEGATIVE_INFINITY;
        for (ProjectedTileIndex.Source member : previous) {
            last = Math.max(last, grid.drawOrder(member.tile()));
        }
        for (ProjectedTileIndex.Source member : current) {
            if (!previous.contains(member)) {
                if (grid.drawOrder(member.tile()) <= last + 1.0E-5D) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Entries without an image are discarded. Entries with one keep it for a later return, but
     * in-flight work and retained pictures are dropped and they will not be persisted.
     */
    private void switchView(ProjectedGrid.View nextView) {
        if (view != null) {
            Iterator<Map.Entry<ProjectedGrid.Cell, Entry>> it = entries.entrySet().iterator();
            while (it.hasNext()) {
                Entry entry = it.next().getValue();
                if (entry.image == null) {
                    discard(entry);
                    it.remove();
                } else {
                    entry.ticket.close();
                    // cancel fails only when the read already finished, so join returns at once
                    // and its image is closed.
                    if (entry.read != null && !entry.read.cancel(false)) {
                        try {
                            entry.read.join().ifPresent(ProjectedTileStore.Image::close);
                        } catch (CompletionException ignored) {
                        }
                    }
                    entry.read = null;
                    if (entry.upload != null) {
                        entry.upload.thenAccept(backend::closeUpload);
                        entry.upload = null;
                    }
                    if (entry.allocation != null) {
                        allocations--;
                        entry.allocation.thenAccept(backend::closeAllocation);
                        entry.allocation = null;
                    }
                    entry.needsPersist = false;
                    releaseRetained(entry);
                }
            }
            // An empty map is not kept, so it does not count towards MAX_CACHED_VIEWS.
            if (entries.isEmpty()) {
                viewCaches.remove(view);
            } else {
                viewCaches.put(view, entries);
            }
        }

        view = nextView;
        // A reuse counts as a hit only when the cached map still holds entries.
        LinkedHashMap<ProjectedGrid.Cell, Entry> cached = viewCaches.get(nextView);
        if (cached != null) {
            entries = cached;
            if (!cached.isEmpty()) {
                viewCacheHits++;
            }
        } else {
            entries = new LinkedHashMap<>(128, 0.75F, true);
            viewCaches.put(nextView, entries);
        }
        // viewCaches is access-ordered, so iteration starts with the least recently used view; the
        // current map is never evicted here.
        Iterator<Map.Entry<ProjectedGrid.View, LinkedHashMap<ProjectedGrid.Cell, Entry>>> viewIterator = viewCaches.entrySet().iterator();
        while (viewCaches.size() > MAX_CACHED_VIEWS && viewIterator.hasNext()) {
            Map.Entry<ProjectedGrid.View, LinkedHashMap<ProjectedGrid.Cell, Entry>> oldest = viewIterator.next();
            if (oldest.getValue() == entries) {
                continue;
            }
            oldest.getValue().values().forEach(this::discard);
            oldest.getValue().clear();
            viewIterator.remove();
        }
    }

    /**
     * Evicts whole entries from other views first, least recently used first. Then it evicts
     * inactive entries of the current view in access order. Active cells are never evicted, so the
     * total can stay above the limit.
     */
    private void trim(Set<ProjectedGrid.Cell> active) {
        int total = 0;
        for (LinkedHashMap<ProjectedGrid.Cell, Entry> bucket : viewCaches.values()) {
            total += bucket.size();
        }
        if (total <= MAX_IMAGES) {
            return;
        }

        Iterator<Map.Entry<ProjectedGrid.View, LinkedHashMap<ProjectedGrid.Cell, Entry>>> viewIterator = viewCaches.entrySet().iterator();
        while (total > MAX_IMAGES && viewIterator.hasNext()) {
            Map.Entry<ProjectedGrid.View, LinkedHashMap<ProjectedGrid.Cell, Entry>> bucketEntry = viewIterator.next();
            LinkedHashMap<ProjectedGrid.Cell, Entry> bucket = bucketEntry.getValue();
            if (bucket == entries) {
                continue;
            }
            Iterator<Map.Entry<ProjectedGrid.Cell, Entry>> entryIterator = bucket.entrySet().iterator();
            while (total > MAX_IMAGES && entryIterator.hasNext()) {
                discard(entryIterator.next().getValue());
                entryIterator.remove();
                total--;
            }
            if (bucket.isEmpty()) {
                viewIterator.remove();
            }
        }

        Iterator<Map.Entry<ProjectedGrid.Cell, Entry>> iterator = entries.entrySet().iterator();
        while (total > MAX_IMAGES && iterator.hasNext()) {
            Map.Entry<ProjectedGrid.Cell, Entry> entry = iterator.next();
            if (active.contains(entry.getKey())) {
                continue;
            }
            discard(entry.getValue());
            iterator.remove();
            total--;
        }
    }

    private void discard(Entry entry) {
        // Cleared first so readback callbacks still running drop their data. Callers remove the
        // entry from its map themselves.
        entry.valid = false;
        entry.ticket.close();
        if (entry.read != null && !entry.read.cancel(false)) {
            try {
                entry.read.join().ifPresent(ProjectedTileStore.Image::close);
            } catch (CompletionException ignored) {
            }
        }
        if (entry.allocation != null) {
            allocations--;
            // The allocation is closed once it completes; a failed allocation has nothing to
            // close.
            entry.allocation.thenAccept(backend::closeAllocation);
            entry.allocation = null;
        }
        if (entry.upload != null) {
            entry.upload.thenAccept(backend::closeUpload);
            entry.upload = null;
        }
        // The image is closed but the field is left set, so a discarded entry must not be drawn
        // again.
        if (entry.image != null) {
            backend.closeImage(entry.image.image());
        }
        releaseRetained(entry);
    }

    private void releaseRetained(Entry entry) {
        if (entry.retained == null) {
            return;
        }
        backend.closeImage(entry.retained.image());
        entry.retained = null;
    }

    /**
     * The current map is handled again after the registered ones, since it may not be in
     * viewCaches; if it was, it is already empty.
     */
    private void clear() {
        for (LinkedHashMap<ProjectedGrid.Cell, Entry> bucket : viewCaches.values()) {
            bucket.values().forEach(this::discard);
            bucket.clear();
        }
        viewCaches.clear();
        entries.values().forEach(this::discard);
        entries.clear();
    }

    public record Diagnostics(
            int cachedViews,
            int residentImages,
            long viewCacheHits,
            long diskUploads,
            long gpuBakes,
            long depthRejections,
            long compositedCells
    ) {
    }

    /**
     * residentImages counts installed images only; retained pictures are not included.
     */
    public Diagnostics diagnostics() {
        int images = 0;
        for (LinkedHashMap<ProjectedGrid.Cell, Entry> bucket : viewCaches.values()) {
            for (Entry entry : bucket.values()) {
                if (entry.image != null) {
                    images++;
                }
            }
        }
        return new Diagnostics(
                viewCaches.size(),
                images,
                viewCacheHits,
                diskUploads,
                gpuBakes,
                depthRejections,
                compositedCells
        );
    }

    /**
     * Directory and keys are kept. The next prepare with the same source therefore goes through
     * switchView, which, with view null, only sets up a fresh map.
     */
    public void reset() {
        pendingPreparation = null;
        clear();
        index.reset();
        view = null;
    }

    public void poll() {
        backend.poll();
    }

    /**
     * Assumes a non-null value; the length prefix keeps concatenated parts unambiguous.
     */
    private static String scopePart(String value) {
        return value.length() + ":" + value;
    }

    @Override
    public void close() {
        reset();
        backend.close();
        storageExecutor.shutdown();
    }
}
