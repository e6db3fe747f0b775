/*
 * Keeps a per-cell index of which tile meshes cover each cell of a projected grid, so callers can
 * tell which cells changed, what each cell requires, and whether a stored picture still matches.
 * update() compares the incoming mesh list with the stored footprints, clips each mesh's projected
 * cell cover to the visible viewport, and adds or removes the mesh in each covered cell. Every
 * touched cell drops its cached masks and depth range and gets a new revision number. Queries read
 * these per-cell sets: masks and combined depth ranges are built lazily, missingPictureCells
 * compares rendered images with the required masks, and slot and diskKey hash the view, cell and
 * members into SHA-256 keys. update() must run before slot or diskKey, which throw otherwise.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class ProjectedTileIndex {
    /**
     * One contributor: a tile together with its content key. Record equality makes it the key of
     * every map here, so the same tile with a different content key counts as a separate source.
     */
    public record Source(ChunkTiles.Tile tile, String contentKey) {}

    /**
     * A mesh as offered to update(). mask holds the bits that a picture of a covered cell must
     * show for this source; a zero mask or an animated mesh is left out of the index.
     */
    public record Mesh(
            Source source, int mask, DetailedGeometry.Bounds bounds, boolean animated, BitSet solidMaterialStates
    ) {
        public Mesh(ChunkTiles.Tile tile, String contentKey, int mask,
                    DetailedGeometry.Bounds bounds, boolean animated, BitSet solidMaterialStates) {
            this(new Source(tile, contentKey), mask, bounds, animated, solidMaterialStates);
        }

        public Mesh(ChunkTiles.Tile tile, String contentKey, int mask,
                    DetailedGeometry.Bounds bounds, boolean animated) {
            this(tile, contentKey, mask, bounds, animated, null);
        }

        public ChunkTiles.Tile tile() {
            return source.tile();
        }

        public String contentKey() {
            return source.contentKey();
        }
    }

    /**
     * Projection of one mesh's local bounds: the grid cells it covers before viewport clipping,
     * and its depth range. sourceBounds is kept so a later mesh with equal bounds can reuse the
     * projection without asking the grid again.
     */
    private record Extent(DetailedGeometry.Bounds sourceBounds, ProjectedGrid.Bounds projected, ProjectedGrid.Depth depth) {
        /**
         * Compares only bounds, not the grid; a change of view resets the whole index before any
         * comparison.
         */
        boolean matches(Mesh mesh) {
            return sourceBounds.equals(mesh.bounds());
        }

        static Extent project(ProjectedGrid grid, Mesh mesh) {
            DetailedGeometry.Bounds bounds = mesh.bounds();
            return new Extent(bounds, cover(grid, mesh.tile(), bounds), grid.depthRange(mesh.tile(), bounds));
        }

        /**
         * Mesh bounds are local to the tile, so x and z are shifted by the tile origin at 32 units
         * per tile while y is used as is. For tile x 2 and minX 3.5, the world x is 64 + 3.5 =
         * 67.5.
         */
        private static ProjectedGrid.Bounds cover(ProjectedGrid grid, ChunkTiles.Tile tile, DetailedGeometry.Bounds bounds) {
            double x = tile.x() * 32.0D;
            double z = tile.z() * 32.0D;
            return grid.covering(x + bounds.minX(), bounds.minY(), z + bounds.minZ(), x + bounds.maxX(), bounds.maxY(), z + bounds.maxZ());
        }
    }

    /**
     * bounds is the extent's cover clipped to the viewport, or null when none of it is visible.
     * Comparing whole footprints lets update() skip meshes whose clipped cover did not move.
     */
    private record Footprint(Extent extent, int mask, ProjectedGrid.Bounds bounds) {}

    /**
     * Current footprint per indexed source. Every source in contributors has an entry here, and
     * the cache builders rely on this when they call get without a null check.
     */
    private final Map<Source, Footprint> sources = new HashMap<>();
    /**
     * Sets that become empty are removed, so a key here means at least one contributor.
     */
    private final Map<ProjectedGrid.Cell, Set<Source>> contributors = new HashMap<>();
    /**
     * Lazily built, unmodifiable per-cell map of source to mask, dropped by changed() whenever the
     * cell's membership changes.
     */
    private final Map<ProjectedGrid.Cell, Map<Source, Integer>> contributorMasks = new HashMap<>();
    private final Map<ProjectedGrid.Cell, ProjectedGrid.Depth> depthRanges = new HashMap<>();
    /**
     * Revision of each cell's last change, pruned to the visible cells at the end of update();
     * cells absent from the map report 0.
     */
    private final Map<ProjectedGrid.Cell, Long> revisions = new HashMap<>();
    private ProjectedGrid.View view;
    private ProjectedGrid.Bounds visibleBounds;
    private List<Mesh> indexedMeshes = List.of();
    /**
     * Counter that only grows, including across reset(), so a revision number is never handed out
     * twice.
     */
    private long revision;

    void reset() {
        sources.clear();
        contributors.clear();
        contributorMasks.clear();
        depthRanges.clear();
        revisions.clear();
        view = null;
        visibleBounds = null;
        indexedMeshes = List.of();
        revision++;
    }

    public void update(ProjectedGrid grid, List<Mesh> meshes) {
        // On the first call view is null, so indexing always starts with a reset. Any change of
        // view discards all footprints, because their extents were projected for the old view.
        if (!grid.view().equals(view)) {
            reset();
            view = grid.view();
        }
        ProjectedGrid.Bounds visible = grid.visible();
        boolean sameViewport = visible.equals(visibleBounds);
        // An identical mesh list in the same viewport leaves nothing to update.
        if (sameViewport && indexedMeshes.equals(meshes)) {
            return;
        }
        // Holds the sources seen in this pass. Any indexed source not collected here is removed
        // after the loop, including meshes that became animated or now have a zero mask.
        Set<Source> active = new HashSet<>();
        for (Mesh mesh : meshes) {
            if (mesh.mask() == 0 || mesh.animated()) {
                continue;
            }
            Source sourceKey = mesh.source();
            active.add(sourceKey);
            Footprint previous = sources.get(sourceKey);
            boolean sameExtent = previous != null && previous.extent().matches(mesh);
            boolean sameMask = previous != null && previous.mask() == mesh.mask();
            if (sameViewport && sameExtent && sameMask) {
                continue;
            }
            // Reuses the projection when the bounds are equal, so a pure viewport move costs only
            // the clipping.
            Extent extent = sameExtent ? previous.extent() : Extent.project(grid, mesh);
            ProjectedGrid.Bounds bounds = intersect(extent.projected(), visible);
            Footprint next = new Footprint(extent, mesh.mask(), bounds);
            // This happens when the viewport moved but this source's clipped cover and mask stayed
            // the same.
            if (next.equals(previous)) {
                continue;
            }
            sources.put(sourceKey, next);
            // Only when a viewport move alone changed the cover are the cells in both the old and
            // new cover left untouched. For old x 0..3 and new x 2..5, the retained range is 2..3:
            // remove touches 0..1, add touches 4..5, and cells 2..3 keep their revision. A mask
            // change leaves this null, so every covered cell is rebuilt and its cached masks are
            // dropped.
            ProjectedGrid.Bounds unchanged = sameExtent && sameMask
                    && previous.bounds() != null && bounds != null
                    ? intersect(previous.bounds(), bounds)
                    : null;
            if (previous != null) {
                remove(sourceKey, previous.bounds(), unchanged);
            }
            add(sourceKey, bounds, unchanged);
        }
        // Drop sources that are no longer part of the mesh list.
        Iterator<Map.Entry<Source, Footprint>> iterator = sources.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Source, Footprint> source = iterator.next();
            if (active.contains(source.getKey())) {
                continue;
            }
            // contributors is cleaned before the footprint is dropped, so every contributor stays
            // backed by an entry in sources.
            remove(source.getKey(), source.getValue().bounds(), null);
            iterator.remove();
        }
        // Revisions outside the new viewport are forgotten, and those cells report 0 until they
        // change again. contributors needs no pruning, since every footprint was clipped to this
        // viewport.
        revisions.keySet().removeIf(cell ->
                cell.x() < visible.minX() || cell.x() > visible.maxX()
                        || cell.y() < visible.minY() || cell.y() > visible.maxY());
        visibleBounds = visible;
        indexedMeshes = List.copyOf(meshes);
    }

    /**
     * Returns 0 for cells that never changed or whose revision was pruned; otherwise it returns
     * the counter value from the cell's last membership change.
     */
    public long revision(ProjectedGrid.Cell cell) {
        return revisions.getOrDefault(cell, 0L);
    }

    public boolean hasContributors(ProjectedGrid.Cell cell) {
        return contributors.containsKey(cell);
    }

    private Set<Source> contributorSources(ProjectedGrid.Cell cell) {
        Set<Source> found = contributors.get(cell);
        // Returns an empty set for cells without contributors, so callers can iterate without a
        // null check.
        return found == null ? Set.of() : found;
    }

    Iterable<Source> members(ProjectedGrid.Cell cell) {
        return contributorSources(cell);
    }

    /**
     * The result is either Map.of() or a Map.copyOf copy, and it is reused until the cell next
     * changes.
     */
    public Map<Source, Integer> contributorMasks(ProjectedGrid.Cell cell) {
        if (!contributors.containsKey(cell)) {
            return Map.of();
        }
        return contributorMasks.computeIfAbsent(cell, key -> {
            HashMap<Source, Integer> masks = new HashMap<>();
            for (Source source : contributorSources(key)) {
                masks.put(source, sources.get(source).mask());
            }
            return Map.copyOf(masks);
        });
    }

    /**
     * True only if the point's depth translation lies within the depth range of every listed
     * source. An unknown source gives false; an empty list gives true.
     */
    public boolean containsDepth(
            Iterable<Source> members, ProjectedGrid grid, double x, double y, double z
    ) {
        double translation = grid.depthTranslation(x, y, z);
        for (Source source : members) {
            Footprint footprint = sources.get(source);
            if (footprint == null || !ProjectedGrid.containsDepth(footprint.extent().depth(), translation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests against the union of all contributors' depths, so it is looser than the per-member
     * overload. A cell with no contributors gives false.
     */
    public boolean containsDepth(
            ProjectedGrid.Cell cell, ProjectedGrid grid, double x, double y, double z
    ) {
        ProjectedGrid.Depth range = depthRange(cell);
        return range != null
                && ProjectedGrid.containsDepth(range, grid.depthTranslation(x, y, z));
    }

    /**
     * Null when the cell has no contributors; otherwise the ranges are merged with include and
     * cached until the cell changes.
     */
    ProjectedGrid.Depth depthRange(ProjectedGrid.Cell cell) {
        if (!contributors.containsKey(cell)) {
            return null;
        }
        return depthRanges.computeIfAbsent(cell, key -> {
            ProjectedGrid.Depth combined = null;
            for (Source source : contributorSources(key)) {
                ProjectedGrid.Depth depth = sources.get(source).extent().depth();
                combined = combined == null ? depth : combined.include(depth);
            }
            return combined;
        });
    }

    public Map<Source, List<ProjectedGrid.Cell>> missingPictureCells(
            Map<ProjectedGrid.Cell, Map<Source, Integer>> images,
            Set<Source> resident
    ) {
        return missingPictureCells(images, resident, Function.identity());
    }

    /** For each resident source shown in some image, collects the projected cells whose image lacks its required mask. */
    <T> Map<Source, List<T>> missingPictureCells(
            Map<ProjectedGrid.Cell, Map<Source, Integer>> images,
            Set<Source> resident,
            Function<ProjectedGrid.Cell, T> project
    ) {
        HashMap<Source, List<T>> missing = new HashMap<>(Math.min(resident.size(), 64) * 2);
        // Equal counts, plus every contributor cell present and covered, mean the images cover
        // exactly the indexed cells. In that case nothing can be missing and the per-cell scan is
        // skipped.
        boolean complete = images.size() == contributors.size();
        if (complete) {
            for (var cell : contributors.entrySet()) {
                Map<Source, Integer> shown = images.get(cell.getKey());
                Map<Source, Integer> required = contributorMasks(cell.getKey());
                if (shown == null || !coversAll(shown, required)) {
                    complete = false;
                    break;
                }
            }
        }
        // Only resident sources that appear in some image are reported, each starting with an
        // empty placeholder list. A source shown nowhere is left out even if cells lack it.
        for (Map<Source, Integer> image : images.values()) {
            for (Source source : image.keySet()) {
                if (resident.contains(source)) {
                    missing.putIfAbsent(source, List.of());
                }
            }
        }
        if (missing.isEmpty() || complete) {
            return missing;
        }
        for (var cell : contributors.entrySet()) {
            Map<Source, Integer> shown = images.get(cell.getKey());
            Map<Source, Integer> required = contributorMasks(cell.getKey());
            if (shown != null && coversAll(shown, required)) {
                continue;
            }
            // The cell is projected at most once, on the first member found missing; a null
            // projection abandons the rest of this cell.
            T projected = null;
            for (var member : required.entrySet()) {
                Source source = member.getKey();
                List<T> cells = missing.get(source);
                if (cells == null) {
                    continue;
                }
                int requiredMask = member.getValue();
                // A member counts as shown only if all of its required bits are set. With required
                // 0b101 and shown 0b100, the AND gives 0b100, so the cell is listed for that
                // source.
                if (shown != null
                        && (shown.getOrDefault(source, 0) & requiredMask) == requiredMask) {
                    continue;
                }
                if (projected == null && (projected = project.apply(cell.getKey())) == null) {
                    break;
                }
                // The shared List.of() placeholder is replaced by a mutable list on the first
                // missing cell.
                if (cells.isEmpty()) {
                    cells = new ArrayList<>();
                    missing.put(source, cells);
                }
                cells.add(projected);
            }
        }
        return missing;
    }

    /** Every required source must be shown with at least all bits of its required mask. */
    private static boolean coversAll(
            Map<Source, Integer> shown, Map<Source, Integer> required
    ) {
        if (shown == required) {
            return true;
        }
        // With fewer entries than required, at least one required source is absent from shown, and
        // the index never holds a zero mask that could pass the bit test.
        if (shown.size() < required.size()) {
            return false;
        }
        for (var entry : required.entrySet()) {
            int mask = entry.getValue();
            if ((shown.getOrDefault(entry.getKey(), 0) & mask) != mask) {
                return false;
            }
        }
        return true;
    }

    /** Sources without visible bounds count as touching the edge; otherwise checks a one-cell margin of the viewport. */
    boolean touchesViewportEdge(Source source) {
        Footprint footprint = sources.get(source);
        if (footprint == null || footprint.bounds() == null) {
            return true;
        }
        ProjectedGrid.Bounds bounds = footprint.bounds();
        // With the viewport starting at minX 0, a cover starting at minX 1 already counts as
        // touching, since 1 <= 0 + 1.
        return bounds.minX() <= visibleBounds.minX() + 1L
                || bounds.minY() <= visibleBounds.minY() + 1L
                || bounds.maxX() >= visibleBounds.maxX() - 1L
                || bounds.maxY() >= visibleBounds.maxY() - 1L;
    }

    /**
     * Returns 64 lowercase hex characters. Members and masks are not hashed, so the slot stays the
     * same while contributors change.
     */
    public String slot(ProjectedGrid.Cell cell, String scope) {
        if (view == null) {
            throw new IllegalStateException("Projected view has not been indexed");
        }
        MessageDigest digest = digest();
        // The bytes only feed the digest and the null stream discards them, so the IOException
        // branch is not expected to run.
        try (DataOutputStream output = new DataOutputStream(
                new DigestOutputStream(OutputStream.nullOutputStream(), digest)
        )) {
            output.writeUTF("projected-slot-v1");
            writeSlotIdentity(output, view, cell, scope);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Captures the cell's current masks. The map is unmodifiable and later changes replace the
     * cached map instead of editing it, so the key keeps describing the cell as it was when the
     * key was created.
     */
    public DiskKey diskKey(ProjectedGrid.Cell cell, String scope, String resources) {
        if (view == null) {
            throw new IllegalStateException("Projected view has not been indexed");
        }
        return new DiskKey(view, cell, scope, resources, contributorMasks(cell));
    }

    /**
     * Shared by slot and fingerprint so both hash the same identity fields in the same order.
     * writeUTF prefixes each string with its length, so adjacent strings cannot run together.
     */
    private static void writeSlotIdentity(
            DataOutputStream output, ProjectedGrid.View view,
            ProjectedGrid.Cell cell, String scope
    ) throws IOException {
        output.writeUTF(scope);
        output.writeInt(view.width());
        output.writeInt(view.height());
        for (int bits : view.matrixBits()) {
            output.writeInt(bits);
        }
        output.writeLong(cell.x());
        output.writeLong(cell.y());
    }

    /**
     * Identity of a stored picture for one cell; its fingerprint changes with the view, cell,
     * scope, resources string and each member's mask.
     */
    public static final class DiskKey {
        private final ProjectedGrid.View view;
        private final ProjectedGrid.Cell cell;
        private final String scope;
        private final String resources;
        private final Map<Source, Integer> members;
        /**
         * Cached hash. Concurrent first calls may each compute it, but they all produce the same
         * string.
         */
        private volatile String fingerprint;

        private DiskKey(
                ProjectedGrid.View view, ProjectedGrid.Cell cell,
                String scope, String resources,
                Map<Source, Integer> members
        ) {
            this.view = view;
            this.cell = cell;
            this.scope = scope;
            this.resources = resources;
            this.members = members;
        }

        public String fingerprint() {
            String known = fingerprint;
            if (known != null) {
                return known;
            }
            MessageDigest digest = digest();
            try (DataOutputStream output = new DataOutputStream(
                    new DigestOutputStream(OutputStream.nullOutputStream(), digest)
            )) {
                // A tag different from slot's keeps the two hash families apart, even for the same
                // cell and scope.
                output.writeUTF("projected-opaque-v2");
                writeSlotIdentity(output, view, cell, scope);
                output.writeUTF(resources);
                var meshes = new ArrayList<>(members.keySet());
                // Sorting makes the hash independent of the map's iteration order.
                meshes.sort(DISK_SOURCE_ORDER);
                output.writeInt(meshes.size());
                for (Source source : meshes) {
                    output.writeInt(source.tile().x());
                    output.writeInt(source.tile().z());
                    output.writeUTF(source.contentKey());
                    output.writeInt(members.get(source));
                }
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
            known = HexFormat.of().formatHex(digest.digest());
            fingerprint = known;
            return known;
        }
    }

    private static final Comparator<Source> DISK_SOURCE_ORDER = Comparator
            .comparingInt((Source source) -> source.tile().x())
            .thenComparingInt(source -> source.tile().z())
            .thenComparing(Source::contentKey);

    /**
     * SHA-256 is required on every Java platform, so the checked exception is rethrown unchecked.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Adds the source to every cell of the inclusive bounds except those inside retained, and
     * bumps each cell's revision. Null bounds mean the source is off-screen, so nothing is added.
     */
    private void add(Source source, ProjectedGrid.Bounds bounds, ProjectedGrid.Bounds retained) {
        if (bounds == null) {
            return;
        }
        for (long y = bounds.minY(); y <= bounds.maxY(); y++) {
            for (long x = bounds.minX(); x <= bounds.maxX(); x++) {
                if (contains(retained, x, y)) {
                    continue;
                }
                ProjectedGrid.Cell cell = new ProjectedGrid.Cell(x, y);
                contributors.computeIfAbsent(cell, ignored -> new HashSet<>()).add(source);
                changed(cell);
            }
        }
    }

    /**
     * Mirrors add, but a cell only counts as changed when the source was actually in its set. A
     * set left empty is removed, so contributors keeps only occupied cells.
     */
    private void remove(
            Source source, ProjectedGrid.Bounds bounds, ProjectedGrid.Bounds retained
    ) {
        if (bounds == null) {
            return;
        }
        for (long y = bounds.minY(); y <= bounds.maxY(); y++) {
            for (long x = bounds.minX(); x <= bounds.maxX(); x++) {
                if (contains(retained, x, y)) {
                    continue;
                }
                ProjectedGrid.Cell cell = new ProjectedGrid.Cell(x, y);
                Set<Source> members = contributors.get(cell);
                if (members != null && members.remove(source)) {
                    if (members.isEmpty()) {
                        contributors.remove(cell);
                    }
                    changed(cell);
                }
            }
        }
    }

    /**
     * Invalidates both per-cell caches and stamps the cell with the next counter value.
     */
    private void changed(ProjectedGrid.Cell cell) {
        contributorMasks.remove(cell);
        depthRanges.remove(cell);
        revisions.put(cell, ++revision);
    }

    /**
     * A null region contains nothing, so a null retained skips no cells.
     */
    private static boolean contains(ProjectedGrid.Bounds bounds, long x, long y) {
        return bounds != null
                && x >= bounds.minX() && x <= bounds.maxX()
                && y >= bounds.minY() && y <= bounds.maxY();
    }

    /**
     * Inclusive cell bounds. An empty overlap gives null, for example x 0..3 and 5..8 give min 5 >
     * max 3.
     */
    private static ProjectedGrid.Bounds intersect(
            ProjectedGrid.Bounds first, ProjectedGrid.Bounds second
    ) {
        long minX = Math.max(first.minX(), second.minX());
        long minY = Math.max(first.minY(), second.minY());
        long maxX = Math.min(first.maxX(), second.maxX());
        long maxY = Math.min(first.maxY(), second.maxY());
        return minX <= maxX && minY <= maxY
                ? new ProjectedGrid.Bounds(minX, minY, maxX, maxY)
                : null;
    }
}
