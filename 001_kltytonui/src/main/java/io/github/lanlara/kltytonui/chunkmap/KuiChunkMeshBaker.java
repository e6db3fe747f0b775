package io.github.lanlara.kltytonui.chunkmap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.client.model.data.ModelData;

/**
 * Bakes a snapshot through the game's block and fluid renderers. Each quad they emit becomes two
 * triangles of 32-byte little-endian vertices: position (3 floats), colour (4 bytes), uv (2
 * floats), block light and sky light (2 shorts, 0-15; bits 4-11 of the second hold an alpha cutoff,
 * 0 here), normal (3 signed bytes) and a spare byte. Block quads make the opaque part, fluid quads
 * follow it.
 */
public final class KuiChunkMeshBaker {
    private static final int[] TRIANGLE_VERTICES = {0, 1, 2, 2, 3, 0};
    private final BlockRenderDispatcher renderer;

    public KuiChunkMeshBaker(BlockRenderDispatcher renderer) {
        this.renderer = renderer;
    }

    public record Mesh(ByteBuffer vertices, int vertexCount, KuiNativeMesh.Range opaque, float minY, float maxY) {
        @Override
        public ByteBuffer vertices() {
            return vertices.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        }
    }

    /**
     * Cells within border of the edge are only seen as neighbours. Positions are in blocks, x and z
     * from the first cell inside the border, y from 0.
     */
    public Mesh bake(ChunkMapSnapshot snapshot, int border) {
        SnapshotView view = new SnapshotView(snapshot);
        VertexStream opaque = new VertexStream(), translucent = new VertexStream();
        QuadConsumer blocks = new QuadConsumer(opaque, snapshot.step(), snapshot.verticalStep());
        QuadConsumer fluids = new QuadConsumer(translucent, snapshot.step(), snapshot.verticalStep());
        PoseStack pose = new PoseStack();
        RandomSource random = RandomSource.m_216327_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = snapshot.minY(); y < snapshot.maxY(); y++) {
            for (int z = border; z < snapshot.depth() - border; z++) {
                for (int x = border; x < snapshot.width() - border; x++) {
                    BlockState state = snapshot.block(x, y, z);
                    FluidState fluid = state.m_60819_();
                    // The renderers see one cell as one block.
                    pos.m_122178_(snapshot.originX() + x, y, snapshot.originZ() + z);
                    if (state.m_60799_() == RenderShape.MODEL) {
                        ModelData data = ModelData.EMPTY;
                        blocks.offset(x - border, y, z - border);
                        renderer.renderBatched(state, pos, view, pose, blocks, true, random, data, RenderType.m_110451_());
                    }
                    if (!fluid.m_76178_()) {
                        // The fluid renderer places vertices within the 16-block section.
                        fluids.offset(x - border - (pos.m_123341_() & 15), y - (pos.m_123342_() & 15), z - border - (pos.m_123343_() & 15));
                        renderer.m_234363_(pos, view, fluids, state, fluid);
                    }
                }
            }
        }
        return opaque.join(translucent);
    }

    static final class SnapshotView implements BlockAndTintGetter {
        /** Shade by face direction, down, up, north, south, west, east, as the overworld shades blocks. */
        private static final float[] SHADE = {0.5F, 1, 0.8F, 0.8F, 0.6F, 0.6F};
        private final ChunkMapSnapshot snapshot;

        SnapshotView(ChunkMapSnapshot snapshot) {
            this.snapshot = snapshot;
        }

        @Override
        public BlockState m_8055_(BlockPos pos) {
            return snapshot.block(pos.m_123341_() - snapshot.originX(), pos.m_123342_(), pos.m_123343_() - snapshot.originZ());
        }

        @Override
        public FluidState m_6425_(BlockPos pos) {
            return m_8055_(pos).m_60819_();
        }

        /** The snapshot holds no block entities. */
        public BlockEntity m_7702_(BlockPos pos) {
            return null;
        }

        @Override
        public float m_7717_(Direction direction, boolean shade) {
            return shade ? SHADE[direction.ordinal()] : 1;
        }

        /** The snapshot holds no light, so it has no light engine: m_45517_ gives every cell open sky. */
        @Override
        public LevelLightEngine m_5518_() {
            return null;
        }

        @Override
        public int m_45517_(LightLayer layer, BlockPos pos) {
            return layer == LightLayer.SKY ? 15 : 0;
        }

        /** Cells count as blocks, so the height is the snapshot's span of cells. */
        @Override
        public int m_141928_() {
            return snapshot.maxY() - snapshot.minY();
        }

        @Override
        public int m_141937_() {
            return snapshot.minY();
        }

        /** Untinted (white) where the column has no biome. */
        @Override
        public int m_6171_(BlockPos pos, ColorResolver resolver) {
            Holder<Biome> biome = snapshot.biomeHolder(pos.m_123341_() - snapshot.originX(), pos.m_123343_() - snapshot.originZ());
            int step = snapshot.step();
            return biome == null ? -1 : resolver.m_130045_(biome.m_203334_(), pos.m_123341_() * step, pos.m_123343_() * step);
        }
    }

    /** Collects the vertices the renderers emit, four to a quad, moved by the offset and scaled from cells to blocks. */
    static final class QuadConsumer implements VertexConsumer {
        private final VertexStream stream;
        private final float step, verticalStep;
        private final ByteBuffer quad = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        private float x, y, z;
        private int at;

        QuadConsumer(VertexStream stream, float step, float verticalStep) {
            this.stream = stream;
            this.step = step;
            this.verticalStep = verticalStep;
        }

        void offset(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public VertexConsumer m_5483_(double px, double py, double pz) {
            quad.putFloat(at, (float) (px + x) * step).putFloat(at + 4, (float) (py + y) * verticalStep).putFloat(at + 8, (float) (pz + z) * step);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            quad.put(at + 12, (byte) r).put(at + 13, (byte) g).put(at + 14, (byte) b).put(at + 15, (byte) a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            quad.putFloat(at + 16, u).putFloat(at + 20, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int block, int sky) {
            quad.putShort(at + 24, (short) (block >> 4)).putShort(at + 26, (short) (sky >> 4));
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float nx, float ny, float nz) {
            quad.put(at + 28, (byte) (nx * 127)).put(at + 29, (byte) (ny * 127)).put(at + 30, (byte) (nz * 127));
            return this;
        }

        @Override
        public void m_5752_() {
            at += 32;
            if (at < 128) return;
            at = 0;
            stream.quad(quad);
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }

    static final class VertexStream {
        private ByteBuffer data = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        private float minY = Float.POSITIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;

        /** Writes the quad's corners in the order TRIANGLE_VERTICES gives. */
        void quad(ByteBuffer quad) {
            for (int corner : TRIANGLE_VERTICES) {
                if (data.remaining() < 32) data = ByteBuffer.allocate(data.capacity() * 2).order(ByteOrder.LITTLE_ENDIAN).put(data.flip());
                float y = quad.getFloat(corner * 32 + 4);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                data.put(quad.slice(corner * 32, 32));
            }
        }

        Mesh join(VertexStream translucent) {
            int opaque = data.position() / 32;
            ByteBuffer vertices = ByteBuffer.allocate(data.position() + translucent.data.position()).order(ByteOrder.LITTLE_ENDIAN);
            vertices.put(data.flip()).put(translucent.data.flip()).flip();
            int count = vertices.limit() / 32;
            // An empty mesh spans nothing at 0.
            return count == 0 ? new Mesh(vertices, 0, new KuiNativeMesh.Range(0), 0, 0)
                : new Mesh(vertices, count, new KuiNativeMesh.Range(opaque), Math.min(minY, translucent.minY), Math.max(maxY, translucent.maxY));
        }
    }
}
