/*
 * Turns Xaero's World Map data into what the 3D view draws. Each frame, prepareFrame must run
 * before capture. prepareFrame notices a new processor, map scope or cave ceiling, clears every
 * cache and bumps the scene key. capture projects the view onto the ground, picks a sampling step
 * and rebuilds the colour-and-height surface when the view leaves it, a region loads or unloads,
 * or GPU readbacks delivered new colours. It then refreshes the published highlights and asks the
 * tile session to bake the 32-block tiles near the focus. claims turns FTB chunk claims into
 * outlined marks; accessors expose the results; close releases the readback.
 */
package io.github.lanlara.xaeroearth.client.bridge;

import io.github.lanlara.xaeroearth.client.chunkmap.ChunkTiles;
import io.github.lanlara.xaeroearth.client.chunkmap.ExploredBoundary;
import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTileSession;
import io.github.lanlara.xaeroearth.client.chunkmap.TerrainDetail;
import io.github.lanlara.xaeroearth.client.integration.ftb.FtbClaimsOverlay;
import io.github.lanlara.xaeroearth.client.integration.xaero.highlight.PublishedHighlights;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.render.map.MapHighlightField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import xaero.map.MapProcessor;
import xaero.map.region.MapBlock;
import xaero.map.region.MapRegion;
import xaero.map.region.MapTile;
import xaero.map.region.MapTileChunk;
import xaero.map.region.texture.LeafRegionTexture;

/**
 * Reads Xaero's World Map for the 3D view: a coarse surface of colours and heights around what the
 * camera sees, the model tiles near its focus, and the highlights Xaero laid on the map's textures.
 */
public final class XaeroMapBridge implements AutoCloseable {
    /** The farthest ground a tilted view takes in, in blocks. */
    private static final double REACH = 4096;
    /**
     * The sampling pitch handed to ExploredBoundary.distances for each new surface.
     */
    private static final int BOUNDARY_PITCH = 8;
    /**
     * Finished GPU reads are collected by poll in prepareFrame, and their callbacks fill colors.
     */
    private final MapTextureReadback readback = new MapTextureReadback();
    private final CaveModelCeiling ceiling = new CaveModelCeiling();
    /**
     * Keyed weakly by Xaero's chunk objects, so entries disappear once the map drops a chunk.
     * reading holds the chunks with a readback in flight, so a chunk is never asked for twice at
     * once.
     */
    private final Map<MapTileChunk, byte[]> colors = new WeakHashMap<>();
    private final Set<MapTileChunk> reading = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Content key per tile; an empty string records that the map knows no block there. The map is
     * cleared on each recapture so tiles are read again.
     */
    private final Map<ChunkTiles.Tile, String> keys = new HashMap<>();
    /**
     * Tile to a 4-bit mask of its 16-block quarters to draw, refilled on every capture.
     */
    private final Map<ChunkTiles.Tile, Integer> visibleModels = new HashMap<>();
    /**
     * Insertion order fixes the order of the highlight lists, which gatherHighlights compares
     * position by position.
     */
    private final Set<MapTileChunk> shownChunks = new LinkedHashSet<>();
    private MapProcessor processor;
    private MapScope scope;
    /**
     * Integer.MAX_VALUE when there is no ceiling.
     */
    private int caveCeiling;
    private long sceneKey;
    private NativeTerrainScene.Surface surface;
    /**
     * signature fingerprints which regions under the surface are loaded; revision stamps each new
     * surface.
     */
    private long signature, revision;
    private boolean colorsArrived;
    private MapHeightBounds bounds;
    /**
     * Starts inverted so the first known cell sets both; the running range is passed to
     * MapHeightBounds.
     */
    private int terrainMin = Integer.MAX_VALUE, terrainMax = Integer.MIN_VALUE;
    private List<List<PublishedHighlights.Chunk>> highlightLists = List.of();
    private MapHighlightField highlights;
    private List<FtbClaimsOverlay.Claim> claimSource;
    private long claimRevision;
    private List<MapMark> claims = List.of();

    /** False when the processor shows no usable map; a new map, layer or cave ceiling starts a new scene. */
    public boolean prepareFrame(MapProcessor processor, NativeTileSession models) {
        MapScope next = MapScope.selected(processor);
        if (next == null || processor.getMapWorld() == null || processor.getMapWorld().getCurrentDimension() == null) return false;
        // Polling first lets readbacks finished since the last frame deliver colours, and set
        // colorsArrived, before capture looks at them.
        readback.poll();
        int nextCeiling = ceiling.resolve(processor);
        // No ceiling is stored as Integer.MAX_VALUE, so clamping to caveCeiling - 1 leaves every
        // height unchanged.
        if (nextCeiling == Integer.MIN_VALUE) nextCeiling = Integer.MAX_VALUE;
        // The processor is compared by identity, the scope by equals.
        if (processor != this.processor || !next.equals(scope) || nextCeiling != caveCeiling) {
            this.processor = processor;
            scope = next;
            caveCeiling = nextCeiling;
            // A changed key tells consumers that everything derived from the old scene is stale.
            sceneKey++;
            surface = null;
            colors.clear();
            keys.clear();
            visibleModels.clear();
            shownChunks.clear();
            highlightLists = List.of();
            highlights = null;
            terrainMin = Integer.MAX_VALUE;
            terrainMax = Integer.MIN_VALUE;
        }
        // Recomputed every frame, whether or not the scene changed, from the height range seen so
        // far.
        bounds = MapHeightBounds.resolve(processor, models, terrainMin, terrainMax);
        return true;
    }

    public long sceneKey() {
        return sceneKey;
    }

    /**
     * Captures a new surface when the view leaves the last one, its step changes or the map loaded
     * more of it, and asks the models for the tiles near the focus. True when the surface is new.
     */
    public boolean capture(MapProcessor processor, NativeTileSession models, MapCamera camera) {
        double[] ground = footprint(camera);
        // Each span is the footprint's extent plus a 128-block margin.
        double spanX = ground[2] - ground[0] + 128, spanZ = ground[3] - ground[1] + 128;
        // Truncated, so a capture scale of 0.3 gives 1 / 0.3 = 3.33, which becomes step 3.
        int step = (int) Math.max(1, 1 / TerrainDetail.captureScale(camera.pixelsPerBlock()));
        while (spanX * 1.5 / step * (spanZ * 1.5 / step) > MapTextureReadback.SURFACE_TEXELS) step *= 2;
        // Covered means the same step and a surface rectangle that contains the footprint; the
        // long cast keeps width times step from overflowing.
        boolean covered = surface != null && surface.step() == step && surface.x() <= ground[0] && surface.z() <= ground[1]
                && surface.x() + (long) surface.width() * step >= ground[2] && surface.z() + (long) surface.depth() * step >= ground[3];
        // Only a covering surface is checked for region loads; an uncovered one is rebuilt anyway.
        boolean reloaded = covered && signature(surface) != signature;
        // colorsArrived forces a rebuild so chunks whose colours came back since the last capture
        // get filled in.
        boolean changed = !covered || colorsArrived || reloaded;
        if (changed) {
            // The map may have learned more: textures and tile contents are read again.
            if (reloaded) colors.clear();
            keys.clear();
            colorsArrived = false;
            // The origin is floored to a multiple of step * 16. For example, with ground[0] = 100,
            // spanX = 400 and step 2, the alignment is 32, x0 = floor(100 - 100) = 0, ground[2] is
            // 372, and width is ceil((372 + 100 - 0) / 2) = 236.
            int align = step * 16;
            int x0 = Math.floorDiv((int) Math.floor(ground[0] - spanX * 0.25), align) * align;
            int z0 = Math.floorDiv((int) Math.floor(ground[1] - spanZ * 0.25), align) * align;
            int width = (int) Math.ceil((ground[2] + spanX * 0.25 - x0) / step);
            int depth = (int) Math.ceil((ground[3] + spanZ * 0.25 - z0) / step);
            surface = surface(x0, z0, step, width, depth);
            signature = signature(surface);
        }
        gatherHighlights();
        models(models, camera);
        return changed;
    }

    private NativeTerrainScene.Surface surface(int x0, int z0, int step, int width, int depth) {
        // One cell per step: four colour bytes and one top height. Cells the map does not know
        // stay zero, alpha 0 included.
        byte[] rgba = new byte[width * depth * 4];
        float[] tops = new float[width * depth];
        shownChunks.clear();
        for (int cz = 0; cz < depth; cz++) {
            for (int cx = 0; cx < width; cx++) {
                int x = x0 + cx * step, z = z0 + cz * step;
                MapTileChunk chunk = chunk(x, z);
                MapBlock block = block(chunk, x, z);
                byte[] texels = block == null ? null : colors(chunk);
                // Offset of the column's texel in the chunk's 64x64 texture: x = 70, z = 130 gives
                // ((2 * 64) + 6) * 4 = 536.
                int texel = ((z & 63) * 64 + (x & 63)) * 4, cell = cz * width + cx;
                // A cell is skipped when its block or texture is missing, or when its texel is
                // fully transparent.
                if (texels == null || texels[texel + 3] == 0) continue;
                shownChunks.add(chunk);
                System.arraycopy(texels, texel, rgba, cell * 4, 4);
                // Alpha 254 tags cells whose block state fails this check, and the tag travels
                // inside the colour bytes.
                if (!block.getState().m_60819_().m_76178_()) rgba[cell * 4 + 3] = (byte) 254;
                // Heights are kept below the ceiling; the stored top is one above the block, on
                // its upper face.
                int top = Math.min(block.getHeight(), caveCeiling - 1);
                tops[cell] = top + 1;
                terrainMin = Math.min(terrainMin, top);
                terrainMax = Math.max(terrainMax, top);
            }
        }
        // Each surface takes the next revision, which claims uses to notice that heights may have
        // changed.
        return new NativeTerrainScene.Surface(x0, z0, step, width, depth, rgba, tops, ++revision,
                ExploredBoundary.distances(rgba, width, depth, BOUNDARY_PITCH));
    }

    /** The ground under the view rectangle's corners and centre, on the plane through the focus. */
    private static double[] footprint(MapCamera camera) {
        // Min x, min z, max x, max z, relative to the focus until the camera position is added.
        double[] area = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int corner = 0; corner < 5; corner++) {
            // Bit 0 of the corner picks the right edge and bit 1 the bottom edge; corner 4 is the
            // centre.
            double sx = camera.viewX() + camera.viewWidth() * (corner == 4 ? 0.5 : corner & 1);
            double sy = camera.viewY() + camera.viewHeight() * (corner == 4 ? 0.5 : corner >> 1);
            Vector3f[] ray = camera.ray(sx, sy);
            // Only a ray pointing down meets the focus plane (relative y 0); other rays are taken
            // REACH along their direction.
            double along = ray[1].y < -1e-4 ? -ray[0].y / ray[1].y : REACH;
            double x = ray[0].x + ray[1].x * along, z = ray[0].z + ray[1].z * along, reach = Math.hypot(x, z);
            // The horizontal distance is capped at REACH by scaling, so a point 8192 blocks out is
            // halved.
            if (reach > REACH) {
                x *= REACH / reach;
                z *= REACH / reach;
            }
            area[0] = Math.min(area[0], camera.x() + x);
            area[1] = Math.min(area[1], camera.z() + z);
            area[2] = Math.max(area[2], camera.x() + x);
            area[3] = Math.max(area[3], camera.z() + z);
        }
        return area;
    }

    /** Which of the surface's regions the map has loaded. */
    private long signature(NativeTerrainScene.Surface at) {
        if (at == null) return 0;
        long hash = 1;
        // Regions span 512 blocks; the walk runs row by row over every region the surface touches
        // and folds each one's loaded flag into the hash.
        for (int rz = at.z() >> 9; rz <= at.z() + at.depth() * at.step() >> 9; rz++)
            for (int rx = at.x() >> 9; rx <= at.x() + at.width() * at.step() >> 9; rx++) {
                MapRegion region = processor.getLeafMapRegion(processor.getCurrentCaveLayer(), rx, rz, false);
                hash = hash * 31 + (region != null && region.isLoaded() ? 1 : 0);
            }
        return hash;
    }

    private MapTileChunk chunk(int x, int z) {
        // Returns null where the region is absent or not loaded; otherwise it picks the 64-block
        // chunk, indexed 0 to 7 within the region.
        MapRegion region = processor.getLeafMapRegion(processor.getCurrentCaveLayer(), x >> 9, z >> 9, false);
        return region == null || !region.isLoaded() ? null : region.getChunk(x >> 6 & 7, z >> 6 & 7);
    }

    private static MapBlock block(MapTileChunk chunk, int x, int z) {
        // 16-block tile within the chunk (0 to 3), then the block within the tile (0 to 15); a
        // state passing the m_60795_ check counts as no block.
        MapTile tile = chunk == null ? null : chunk.getTile(x >> 4 & 3, z >> 4 & 3);
        MapBlock block = tile == null ? null : tile.getBlock(x & 15, z & 15);
        return block == null || block.getState().m_60795_() ? null : block;
    }

    /** The texture's colours: its copy in memory, else read back from the GPU and taken on a later frame. */
    private byte[] colors(MapTileChunk chunk) {
        byte[] known = colors.get(chunk);
        if (known != null) return known;
        LeafRegionTexture texture = chunk.getLeafTexture();
        // An in-memory copy is used right away. Otherwise a single asynchronous read is started,
        // and its first callback stores the bytes and flags a recapture.
        byte[] copied = MapTextureReadback.colors(texture);
        if (copied != null) {
            colors.put(chunk, copied);
        } else if (MapTextureReadback.canRead(texture) && reading.add(chunk)) {
            readback.read(texture, bytes -> {
                colors.put(chunk, bytes);
                colorsArrived = true;
            }, () -> reading.remove(chunk));
        }
        // Null while a read is pending, so those cells stay empty until the recapture that
        // colorsArrived triggers.
        return copied;
    }

    private void gatherHighlights() {
        List<List<PublishedHighlights.Chunk>> lists = new ArrayList<>();
        for (MapTileChunk chunk : shownChunks) {
            // Chunks publishing nothing are left out, so the lists hold only non-empty ones.
            if (chunk.getLeafTexture() instanceof PublishedHighlights.Texture published && !published.earth$publishedHighlights().isEmpty())
                lists.add(published.earth$publishedHighlights());
        }
        boolean same = lists.size() == highlightLists.size();
        // Lists are compared by reference, one position at a time; the field is rebuilt only when
        // a chunk published a different list or the set of chunks changed.
        for (int i = 0; same && i < lists.size(); i++) same = lists.get(i) == highlightLists.get(i);
        if (same) return;
        highlightLists = lists;
        highlights = MapHighlightField.buildPublished(lists.stream().flatMap(List::stream).toList());
    }

    /** The tiles whose chunks lie within the detail radius of the focus. */
    private void models(NativeTileSession models, MapCamera camera) {
        visibleModels.clear();
        // Half the view's diagonal, converted to blocks and divided by the cosine of the tilt,
        // which is floored at 0.25, so a view widens at most four times. For example, an 800x600
        // view at 2 pixels per block gives 250 blocks, and a 60° tilt makes that 500.
        double view = Math.hypot(camera.viewWidth(), camera.viewHeight()) * 0.5 / camera.pixelsPerBlock() / Math.max(0.25, Math.cos(camera.angle()));
        double radius = TerrainDetail.radius(camera.pixelsPerBlock(), view);
        // A non-positive radius means no models at this zoom.
        if (radius <= 0) return;
        // Tiles are 32 blocks; both loops cover every tile touching the square of the radius
        // around the focus.
        for (int tz = Math.floorDiv((int) Math.floor(camera.z() - radius), 32); tz * 32 <= camera.z() + radius; tz++) {
            for (int tx = Math.floorDiv((int) Math.floor(camera.x() - radius), 32); tx * 32 <= camera.x() + radius; tx++) {
                int mask = 0;
                for (int part = 0; part < 4; part++)
                    if (TerrainDetail.intersects(camera.x(), camera.z(), radius, tx * 32 + (part & 1) * 16, tz * 32 + (part >> 1) * 16, 16)) mask |= 1 << part;
                ChunkTiles.Tile tile = new ChunkTiles.Tile(tx, tz);
                // Tiles the map knows nothing about are not drawn as models.
                if (mask != 0 && request(models, tile)) visibleModels.put(tile, mask);
            }
        }
    }

    /** Reads the tile's bordered columns and asks for its bake when their content is new; false when the map knows none. */
    private boolean request(NativeTileSession models, ChunkTiles.Tile tile) {
        String known = keys.get(tile);
        // Cached per capture: an empty key answers false without reading the columns again.
        if (known != null) return !known.isEmpty();
        int span = NativeTileSession.SPAN;
        BlockState[] states = new BlockState[span * span];
        short[] heights = new short[span * span];
        @SuppressWarnings("unchecked")
        Holder<Biome>[] biomes = new Holder[span * span];
        Map<ResourceKey<Biome>, Holder<Biome>> holders = new HashMap<>();
        Registry<Biome> registry = processor.getWorld().m_9598_().m_175515_(Registries.f_256952_);
        long hash = 1125899906842597L;
        boolean any = false;
        for (int i = 0; i < states.length; i++) {
            // Columns start one block before the tile's origin, so the baked tile sees its
            // neighbours' edge.
            int x = tile.x() * 32 - 1 + i % span, z = tile.z() * 32 - 1 + i / span;
            MapBlock block = block(chunk(x, z), x, z);
            if (block == null) continue;
            states[i] = block.getState();
            heights[i] = (short) block.getHeight();
            // Each biome key is looked up in the registry once per tile.
            biomes[i] = holders.computeIfAbsent(block.getBiome(), registry::m_246971_);
            // The hash covers each known column's index, state id, height and biome, so any change
            // in content gives a new key.
            hash = ((hash * 31 + i) * 31 + Block.m_49956_(states[i])) * 31 + heights[i] + block.getBiome().hashCode() * 7L;
            any = true;
        }
        // The ceiling is appended after "@", so the same blocks under another ceiling bake
        // separately.
        String key = any ? Long.toHexString(hash) + "@" + caveCeiling : "";
        keys.put(tile, key);
        // A local copy fixes the ceiling for the bake; the lambda would otherwise read the field
        // when it runs.
        int ceilingY = caveCeiling;
        if (any) models.request(tile, key, () -> NativeTileSession.bake(tile, states, heights, biomes, ceilingY));
        return any;
    }

    public NativeTerrainScene.Surface surface() {
        return surface;
    }

    /** The tiles to draw as models, each with the chunks of it to draw (bit order of KuiNativeTerrainRenderer.Draw). */
    public Map<ChunkTiles.Tile, Integer> visibleModelsView() {
        // A read-only view of the live map, which models() clears and refills on each capture.
        return Collections.unmodifiableMap(visibleModels);
    }

    /** Xaero's highlights on the map shown, or null for none. */
    public MapHighlightField highlights() {
        return highlights;
    }

    /** The top block height of the column, or the fallback where the map knows none. */
    public int heightAt(double x, double z, int fallback) {
        // Flooring keeps negative coordinates in the right block: -0.5 maps to -1.
        int blockX = (int) Math.floor(x), blockZ = (int) Math.floor(z);
        MapBlock block = processor == null ? null : block(chunk(blockX, blockZ), blockX, blockZ);
        // Clamped below the ceiling the same way as the surface's cells.
        return block == null ? fallback : Math.min(block.getHeight(), caveCeiling - 1);
    }

    /** The dimension of the map shown, as the add-ons name it; null before a map is shown. */
    public ResourceKey<Level> addonDimension() {
        return processor == null ? null : processor.getMapWorld().getCurrentDimensionId();
    }

    /** A drawing in a model column lies on the top the model draws, the column's top block whole. */
    public double drawingGroundY(int x, int z, double renderedTop) {
        return renderedTop;
    }

    /**
     * FTB Chunks' claims on the map as CLAIM marks at the map's heights, bordered where the
     * neighbouring chunk has another owner; the same list while neither the claims nor the surface
     * changed.
     */
    public List<MapMark> claims(MapScope scope) {
        List<FtbClaimsOverlay.Claim> source = FtbClaimsOverlay.forMap(scope);
        long at = surface == null ? -1 : surface.revision();
        // The cached marks are reused while the claim list is the same object and the surface
        // revision is unchanged (-1 without a surface).
        if (source == claimSource && at == claimRevision) return claims;
        Map<Long, UUID> owners = new HashMap<>();
        // Chunk coordinates are packed as x in the high 32 bits and z in the low ones: x = -1, z =
        // 2 gives 0xFFFFFFFF00000002.
        for (FtbClaimsOverlay.Claim claim : source) owners.put((long) claim.x() << 32 | claim.z() & 0xFFFFFFFFL, claim.owner());
        List<MapMark> marks = new ArrayList<>();
        // Neighbour offsets as (dx, dz) pairs: (0, -1), (1, 0), (0, 1), (-1, 0); bit 24 + i marks
        // an edge where that neighbour is unclaimed or has another owner.
        int[] sides = {0, -1, 1, 0, 0, 1, -1, 0};
        for (FtbClaimsOverlay.Claim claim : source) {
            int edges = 0;
            for (int i = 0; i < 4; i++) {
                long next = (long) (claim.x() + sides[i * 2]) << 32 | claim.z() + sides[i * 2 + 1] & 0xFFFFFFFFL;
                if (!claim.owner().equals(owners.get(next))) edges |= 1 << 24 + i;
            }
            int x = claim.x() * 16, z = claim.z() * 16;
            // The UUID is built from the chunk coordinates; edge bits sit above the 24-bit colour
            // in the same int.
            marks.add(new MapMark(new UUID(claim.x(), claim.z()), MapMark.Kind.CLAIM,
                    List.of(ground(x, z), ground(x + 16, z), ground(x + 16, z + 16), ground(x, z + 16)), "", edges | claim.rgb() & 0xFFFFFF));
        }
        claimSource = source;
        claimRevision = at;
        return claims = List.copyOf(marks);
    }

    private Vec3 ground(int x, int z) {
        // Corners sit one above the mapped height, or at y 63 where the map knows no block.
        return new Vec3(x, heightAt(x, z, 62) + 1, z);
    }

    public double minPickHeight() {
        // bounds is set by prepareFrame, so this and maxPickHeight need a frame prepared first.
        return bounds.min();
    }

    public double maxPickHeight() {
        return bounds.max();
    }

    @Override
    public void close() {
        readback.close();
    }
}
