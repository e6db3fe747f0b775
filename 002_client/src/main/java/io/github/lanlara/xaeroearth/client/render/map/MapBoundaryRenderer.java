/*
 * Draws the explored-area boundary as one translucent pass over the map's colour target, sampling
 * terrain depth and a boundary field texture. Each draw lazily creates a uniform store, builds a
 * MapBoundaryView from the camera, the surface and a projection chosen by MapFogPlatform's clear
 * depth, and writes it as one uniform block. It then binds the boundary pipeline and issues the
 * platform's three-vertex draw. close releases the store, and a later draw recreates it.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;
import io.github.lanlara.xaeroearth.client.chunkmap.NativeTerrainScene;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicUniformStorage;

import org.joml.Matrix4f;

public final class MapBoundaryRenderer implements AutoCloseable {
    private DynamicUniformStorage<Uniform> uniforms;

    public void draw(RenderTarget target, MapCamera camera, NativeTerrainScene.Surface surface, GpuTextureView field) {
        if (uniforms == null) {
            // 128 bytes per block matches what Uniform.write emits: a 64-byte matrix followed by
            // four rows of four floats.
            uniforms = new DynamicUniformStorage<>("Earth explored boundary", 128, 2);
        }
        // Called before every write, so each draw starts from the storage's next frame state.
        uniforms.endFrame();
        boolean zeroToOne = MapFogPlatform.zeroToOne();
        // MapFogPlatform.clearDepth is fixed at 0, so the plain native projection is always taken
        // here.
        Matrix4f projection = MapFogPlatform.clearDepth() == 0f
                ? camera.nativeProjectionMatrix(zeroToOne) : camera.nativeForwardProjectionMatrix(zeroToOne);
        MapBoundaryView view = MapBoundaryView.of(camera, surface, projection);
        GpuBufferSlice uniform = uniforms.writeUniform(new Uniform(
                view, MapFogPlatform.clearDepth(), zeroToOne));
        // Nearest, clamp-to-edge sampling reads depth and field texels exactly, without blending
        // neighbours.
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (RenderPass pass = MapFogPlatform.openBoundary(target)) {
            pass.setPipeline(MapFogPlatform.BOUNDARY);
            pass.setUniform("MapBoundaryParameters", uniform);
            pass.bindTexture("TerrainDepth", target.getDepthTextureView(), nearest);
            pass.bindTexture("BoundaryField", field, nearest);
            MapFogPlatform.draw(pass);
        }
    }

    @Override
    public void close() {
        if (uniforms != null) {
            uniforms.close();
            uniforms = null;
        }
    }

    private record Uniform(MapBoundaryView view, float clear, boolean zeroToOne)
            implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer out) {
            // JOML's indexed get writes the 16 matrix floats without moving the buffer position,
            // hence the manual 64-byte advance.
            view.inverse().get(out.position(), out);
            out.position(out.position() + 64);
            out.putFloat(view.x()).putFloat(view.z()).putFloat(view.step()).putFloat(view.fieldRow());
            out.putFloat(view.width()).putFloat(view.height()).putFloat(view.feather()).putFloat(view.aspect());
            // Booleans are sent as 1 or 0 floats, and the trailing zeros pad each row to four
            // floats.
            out.putFloat(clear).putFloat(zeroToOne ? 1 : 0).putFloat(MapFogPlatform.packedHeight() ? 1 : 0).putFloat(0);
            out.putFloat(view.cameraY()).putFloat(view.slopeX()).putFloat(view.slopeZ()).putFloat(0);
        }
    }
}
