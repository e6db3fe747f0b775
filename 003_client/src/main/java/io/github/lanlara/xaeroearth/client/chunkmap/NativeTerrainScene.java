package io.github.lanlara.xaeroearth.client.chunkmap;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapGlProgram;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;
import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.DetailedGeometry;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.GeometryUpload;
import io.github.lanlara.xaeroearth.client.chunkmap.geometry.GlTerrainBake;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.GlProjectedTerrain;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedDrawCoverage;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedTileIndex;
import io.github.lanlara.xaeroearth.client.bridge.XaeroMapBridge;
import io.github.lanlara.xaeroearth.client.integration.create.CreateStructures;
import io.github.lanlara.xaeroearth.client.mapmark.MapMark;
import io.github.lanlara.xaeroearth.client.mapmark.MapMarkMesh;
import io.github.lanlara.xaeroearth.client.mapmark.MapScope;
import io.github.lanlara.xaeroearth.client.render.gl.GlPixelTransferLayout;
import io.github.lanlara.xaeroearth.client.render.map.MapBoundaryRenderer;
import io.github.lanlara.xaeroearth.client.render.map.MapFogRenderer;
import io.github.lanlara.xaeroearth.client.render.navigation.NavigationRenderer;
import io.github.lanlara.xaeroearth.client.render.shaderpack.GlMapShaderPackRenderer;
import io.github.lanlara.xaeroearth.client.render.shaderpack.MapPackDraws;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryUtil;

/**
 * Draws the map in 3D: the model tiles near the focus (from projected images where they are cached)
 * and the coarse surface everywhere else, then on the map screen the fog and the explored boundary.
 */
public final class NativeTerrainScene implements AutoCloseable {
    /**
     * Each frame uploads at most 8 MiB (8 << 20) and decodes at most 8 tiles.
     */
    private static final int UPLOAD_BYTES = 8 << 20, DECODES_PER_FRAME = 8;

    /**
     * The coarse surface: width x depth cells of step blocks from (x, z), their RGBA colours (alpha
     * 0 where the map knows nothing, 254 where the top is a fluid, which the surface draws even
     * under a model), the height of each cell's top and the explored boundary's distance field
     * (ExploredBoundary's, a byte a cell).
     */
    public record Surface(int x, int z, int step, int width, int depth, byte[] rgba, float[] tops, long revision, byte[] boundary) {
        public float topHeight(int cell) {
            return tops[cell];
        }

        /** The height texture holds depth rows of heights, then the boundary field four cells to a texel. */
        public int boundaryRow() {
            return depth;
        }

        public int heightTextureRows() {
            // Each boundary texel row holds width * 4 bytes, which is four surface rows of one
            // byte a cell. Depth 10 gives 10 + 3 = 13 rows.
            return depth + (depth + 3) / 4;
        }

        /** Rows of the height texture, four bytes a texel in the buffer's order. */
        public void writeHeightRows(ByteBuffer out, int row, int rows) {
            // Every row writes width * 4 bytes: floats for height rows, boundary bytes for the
            // rest. Where the field runs short, the row is padded with zeros.
            for (int r = row; r < row + rows; r++) {
                if (r < depth) {
                    for (int c = 0; c < width; c++) out.putFloat(tops[r * width + c]);
                    continue;
                }
                // Count clamps to 0 once from is past the field's end, so such a row is all
                // padding.
                int from = (r - depth) * width * 4, count = Math.max(0, Math.min(width * 4, boundary.length - from));
                if (count > 0) out.put(boundary, from, count);
                for (int pad = count; pad < width * 4; pad++) out.put((byte) 0);
            }
        }
    }

    /**
     * available is the mask of chunks the bake produced; bytes is what counts against the budget.
     */
    private record Resident(String key, KuiNativeTerrainRenderer.GpuMesh mesh, long bytes, DetailedGeometry.Bounds bounds, int available) {
    }

    private record Pending(String key, GeometryUpload upload, DetailedGeometry geometry, int available) {
        void close() {
            upload.close();
            geometry.close();
        }
    }

    private record Textures(int color, int height, int width, int depth) {
    }

    private final long budgetBytes;
    private final KuiNativeTerrainRenderer renderer = new KuiNativeTerrainRenderer();
    private final GlTerrainBake bake = new GlTerrainBake();
    private final GlProjectedTerrain projected = new GlProjectedTerrain();
    private final MapFogRenderer fog = new MapFogRenderer();
    private final MapBoundaryRenderer boundary = new MapBoundaryRenderer();
    private final GlMapShaderPackRenderer pack = new GlMapShaderPackRenderer();
    private final Transfer transfer = new Transfer();
    /**
     * Access order makes every get and put move a tile to the end. Iteration then starts at the
     * least recently drawn tile, which is the one eviction drops first.
     */
    private final LinkedHashMap<ChunkTiles.Tile, Resident> resident = new LinkedHashMap<>(64, 0.75F, true);
    private final Map<ChunkTiles.Tile, Pending> uploads = new HashMap<>();
    /** Claims, drapes and marks, for the screen then for the minimap. */
    private final MapMarkMesh[] markMeshes = {new MapMarkMesh(), new MapMarkMesh(), new MapMarkMesh(), new MapMarkMesh(), new MapMarkMesh(), new MapMarkMesh()};
    /**
     * Each entry is a chunk packed by part().
     */
    private Set<Long> drawnParts = Set.of();
    private long coverageRevision;
    private MapCamera drawnCamera;
    private RenderTarget drawnTarget;
    private Set<Long> maskedParts;
    private Surface maskedSurface;
    private KuiMapGlProgram surfaceProgram;
    private int surfaceArray, detailMask;
    private long residentBytes;

    /** Model tiles stay on the GPU up to budgetBytes, the least recently drawn leaving first. */
    public NativeTerrainScene(long budgetBytes) {
        this.budgetBytes = budgetBytes;
    }

    /**
     * Draws the tiles of visibleModels (tile to chunk mask) that the models have baked, and the
     * surface, into the target and this scene's depth. The background first fills the target and
     * says whether it did; else the target is cleared. On the map screen the tiles are drawn through
     * their projected images and the explored boundary is laid over, and the fog where no background
     * filled the target. False when there was nothing to draw.
     */
    public boolean drawOpaque(MapCamera camera, Surface surface, NativeTileSession models, Map<ChunkTiles.Tile, Integer> visibleModels,
                              RenderTarget target, float brightness, boolean cave, boolean screen, BooleanSupplier background, MapScope scope) {
        // The transfer is updated first, so this frame draws the latest surface that fully reached
        // the GPU.
        transfer.update(surface);
        upload(models, visibleModels);
        List<KuiNativeTerrainRenderer.Draw> draws = new ArrayList<>();
        List<ProjectedTileIndex.Mesh> meshes = new ArrayList<>();
        Set<Long> parts = new HashSet<>();
        boolean complete = true;
        for (Map.Entry<ChunkTiles.Tile, Integer> visible : visibleModels.entrySet()) {
            ChunkTiles.Tile tile = visible.getKey();
            Resident model = resident.get(tile);
            // A stale model still draws, but it makes the view incomplete, which keeps projected
            // images off.
            complete &= model != null && model.key().equals(models.contentKey(tile));
            // Only chunks both asked for and baked are drawn.
            int mask = model == null ? 0 : visible.getValue() & model.available();
            if (mask == 0) continue;
            // The tile's origin is set relative to the focus. The vertical offset is just
            // -camera.y, so model heights are taken as absolute.
            Matrix4f modelView = camera.viewMatrix().translate((float) (tile.x() * 32.0 - camera.x()), (float) -camera.y(), (float) (tile.z() * 32.0 - camera.z()));
            draws.add(new KuiNativeTerrainRenderer.Draw(model.mesh(), modelView, mask, brightness));
            meshes.add(new ProjectedTileIndex.Mesh(tile, model.key(), mask, model.bounds(), false));
            // Bits 0 to 3 are the chunks (x, z), (x + 1, z), (x, z + 1) and (x + 1, z + 1). For
            // example, tile (1, -1) bit 3 gives chunk (3, -1).
            for (int part = 0; part < 4; part++) if ((mask >> part & 1) != 0) parts.add(part(tile.x() * 2 + (part & 1), tile.z() * 2 + (part >> 1)));
        }
        // Set equality compares contents, so the revision moves only when the covered chunks
        // change.
        if (!parts.equals(drawnParts)) coverageRevision++;
        drawnParts = parts;
        Surface shown = transfer.surface();
        // This returns before the background runs, so the target is left untouched.
        if (shown == null && draws.isEmpty()) {
            projected.poll();
            return false;
        }
        // The background must run before the clear, because a filled target keeps its colour and
        // only has its depth cleared.
        boolean filled = background.getAsBoolean();
        try (KuiMapRenderState state = new KuiMapRenderState(target, renderer.depthTarget())) {
            RenderSystem.depthMask(true);
            RenderSystem.colorMask(true, true, true, true);
            GlStateManager._disableScissorTest();
            GlStateManager._clearColor(0, 0, 0, 0);
            GlStateManager._clearDepth(1);
            GlStateManager._clear(GL11.GL_DEPTH_BUFFER_BIT | (filled ? 0 : GL11.GL_COLOR_BUFFER_BIT), false);
        }
        Matrix4f projection = camera.projectionMatrix();
        // Images are made and read only for a view whose models are all up, so none holds a part of it. They are the plain
        // map's pictures: with the player's shader pack chosen for the map, the pack draws the terrain instead.
        boolean packChosen = EarthPreferences.SHADER_PACK.get() && GlMapShaderPackRenderer.packSelected();
        // Projected images are used only on the screen, for a complete view, and without a chosen
        // shader pack.
        ProjectedDrawCoverage coverage = screen && complete && !packChosen ? projected.draw(target, renderer.depthTarget(), camera, draws, meshes, models, scope, brightness)
                : ProjectedDrawCoverage.NONE;
        // The player's shader pack, when chosen for the map, draws what tiles it can; the rest are drawn as usual.
        Set<KuiNativeTerrainRenderer.Draw> contained = MapPackDraws.identitySet();
        // draws and meshes are parallel lists; index i names the same tile in both.
        for (int i = 0; i < draws.size(); i++) if (MapPackDraws.contained(meshes.get(i).bounds(), draws.get(i).chunkMask())) contained.add(draws.get(i));
        GlMapShaderPackRenderer.Result packed = pack.render(target, renderer.depthTarget(), camera, draws, List.of(), MapPackDraws.identitySet(),
                contained, draws, meshes, models, scope, null);
        // When the pack drew no layers, every draw goes through the coverage; otherwise only the
        // tiles the pack left do.
        coverage.draw(packed.layers() == GlMapShaderPackRenderer.Layers.NONE ? draws : packed.remaining(),
                batch -> renderer.drawOpaque(target, projection, false, batch));
        List<KuiNativeTerrainRenderer.Draw> moving = CreateStructures.frame(scope, camera, renderer, brightness).terrain();
        if (!moving.isEmpty()) renderer.drawOpaque(target, projection, false, moving);
        // The surface is drawn after the models. It tests LEQUAL against their depth and skips
        // cells the detail mask marks.
        if (shown != null) drawSurface(target, camera, shown, brightness);
        if (screen) {
            if (!filled) fog.draw(target, camera, cave, renderer.depthTarget());
            if (shown != null) boundary.draw(target, renderer.depthTarget(), camera, shown, transfer.textures().height());
        }
        projected.poll();
        // These are kept for drawTransparent, and only on frames that drew something.
        drawnCamera = camera;
        drawnTarget = target;
        return true;
    }

    /**
     * Lays claims, drapes (ADDON_SURFACE triangles) and marks over the terrain drawn last, tested
     * against its depth; each list keeps its mesh per view, so the screen and the minimap do not
     * rebuild each other's.
     */
    public void drawTransparent(boolean minimap, List<MapMark> marks, List<MapMark> claims, List<MapMark> drapes, XaeroMapBridge bridge, MapScope scope) {
        if (drawnCamera == null || scope == null) return;
        List<List<MapMark>> layers = List.of(claims, drapes, marks);
        for (int layer = 0; layer < 3; layer++) {
            // The screen uses meshes 0 to 2 and the minimap 3 to 5, one each for claims, drapes
            // and marks.
            MapMarkMesh mesh = markMeshes[minimap ? layer + 3 : layer];
            mesh.update(layers.get(layer), drawnCamera, bridge, this);
            NavigationRenderer.drawMarks(drawnTarget, drawnCamera, renderer.depthTarget(), mesh);
        }
    }

    /** Decodes and uploads newly baked tiles within a per-frame budget, then keeps the GPU within its budget. */
    private void upload(NativeTileSession models, Map<ChunkTiles.Tile, Integer> visibleModels) {
        int bytes = UPLOAD_BYTES, decodes = DECODES_PER_FRAME;
        for (ChunkTiles.Tile tile : visibleModels.keySet()) {
            String key = models.contentKey(tile);
            Resident have = resident.get(tile);
            // A tile is skipped when it has no content yet or its resident model is already
            // current.
            if (key == null || have != null && have.key().equals(key)) continue;
            Pending pending = uploads.get(tile);
            // An upload begun for older content is dropped before the new content starts.
            if (pending != null && !pending.key().equals(key)) {
                uploads.remove(tile).close();
                pending = null;
            }
            try {
                if (pending == null) {
                    // When the decode budget is spent, this tile waits for a later frame. A null
                    // geometry is not ready yet and uses no budget.
                    ChunkTileSource.Geometry geometry = decodes > 0 ? models.geometry(tile, key) : null;
                    if (geometry == null) continue;
                    decodes--;
                    DetailedGeometry mesh = geometry.mesh();
                    // Non-compact meshes go up whole at once, outside the byte budget.
                    if (!mesh.compact()) {
                        // kltytonui's own triangles go up through its renderer.
                        install(tile, new Resident(key, renderer.upload(mesh.oldMesh()), mesh.bytes(), mesh.bounds(), geometry.mask()));
                        mesh.close();
                        continue;
                    }
                    pending = new Pending(key, bake.prepare(mesh), mesh, geometry.mask());
                    uploads.put(tile, pending);
                }
                // The upload advances until it finishes, the shared byte budget runs out or a step
                // moves nothing. Later tiles may only get as far as pending this frame.
                while (bytes > 0) {
                    GeometryUpload.Progress progress = pending.upload().advance(bytes);
                    bytes -= progress.bytes();
                    if (progress.mesh() != null) {
                        // Budget cost is counted as 32 bytes per triangle vertex.
                        install(tile, new Resident(key, progress.mesh(), pending.geometry().triangleVertices() * 32L,
                                pending.geometry().bounds(), pending.available()));
                        uploads.remove(tile).close();
                        break;
                    }
                    if (progress.bytes() == 0) break;
                }
            } catch (IOException failure) {
                LogUtils.getLogger().warn("Cannot upload map tile {}", tile, failure);
            }
        }
        // Uploads for tiles no longer visible are dropped, and their buffers freed.
        uploads.entrySet().removeIf(entry -> {
            if (visibleModels.containsKey(entry.getKey())) return false;
            entry.getValue().close();
            return true;
        });
        // Eviction never takes a visible tile, so the resident bytes can stay above budget while
        // the visible tiles alone exceed it.
        Iterator<Map.Entry<ChunkTiles.Tile, Resident>> eldest = resident.entrySet().iterator();
        while (residentBytes > budgetBytes && eldest.hasNext()) {
            Map.Entry<ChunkTiles.Tile, Resident> entry = eldest.next();
            if (visibleModels.containsKey(entry.getKey())) continue;
            entry.getValue().mesh().close();
            residentBytes -= entry.getValue().bytes();
            eldest.remove();
        }
    }

    private void install(ChunkTiles.Tile tile, Resident model) {
        // Replacing a tile frees its old mesh and takes its bytes off the count.
        Resident previous = resident.put(tile, model);
        residentBytes += model.bytes();
        if (previous == null) return;
        previous.mesh().close();
        residentBytes -= previous.bytes();
    }

    /** The surface's cells as two triangles each from its textures, leaving out cells a drawn model covers. */
    private void drawSurface(RenderTarget target, MapCamera camera, Surface shown, float brightness) {
        try (KuiMapRenderState state = new KuiMapRenderState(target, renderer.depthTarget())) {
            // The program, vertex array and mask texture are made on the first draw, when a GL
            // context is current.
            if (surfaceProgram == null) {
                surfaceProgram = new KuiMapGlProgram("xaeroearth", "map_surface");
                surfaceArray = GL30.glGenVertexArrays();
                detailMask = GL11.glGenTextures();
            }
            Textures textures = transfer.textures();
            int active = GlStateManager._getActiveTexture();
            int[] previous = new int[3];
            for (int unit = 0; unit < 3; unit++) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                previous[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
                // Samplers are cleared so each texture's own nearest filtering applies.
                GL33.glBindSampler(unit, 0);
            }
            try {
                GlStateManager._activeTexture(GL13.GL_TEXTURE2);
                GlStateManager._bindTexture(detailMask);
                // The mask is uploaded to the texture bound on unit 2, so the bind must come
                // first. It is redone only for a new surface or a changed set of drawn chunks.
                if (shown != maskedSurface || !drawnParts.equals(maskedParts)) uploadMask(shown);
                GlStateManager._activeTexture(GL13.GL_TEXTURE1);
                GlStateManager._bindTexture(textures.height());
                GlStateManager._activeTexture(GL13.GL_TEXTURE0);
                GlStateManager._bindTexture(textures.color());
                RenderSystem.enableDepthTest();
                RenderSystem.depthFunc(GL11.GL_LEQUAL);
                RenderSystem.depthMask(true);
                RenderSystem.disableBlend();
                RenderSystem.disableCull();
                surfaceProgram.bind();
                surfaceProgram.sampler("SurfaceColor", 0);
                surfaceProgram.sampler("SurfaceHeight", 1);
                surfaceProgram.sampler("DetailMask", 2);
                surfaceProgram.matrix("ViewProjection", camera.viewProjectionMatrix());
                surfaceProgram.vector("SurfaceOrigin", (float) (shown.x() - camera.x()), (float) (shown.z() - camera.z()), shown.step(), brightness);
                surfaceProgram.vector("SurfaceSize", shown.width(), shown.depth(), (float) camera.y(), 0);
                GlStateManager._glBindVertexArray(surfaceArray);
                // Six vertices make two triangles a cell. The vertex array has no attributes set
                // here, so the program places each vertex from the textures.
                GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, shown.width() * shown.depth() * 6);
            } finally {
                // Bindings are restored on every unit before the active unit, so the caller's
                // active unit ends up as it was.
                for (int unit = 2; unit >= 0; unit--) {
                    GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
                    GlStateManager._bindTexture(previous[unit]);
                }
                GlStateManager._activeTexture(active);
            }
        }
    }

    /** One byte a cell, set where a drawn model chunk holds the whole cell (cells of up to 16 blocks). */
    private void uploadMask(Surface shown) {
        byte[] mask = new byte[shown.width() * shown.depth()];
        // This is cells per chunk side: step 4 gives 4, step 16 gives 1, and a step above 16 gives
        // 0, leaving the mask empty.
        int cells = 16 / shown.step();
        if (cells > 0) {
            for (long part : drawnParts) {
                // The chunk is unpacked, with x in the high 32 bits and z in the low, then
                // converted to blocks and then to cells. Chunk (2, 0) on a surface at x 0 with
                // step 4 starts at cell 8.
                int x0 = ((int) (part >> 32) * 16 - shown.x()) / shown.step(), z0 = ((int) part * 16 - shown.z()) / shown.step();
                for (int z = Math.max(0, z0); z < Math.min(shown.depth(), z0 + cells); z++)
                    for (int x = Math.max(0, x0); x < Math.min(shown.width(), x0 + cells); x++) mask[z * shown.width() + x] = (byte) 255;
            }
        }
        // The native buffer is freed in the finally below, even if the upload fails.
        ByteBuffer data = MemoryUtil.memAlloc(mask.length).put(mask).flip();
        try (GlPixelTransferLayout layout = GlPixelTransferLayout.unpack(ByteOrder.nativeOrder())) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            // Rows are width bytes, which need not be a multiple of 4, so the alignment is 1.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, shown.width(), shown.depth(), 0, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, data);
        } finally {
            MemoryUtil.memFree(data);
        }
        maskedSurface = shown;
        maskedParts = drawnParts;
    }

    private static long part(int chunkX, int chunkZ) {
        // Masking chunkZ stops a negative z from sign-extending into the x bits. Chunk (1, -1)
        // packs to 0x00000001FFFFFFFF.
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }

    public KuiMapDepthTarget depthTarget() {
        return renderer.depthTarget();
    }

    /** The surface drawn last, once all of it reached the GPU; null before. */
    public Surface visibleSurface() {
        return transfer.surface();
    }

    /** Whether a model chunk was drawn over the block column in the last frame. */
    public boolean hasDetailAt(int x, int z) {
        // Shifting floors negative blocks, so block -1 falls in chunk -1.
        return drawnParts.contains(part(x >> 4, z >> 4));
    }

    /** Moves on whenever the model chunks drawn over the surface change. */
    public long coverageRevision() {
        return coverageRevision;
    }

    /** Drops the surface, as for another map. */
    public void resetSurface() {
        transfer.reset();
    }

    @Override
    public void close() {
        for (Pending pending : uploads.values()) pending.close();
        uploads.clear();
        for (Resident model : resident.values()) model.mesh().close();
        resident.clear();
        residentBytes = 0;
        transfer.close();
        projected.close();
        fog.close();
        boundary.close();
        pack.close();
        bake.close();
        renderer.close();
        if (surfaceProgram != null) {
            surfaceProgram.close();
            GL30.glDeleteVertexArrays(surfaceArray);
            GL11.glDeleteTextures(detailMask);
            surfaceProgram = null;
        }
    }

    /** Colour (RGBA8) and height (R32UI, heights as float bits) textures of a surface. */
    private static final class Transfer extends SurfaceTransfer<Textures> {
        Transfer() {
            super(ByteOrder.nativeOrder());
        }

        @Override
        boolean matches(Textures texture, Surface surface) {
            // Textures are reused only for a surface of the same size; any other size allocates
            // new ones.
            return texture.width() == surface.width() && texture.depth() == surface.depth();
        }

        @Override
        Textures allocate(Surface surface) {
            int color = texture(GL11.GL_RGBA8, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, surface.width(), surface.depth());
            // The integer format carries the float bits unfiltered. It also fits the boundary
            // bytes, four to a texel.
            int height = texture(GL30.GL_R32UI, GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_INT, surface.width(), surface.heightTextureRows());
            return new Textures(color, height, surface.width(), surface.depth());
        }

        @Override
        void color(Textures texture, ByteBuffer data, int width, int row, int rows) {
            write(texture.color(), GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, data, width, row, rows);
        }

        @Override
        void height(Textures texture, ByteBuffer data, int width, int row, int rows) {
            write(texture.height(), GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_INT, data, width, row, rows);
        }

        @Override
        void release(Textures texture) {
            GL11.glDeleteTextures(texture.color());
            GL11.glDeleteTextures(texture.height());
        }

        private static int texture(int internal, int format, int type, int width, int height) {
            int texture = GL11.glGenTextures();
            // The previous binding is restored, so allocating leaves the caller's texture bound.
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internal, width, height, 0, format, type, (ByteBuffer) null);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            return texture;
        }

        private static void write(int texture, int format, int type, ByteBuffer data, int width, int row, int rows) {
            int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D), unpack = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            try (GlPixelTransferLayout layout = GlPixelTransferLayout.unpack(ByteOrder.nativeOrder())) {
                // With no unpack buffer bound, data is read from client memory rather than taken
                // as an offset into a buffer.
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, row, width, rows, format, type, data);
            } finally {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpack);
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
            }
        }
    }
}
