/*
 * Caches shader-pack material images per projected grid cell, in one bucket per grid view, and
 * decides each frame which cells to show, re-record, restore from disk or write back. prepare
 * builds the grid, switches buckets when the view changes, and polls pending readbacks. It then
 * keeps only meshes that are drawn solid, unanimated, with a matching chunk mask and no waving
 * materials, and walks the visible cells nearest the centre first. At most two cells are
 * re-recorded or restored per frame within a budget of 2 ms minus readback time. Disk reads start
 * on a cell's first miss and are consumed on a later frame, and flushWrite queues at most one
 * pending write per call. scope reads materialKey, so a key set by materials takes effect only on
 * a later scope call that sees a change.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTileSource;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedDrawCoverage;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedGrid;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileIndex;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileStore;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.IntPredicate;

import org.lwjgl.opengl.GL11;

/** Caches shader-pack surfaces in projected tiles aligned with terrain proxy bounds. */
final class MapPackMaterialTiles implements AutoCloseable {
    /**
     * imageLimit in prepare is max(BASE_IMAGES, min(visible cells, MAX_IMAGES)): 30 visible cells
     * give 58, 100 give 100 and 200 give 174.
     */
    private static final int BASE_IMAGES = 58;
    private static final int MAX_IMAGES = 174;
    /**
     * switchView evicts the least recently used views beyond this count, but never the current
     * one.
     */
    private static final int MAX_CACHED_VIEWS = 3;
    /**
     * Cap on in-flight disk reads; once reached, further cells wait without starting a read.
     */
    private static final int MAX_READS = 16;

    private final MapPackMaterialTileTextures textures = new MapPackMaterialTileTextures();
    private final MapPackMaterialTileTransfer transfer = new MapPackMaterialTileTransfer();
    private final ProjectedTileIndex index = new ProjectedTileIndex();
    /**
     * Access-ordered, so iteration starts at the least recently used view; reclaim and switchView
     * evict from that end, and get or put on a view refreshes it.
     */
    private final LinkedHashMap<ProjectedGrid.View, LinkedHashMap<ProjectedGrid.Cell, Entry>> viewCaches =
            new LinkedHashMap<>(6, 0.75F, true);
    /**
     * Bucket for the current view, also held in viewCaches after switchView; access order puts the
     * least recently used cells first for reclaim.
     */
    private LinkedHashMap<ProjectedGrid.Cell, Entry> resident =
            new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Each read records the index revision at its start; prepare drops reads whose cell left the
     * view or whose revision changed.
     */
    private final Map<ProjectedGrid.Cell, Read> reads = new HashMap<>();
    private ProjectedGrid.View view;
    private Path directory;
    private String scopeKey;
    private String resources;
    private String materialKey = "";
    private ProjectedTileStore store;
    /**
     * One bit per material record from materials; null disables the waving filter in prepare.
     */
    private BitSet wavingStates;

    /**
     * Returns early when directory, scope key and resources string are all unchanged; otherwise
     * drops every cached image and pending read and closes transfer. When any of the three parts
     * is null, store stays null, which turns off both disk reads and write-back.
     */
    void scope(ChunkTileSource source, MapScope scope, String profile) {
        Path nextDirectory = source == null ? null : source.projectedCacheDirectory();
        String resource = source == null ? null : source.projectedResourceKey();
        // Joining profile, materialKey and the source's resource key means a change to any one of
        // them yields a new string and so a full reset.
        String nextResources = profile == null || resource == null
                ? null
                : profile + '\n' + materialKey + '\n' + resource;
        // scopePart length-prefixes each part so concatenations cannot collide: world "ab" plus
        // dimension "c" gives "2:ab1:c", while "a" plus "bc" gives "1:a2:bc".
        String nextScope = scope == null ? null : scopePart(scope.world())
                + scopePart(scope.dimension())
                + scopePart(scope.subworld())
                + scope.layer();
        if (Objects.equals(nextDirectory, directory)
                && Objects.equals(nextScope, scopeKey)
                && Objects.equals(nextResources, resources)) {
            return;
        }
        clear();
        transfer.close();
        directory = nextDirectory;
        scopeKey = nextScope;
        resources = nextResources;
        store = directory == null || scopeKey == null || resources == null
                ? null
                : new ProjectedTileStore(directory.resolve("pack-material"), Storage.IO);
    }

    /**
     * Fingerprints the whole remaining buffer, then tests the first int of each stride-sized
     * record, narrowed to a signed 16-bit value. With stride 2 and position 0, ints 0, 2 and 4 map
     * to bits 0, 1 and 2.
     */
    void materials(IntBuffer ids, int stride, IntPredicate waving) {
        materialKey = materialFingerprint(ids);
        wavingStates = null;
        if (waving == null) return;
        wavingStates = new BitSet(ids.remaining() / stride);
        for (int i = ids.position(); i < ids.limit(); i += stride) {
            int material = (short) ids.get(i);
            if (waving.test(material)) wavingStates.set((i - ids.position()) / stride);
        }
    }

    /**
     * Hashes the ints in chunks of at most 1024 through a 4096-byte big-endian buffer, so 2500
     * ints go in as 1024, 1024 and 452. Only duplicates are advanced, which leaves the caller's
     * position untouched for the loop in materials.
     */
    private static String materialFingerprint(IntBuffer ids) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            var bytes = ByteBuffer.allocate(4096);
            while (ids.hasRemaining()) {
                var copy = ids.duplicate();
                int words = Math.min(copy.remaining(), bytes.capacity() / Integer.BYTES);
                copy.limit(copy.position() + words);
                bytes.asIntBuffer().put(copy);
                digest.update(bytes.array(), 0, words * Integer.BYTES);
                ids = ids.duplicate();
                ids.position(ids.position() + words);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException("Shader pack material IDs require SHA-256", failure);
        }
    }

    /**
     * sources and bounds are parallel by index. The Frame carries the pictures to draw and, for
     * each draw, the cells where no shown picture covers its source.
     */
    Frame prepare(MapCamera camera, int width, int height,
                  List<KuiNativeTerrainRenderer.Draw> solids,
                  List<KuiNativeTerrainRenderer.Draw> sources,
                  List<ProjectedTileIndex.Mesh> bounds,
                  boolean reverseDepth, Recorder recorder) {
        ProjectedGrid grid = new ProjectedGrid(camera, width, height);
        if (!grid.view().equals(view)) switchView(grid.view());
        long transferStarted = System.nanoTime();
        transfer.poll();
        long readbackNanos = System.nanoTime() - transferStarted;
        // Identity keys mean only the exact mesh objects drawn solid this frame qualify.
        Map<KuiNativeTerrainRenderer.GpuMesh, KuiNativeTerrainRenderer.Draw> eligible = new IdentityHashMap<>();
        for (var solid : solids) eligible.put(solid.mesh(), solid);
        var selected = new ArrayList<ProjectedTileIndex.Mesh>();
        var drawBySource = new HashMap<ProjectedTileIndex.Source, KuiNativeTerrainRenderer.Draw>();
        for (int i = 0; i < bounds.size(); i++) {
            var source = sources.get(i);
            if (source == null) continue;
            var drawn = eligible.get(source.mesh());
            var mesh = bounds.get(i);
            // A mesh qualifies only when its mask still matches the drawn chunk mask. When waving
            // states exist, it also needs known solid material states that share no bit with them.
            if (drawn != null && !mesh.animated() && mesh.mask() == drawn.chunkMask()
                    && (wavingStates == null || mesh.solidMaterialStates() != null
                    && !mesh.solidMaterialStates().intersects(wavingStates))) {
                selected.add(mesh);
                drawBySource.put(mesh.source(), drawn);
            }
        }
        index.update(grid, selected);
        List<ProjectedGrid.Cell> cells = visibleCells(grid, width, height);
        var visible = new HashSet<>(cells);
        int imageLimit = Math.max(BASE_IMAGES, Math.min(cells.size(), MAX_IMAGES));
        reclaim(visible, imageLimit);
        // A read survives only while its cell is visible and the index revision is unchanged; any
        // other read is cancelled, or its image is closed when it arrives.
        reads.entrySet().removeIf(entry -> {
            if (visible.contains(entry.getKey())
                    && entry.getValue().revision() == index.revision(entry.getKey())) return false;
            discard(entry.getValue());
            return true;
        });

        var shown = new HashMap<ProjectedGrid.Cell, Map<ProjectedTileIndex.Source, Integer>>();
        var pictures = new ArrayList<Picture>(cells.size());
        // If polling took 0.5 ms, 1.5 ms remain for new work; if polling alone took more than 2
        // ms, the budget is already spent.
        long transferDeadline = System.nanoTime() + Math.max(0L, 2_000_000L - readbackNanos);
        int recorded = 0;
        for (var cell : cells) {
            var contributors = index.contributorMasks(cell);
            var entry = resident.get(cell);
            // Identity comparison: the index returning the same map object means nothing changed.
            boolean sameContributors = entry != null && contributors == entry.contributors;
            // subset holds when every source and mask pair the image was recorded with is still
            // present. current then needs equal size, meaning exactly the same set.
            boolean subset = entry != null && (sameContributors
                    || contributors.entrySet().containsAll(entry.contributors.entrySet()));
            boolean usable = entry != null && subset && containsDepth(entry, grid, camera);
            boolean current = usable && (sameContributors
                    || entry.contributors.size() == contributors.size());
            // The first replacement in a frame is allowed even past the deadline, the second only
            // before it.
            if (!current && recorded < 2 && (recorded == 0 || System.nanoTime() < transferDeadline)
                    && !contributors.isEmpty()
                    && index.containsDepth(cell, grid,
                    camera.x(), camera.y(), camera.z())) {
                // A brand-new cell first tries to free one slot; if the total stays at the limit,
                // the cell gets no image this frame.
                if (entry == null) reclaim(visible, imageLimit - 1);
                Entry next = entry == null && resident.size() >= imageLimit ? null
                        : prepareReplacement(camera, grid, cell,
                        contributors, solids, drawBySource, reverseDepth, recorder,
                        System.nanoTime() < transferDeadline);
                if (next != null) {
                    if (entry != null) entry.image.close();
                    resident.put(cell, next);
                    entry = next;
                    recorded++;
                    subset = true;
                    current = true;
                    usable = true;
                }
            }
            // An image whose recorded contributors are no longer all present is closed and
            // removed. A subset image that fails the depth check stays cached but is not shown.
            if (entry != null && !subset && !current) {
                resident.remove(cell);
                entry.image.close();
                continue;
            }
            // A usable but outdated image is still shown, paired with its older contributor map,
            // so sources it lacks are reported as uncovered.
            if (!usable) continue;
            shown.put(cell, entry.contributors);
            pictures.add(new Picture(cell, entry.image));
        }
        // Writes are queued only when no recording happened or time is left.
        if (recorded == 0 || System.nanoTime() < transferDeadline) flushWrite(reverseDepth);

        var uncovered = new IdentityHashMap<KuiNativeTerrainRenderer.Draw, List<ProjectedGrid.Cell>>();
        index.missingPictureCells(shown, drawBySource.keySet())
                .forEach((source, missing) -> uncovered.put(drawBySource.get(source), missing));
        return new Frame(grid, pictures, uncovered);
    }

    /**
     * Both the camera position the image was recorded at and the current camera must pass the
     * depth check for the image's sources.
     */
    private boolean containsDepth(Entry entry, ProjectedGrid grid, MapCamera camera) {
        Set<ProjectedTileIndex.Source> members = entry.contributors.keySet();
        return index.containsDepth(members, grid,
                entry.image.x(), entry.image.y(), entry.image.z())
                && index.containsDepth(members, grid,
                camera.x(), camera.y(), camera.z());
    }

    /**
     * With a store, the first call starts an async read, if fewer than MAX_READS are in flight,
     * and returns null. A later call waits until the read is done and transfer time is available.
     * It then tries the disk image, and otherwise records a fresh capture. A capture made after a
     * disk miss is marked for write-back under the read's slot and fingerprint. Without a store it
     * captures at once.
     */
    private Entry prepareReplacement(MapCamera camera, ProjectedGrid grid, ProjectedGrid.Cell cell,
                                     Map<ProjectedTileIndex.Source, Integer> contributors,
                                     List<KuiNativeTerrainRenderer.Draw> solids,
                                     Map<ProjectedTileIndex.Source, KuiNativeTerrainRenderer.Draw> drawBySource,
                                     boolean reverseDepth, Recorder recorder, boolean transferAvailable) {
        var read = reads.get(cell);
        if (store != null && read == null) {
            if (reads.size() < MAX_READS) {
                String slot = index.slot(cell, scopeKey);
                var key = index.diskKey(cell, scopeKey,
                        "material-v3\n" + reverseDepth + '\n' + resources);
                reads.put(cell, new Read(index.revision(cell), slot, key,
                        store.read(slot, key)));
            }
            return null;
        }
        if (!transferAvailable || read != null && !read.result().isDone()) return null;
        reads.remove(cell);
        // try-with-resources accepts a null resource; the disk image is closed once restore has
        // uploaded it or rejected it.
        try (var disk = read == null ? null : readResult(read)) {
            var loaded = restore(disk, cell, grid, contributors, reverseDepth);
            if (loaded != null) return loaded;
            var sourcesForCell = MapPackDraws.identitySet();
            for (var source : contributors.keySet()) sourcesForCell.add(drawBySource.get(source));
            // Keeps the frame's solid draw order, limited to this cell's contributors.
            var order = solids.stream().filter(sourcesForCell::contains).toList();
            var captured = capture(camera, cell, grid, contributors, order,
                    reverseDepth, recorder);
            if (read != null) {
                captured.pendingSlot = read.slot();
                captured.pendingFingerprint = read.key().fingerprint();
            }
            return captured;
        }
    }

    private static String scopePart(String part) {
        return part.length() + ":" + part;
    }

    /**
     * The tile remembers the camera position it was recorded from, and it is closed if recording
     * throws, so no texture is left allocated.
     */
    private Entry capture(MapCamera camera, ProjectedGrid.Cell cell, ProjectedGrid grid,
                          Map<ProjectedTileIndex.Source, Integer> contributors,
                          List<KuiNativeTerrainRenderer.Draw> order,
                          boolean reverseDepth, Recorder recorder) {
        var tile = textures.allocate(camera.x(), camera.y(), camera.z());
        boolean installed = false;
        try {
            textures.record(tile, reverseDepth,
                    framebuffer -> recorder.record(framebuffer, grid, cell, order));
            installed = true;
            return new Entry(contributors, tile);
        } finally {
            if (!installed) tile.close();
        }
    }

    /**
     * Rejects a stored image unless its format is MATERIAL_RGBA16F, its depth direction matches,
     * and its saved camera position passes the depth check for this cell. The tile keeps that
     * saved position for later containsDepth checks.
     */
    private Entry restore(ProjectedTileStore.Image image, ProjectedGrid.Cell cell,
                          ProjectedGrid grid,
                          Map<ProjectedTileIndex.Source, Integer> contributors,
                          boolean reverseDepth) {
        if (image == null || image.colorFormat() != ProjectedTileStore.Image.ColorFormat.MATERIAL_RGBA16F
                || image.reverseDepth() != reverseDepth
                || !index.containsDepth(cell, grid,
                image.cameraX(), image.cameraY(), image.cameraZ())) return null;
        var tile = textures.allocate(image.cameraX(), image.cameraY(), image.cameraZ());
        boolean installed = false;
        try {
            MapPackMaterialTileTransfer.upload(tile, image);
            installed = true;
            return new Entry(contributors, tile);
        } finally {
            if (!installed) tile.close();
        }
    }

    /**
     * Submits at most one pending entry per call, starting with the least recently used. When
     * submit returns false, the entry stays pending for a later frame. A thrown failure is logged
     * and the entry's pending fields are cleared, so it is not retried.
     */
    private void flushWrite(boolean reverseDepth) {
        if (store == null) return;
        for (var entry : resident.values()) {
            if (entry.pendingSlot == null) continue;
            try {
                if (!transfer.submit(entry.image, reverseDepth, store,
                        entry.pendingSlot, entry.pendingFingerprint)) return;
            } catch (RuntimeException failure) {
                LogUtils.getLogger().warn("Cannot queue shader-pack material tile readback", failure);
            }
            entry.pendingFingerprint = null;
            entry.pendingSlot = null;
            return;
        }
    }

    /**
     * A failed read is logged at debug level and treated as a miss, which leads to a fresh
     * capture.
     */
    private static ProjectedTileStore.Image readResult(Read read) {
        try {
            return read.result().join().orElse(null);
        } catch (CompletionException failure) {
            LogUtils.getLogger().debug("Cannot load shader-pack material tile", failure);
            return null;
        }
    }

    /**
     * When cancel fails because the read already finished, the loaded image is closed instead of
     * leaking.
     */
    private static void discard(Read read) {
        if (!read.result().cancel(false)) {
            read.result().thenAccept(image -> image.ifPresent(ProjectedTileStore.Image::close));
        }
    }

    /**
     * Sets the GL scissor to the cell's clip in raster coordinates; returns false without changing
     * scissor state when the cell has no clip.
     */
    static boolean scissor(ProjectedGrid grid, ProjectedGrid.Cell cell,
                           MapPackDepthMapping raster) {
        ProjectedDrawCoverage.Clip clip = grid.clip(cell,
                raster.xScale(), raster.yScale(),
                raster.xOffset(), raster.yOffset());
        if (clip == null) return false;
        GL11.glScissor(clip.x(), clip.y(), clip.width(), clip.height());
        return true;
    }

    /**
     * Scans the visible bounds row by row and keeps only cells with contributors. Squared distance
     * is enough for ordering.
     */
    private List<ProjectedGrid.Cell> visibleCells(ProjectedGrid grid, int width, int height) {
        ProjectedGrid.Bounds visible = grid.visible();
        var cells = new ArrayList<ProjectedGrid.Cell>();
        for (long y = visible.minY(); y <= visible.maxY(); y++) {
            for (long x = visible.minX(); x <= visible.maxX(); x++) {
                var cell = new ProjectedGrid.Cell(x, y);
                if (index.hasContributors(cell)) cells.add(cell);
            }
        }
        // Nearest to the screen centre first
        cells.sort(Comparator.comparingDouble(cell -> {
            double x = grid.cellScreenX(cell.x()) + (256 - width) * 0.5;
            double y = grid.cellScreenY(cell.y()) + (256 - height) * 0.5;
            return x * x + y * y;
        }));
        return cells;
    }

    /**
     * Pending writes are cleared because their slots belong to the old view. The old bucket is
     * stored under its view, or dropped if empty. The new view's bucket is reused or created, then
     * the oldest views beyond MAX_CACHED_VIEWS have their images closed.
     */
    private void switchView(ProjectedGrid.View nextView) {
        reads.values().forEach(MapPackMaterialTiles::discard);
        reads.clear();
        if (view != null) {
            for (var entry : resident.values()) {
                entry.pendingFingerprint = null;
                entry.pendingSlot = null;
            }
            if (resident.isEmpty()) viewCaches.remove(view);
            else viewCaches.put(view, resident);
        }
        view = nextView;
        var cached = viewCaches.get(nextView);
        if (cached != null) resident = cached;
        else {
            resident = new LinkedHashMap<>(64, 0.75F, true);
            viewCaches.put(nextView, resident);
        }
        var it = viewCaches.entrySet().iterator();
        while (viewCaches.size() > MAX_CACHED_VIEWS && it.hasNext()) {
            var oldest = it.next();
            if (oldest.getValue() == resident) continue;
            oldest.getValue().values().forEach(tile -> tile.image.close());
            oldest.getValue().clear();
            it.remove();
        }
    }

    /**
     * Counts images across every view bucket. It evicts from other views first, least recently
     * used first, then from the current view's cells that are not visible. Visible cells are never
     * evicted, so the total can stay above limit.
     */
    private void reclaim(Set<ProjectedGrid.Cell> visible, int limit) {
        int total = 0;
        for (var bucket : viewCaches.values()) total += bucket.size();
        if (total <= limit) return;
        var viewIterator = viewCaches.entrySet().iterator();
        while (total > limit && viewIterator.hasNext()) {
            var bucket = viewIterator.next().getValue();
            if (bucket == resident) continue;
            var it = bucket.entrySet().iterator();
            while (total > limit && it.hasNext()) {
                it.next().getValue().image.close();
                it.remove();
                total--;
            }
            if (bucket.isEmpty()) viewIterator.remove();
        }
        var it = resident.entrySet().iterator();
        while (total > limit && it.hasNext()) {
            var entry = it.next();
            if (visible.contains(entry.getKey())) continue;
            entry.getValue().image.close();
            it.remove();
            total--;
        }
    }

    /**
     * Resetting view makes the next prepare run switchView and create a fresh bucket.
     */
    void clear() {
        for (var bucket : viewCaches.values()) {
            bucket.values().forEach(tile -> tile.image.close());
            bucket.clear();
        }
        viewCaches.clear();
        resident.values().forEach(tile -> tile.image.close());
        resident.clear();
        reads.values().forEach(MapPackMaterialTiles::discard);
        reads.clear();
        view = null;
    }

    @Override
    public void close() {
        clear();
        transfer.close();
        textures.close();
    }

    /**
     * Holder class, so the four daemon I/O threads are created on first use of IO and do not keep
     * the JVM alive.
     */
    private static final class Storage {
        private static final Executor IO = Executors.newScheduledThreadPool(4, task -> {
            var thread = new Thread(task, "Earth shader-pack tile storage");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * contributors is the source-to-mask map at recording time. pendingSlot and pendingFingerprint
     * are set while the image still awaits write-back.
     */
    private static final class Entry {
        final Map<ProjectedTileIndex.Source, Integer> contributors;
        final MapPackMaterialTileTextures.Tile image;
        String pendingSlot;
        String pendingFingerprint;

        Entry(Map<ProjectedTileIndex.Source, Integer> contributors,
              MapPackMaterialTileTextures.Tile image) {
            this.contributors = contributors;
            this.image = image;
        }
    }

    private record Read(long revision,
                        String slot, ProjectedTileIndex.DiskKey key,
                        CompletableFuture<Optional<ProjectedTileStore.Image>> result) {
    }

    record Picture(ProjectedGrid.Cell cell, MapPackMaterialTileTextures.Tile image) {
    }

    record Frame(ProjectedGrid grid, List<Picture> pictures,
                 Map<KuiNativeTerrainRenderer.Draw, List<ProjectedGrid.Cell>> uncovered) {
    }

    /**
     * Called from textures.record to draw the given draws for one cell into the tile's
     * framebuffer.
     */
    @FunctionalInterface
    interface Recorder {
        void record(int framebuffer, ProjectedGrid grid, ProjectedGrid.Cell cell,
                    List<KuiNativeTerrainRenderer.Draw> order);
    }
}
