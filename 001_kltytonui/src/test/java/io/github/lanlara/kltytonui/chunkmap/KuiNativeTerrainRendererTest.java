/*
 * Renders a baked one-block stone mesh into a 64×64 target and reads pixels back to check colour
 * and chunk masking. The window, target, renderer and uploaded mesh are made once in @BeforeAll,
 * shared by every test, and released in @AfterAll, mesh before renderer and both before target and
 * window. draw renders from straight above and returns the centre and a corner pixel.
 */
package io.github.lanlara.kltytonui.chunkmap;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Needs a display: run under xvfb-run. */
class KuiNativeTerrainRendererTest {
    private static Window window;
    private static TextureTarget target;
    private static KuiNativeTerrainRenderer renderer;
    private static KuiNativeTerrainRenderer.GpuMesh mesh;

    @BeforeAll
    static void open() throws IOException {
        window = new Window(64, 64, "chunkmap");
        target = new TextureTarget(64, 64, true, false);
        renderer = new KuiNativeTerrainRenderer();
        ChunkMapSnapshot.Builder snapshot = ChunkMapSnapshot.builder(0, 0, 3, 3, 1, 0, 1);
        snapshot.addRun(1, 1, 0, 1, Blocks.f_50069_.m_49966_());
        try (KuiNativeMesh decoded = KuiNativeMesh.decode(KuiChunkMeshBakerTest.encode(KuiChunkMeshBakerTest.bake(snapshot)))) {
            // The decoded mesh is closed when the try block ends; only the uploaded GpuMesh is
            // kept.
            mesh = renderer.upload(decoded);
        }
    }

    @AfterAll
    static void close() {
        mesh.close();
        renderer.close();
        target.m_83930_();
        window.close();
    }

    /** Draws the block seen from above, 16 pixels to a block, and reads the centre and a corner pixel. */
    private static int[] draw(int chunkMask) {
        Matrix4f view = new Matrix4f().lookAt(0.5F, 10, 0.5F, 0.5F, 0, 0.5F, 0, 0, -1);
        // The orthographic box spans 4 units over 64 pixels, 16 pixels per unit, so the block
        // covers the middle 16 pixels: 32,32 lies on it and 2,2 outside.
        Matrix4f projection = new Matrix4f().ortho(-2, 2, -2, 2, 1, 20);
        renderer.drawOpaque(target, projection, true, List.of(new KuiNativeTerrainRenderer.Draw(mesh, view, chunkMask, 1)));
        // drawOpaque must leave the default framebuffer bound.
        assertEquals(0, GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING));
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, target.f_83920_);
        int[] centre = new int[1], corner = new int[1];
        GL11.glReadPixels(32, 32, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, centre);
        GL11.glReadPixels(2, 2, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, corner);
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        return new int[] {centre[0], corner[0]};
    }

    @Test
    void drawsBlockColourWhereItProjects() {
        // Stone's grey, unshaded on top, in full sky light.
        assertArrayEquals(new int[] {0xFF707070, 0}, draw(15));
    }

    @Test
    void chunkMaskLeavesOutItsPart() {
        // Mask 14 lacks only the lowest bit of 15, and the block is then expected to vanish from
        // both pixels.
        assertArrayEquals(new int[] {0, 0}, draw(14));
    }
}
