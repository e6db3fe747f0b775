/*
 * Shades unexplored parts of the map with a fog pass. Each draw lazily creates a uniform store and
 * builds a MapFogView from the camera, the cave flag and the device's far-plane depth. It writes
 * that view as one 16-byte block and runs the fog pipeline over the target's colour and depth.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicUniformStorage;

public final class MapFogRenderer implements AutoCloseable {
    private DynamicUniformStorage<Uniform> uniforms;

    public void draw(RenderTarget target, MapCamera camera, boolean cave) {
        // 16 bytes fits the single four-float row that Uniform.write emits.
        if (uniforms == null) uniforms = new DynamicUniformStorage<>("Earth fog", 16, 2);
        uniforms.endFrame();
        MapFogView fog = MapFogView.of(camera, cave, MapFogPlatform.farPlane());
        GpuBufferSlice buffer = uniforms.writeUniform(new Uniform(fog));
        try (RenderPass pass = MapFogPlatform.open(target)) {
            pass.setPipeline(MapFogPlatform.PIPELINE);
            pass.setUniform("MapFogParameters", buffer);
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

    private record Uniform(MapFogView fog) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer out) {
            // The final zero pads the row to 16 bytes.
            out.putFloat(fog.aspect()).putFloat(fog.cave()).putFloat(fog.far()).putFloat(0);
        }
    }
}
