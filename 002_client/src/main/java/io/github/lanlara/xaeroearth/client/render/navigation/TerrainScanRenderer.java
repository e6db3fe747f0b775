/*
 * Renders the terrain scan as a full-screen pass. It samples the main target's color and depth and
 * runs the scan shader into an offscreen texture of the same size. It then copies that texture
 * back over the main color. Nothing is drawn when there is no frame for the current level or its
 * intensity is zero. The offscreen target and the uniform storage are created lazily. The target
 * is rebuilt on resize, and both are freed by close, which NavigationRenderer.close calls.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

final class TerrainScanRenderer {
    /**
     * worldFromClip is the inverse of projection times view, taking clip space back to world space
     * around the camera.
     */
    private record Parameters(Matrix4f worldFromClip, TerrainScan.Frame frame)
            implements DynamicUniformStorage.DynamicUniform {
        // 4x4 matrix followed by three vec4 blocks
        private static final int SIZE = 112;

        @Override
        public void write(ByteBuffer data) {
            // JOML's indexed get writes without moving the position, so the 64 bytes of the matrix
            // are skipped by hand.
            worldFromClip.get(data.position(), data);
            data.position(data.position() + 64);
            // The origin is already relative to the camera, padded with w 0.
            Vec3 origin = frame.origin();
            data.putFloat((float) origin.x).putFloat((float) origin.y)
                    .putFloat((float) origin.z).putFloat(0);
            data.putFloat(frame.forwardX()).putFloat(frame.forwardZ())
                    .putFloat(frame.sectorCos())
                    .putFloat(NavigationRenderPlatform.zeroToOne() ? 1 : 0);
            data.putFloat(frame.radius()).putFloat(frame.intensity())
                    .putFloat(frame.spacing()).putFloat(1);
        }
    }

    private static TextureTarget output;
    private static DynamicUniformStorage<Parameters> parameters;

    static void draw(Minecraft minecraft, Matrix4fc view,
                     Matrix4fc projection, Vec3 camera) {
        TerrainScan.Frame frame = TerrainScan.frame(minecraft.level, camera);
        if (frame == null || frame.intensity() <= 0) return;

        RenderTarget scene = NavigationRenderPlatform.mainTarget(minecraft);
        // Rebuilt whenever the scene size changes, so the copy back covers exactly the scene's
        // width and height.
        if (output == null || output.width != scene.width || output.height != scene.height) {
            if (output != null) output.destroyBuffers();
            output = NavigationRenderPlatform.scanTarget(scene);
        }
        if (parameters == null) {
            parameters = new DynamicUniformStorage<>("Earth terrain scan uniforms",
                    Parameters.SIZE, 2);
        }
        parameters.endFrame();
        // Copies the projection first because mul changes its receiver, so the caller's matrices
        // stay untouched.
        GpuBufferSlice uniforms = parameters.writeUniform(new Parameters(
                new Matrix4f(projection).mul(view).invert(), frame));
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Nearest filtering with clamped edges reads exact texels, so depth values are never
        // blended at edges.
        GpuSampler nearest = RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.NEAREST);

        try (RenderPass pass = NavigationRenderPlatform.scanPass(output, encoder)) {
            pass.setPipeline(NavigationRenderPlatform.SCAN_PIPELINE);
            pass.setUniform("TerrainScanParameters", uniforms);
            pass.bindTexture("SceneColor", scene.getColorTextureView(), nearest);
            pass.bindTexture("SceneDepth", scene.getDepthTextureView(), nearest);
            NavigationRenderPlatform.screenTriangle(pass);
        }

        // Copies the full output over the scene color at the origin; the same size and format are
        // guaranteed by scanTarget.
        encoder.copyTextureToTexture(output.getColorTexture(), scene.getColorTexture(),
                0, 0, 0, 0, 0, scene.width, scene.height);
    }

    static void close() {
        // Releases the offscreen target and the uniform storage and nulls them, so the next draw
        // creates both again.
        if (output != null) {
            output.destroyBuffers();
            output = null;
        }
        if (parameters != null) {
            parameters.close();
            parameters = null;
        }
    }

    private TerrainScanRenderer() {
    }
}
