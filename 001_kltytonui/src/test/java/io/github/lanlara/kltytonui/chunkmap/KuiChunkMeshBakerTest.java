package io.github.lanlara.kltytonui.chunkmap;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class KuiChunkMeshBakerTest {
    static KuiChunkMeshBaker.Mesh bake(ChunkMapSnapshot.Builder snapshot) {
        return new KuiChunkMeshBaker(new BlockRenderDispatcher()).bake(snapshot.build(), 1);
    }

    /** The header that xaeroearth writes in front of baked vertices. */
    static byte[] encode(KuiChunkMeshBaker.Mesh mesh) {
        ByteBuffer vertices = mesh.vertices();
        return ByteBuffer.allocate(32 + vertices.remaining()).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(1296651585).putInt(1).putInt(mesh.vertexCount()).putInt(mesh.opaque().count())
            .putFloat(mesh.minY()).putFloat(mesh.maxY()).putInt(32).putInt(0).put(vertices).array();
    }

    @Test
    void bakedSnapshotDecodesIntoMesh() throws IOException {
        BlockState stone = Blocks.f_50069_.m_49966_();
        ChunkMapSnapshot.Builder snapshot = ChunkMapSnapshot.builder(10, 20, 3, 3, 1, 0, 4);
        snapshot.addRun(1, 1, 0, 2, stone);
        snapshot.addRun(1, 1, 2, 3, Blocks.f_49990_.m_49966_());
        // A border cell is not drawn but hides the face next to it.
        snapshot.addRun(0, 1, 0, 1, stone);
        snapshot.setBiome(1, 1, Holder.m_205709_(new Biome(0, 0, 0x3F76E4)), 11, 21);
        KuiChunkMeshBaker.Mesh baked = bake(snapshot);
        try (KuiNativeMesh mesh = KuiNativeMesh.decode(encode(baked))) {
            // Stone: 4 faces in the lower block, 5 in the upper one; water: its surface.
            assertEquals(9 * 6, mesh.opaque().count());
            assertEquals(10 * 6, mesh.vertexCount());
            assertEquals(0, mesh.minY());
            assertEquals(2 + 8 / 9F, mesh.maxY(), 1e-6);
            assertEquals(baked.vertices(), mesh.vertices());
            // The water takes the colour of its column's biome.
            assertEquals(0x3F76E4FF, mesh.vertices().order(ByteOrder.BIG_ENDIAN).getInt(54 * 32 + 12));
            // The view shades the stone's bottom face by half and lights it as open sky.
            assertEquals(0x383838FF, mesh.vertices().order(ByteOrder.BIG_ENDIAN).getInt(12));
            assertEquals(0, mesh.vertices().getShort(24));
            assertEquals(15, mesh.vertices().getShort(26));
        }
    }

    @Test
    void decodeRejectsBodyShorterThanCount() {
        byte[] data = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(1296651585).putInt(1).putInt(3).putInt(0).putFloat(0).putFloat(1).putInt(32).putInt(0).array();
        assertThrows(IOException.class, () -> KuiNativeMesh.decode(data));
    }
}
