/*
 * Overlays highlights on the map by copying a MapHighlightField's pixels into a texture, then
 * sampling it together with terrain depth in one translucent pass. The field is re-uploaded only
 * when a different instance is passed, since the check compares references, so changes reach the
 * GPU only through a new field object. The texture is reused while width and height are unchanged.
 * close frees the texture and the uniform store and forgets the uploaded field, so the next draw
 * rebuilds both.
 */
package io.github.lanlara.xaeroearth.client.render.map;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import io.github.lanlara.xaeroearth.client.chunkmap.MapCamera;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.client.renderer.texture.DynamicTexture;

import org.joml.Matrix4f;

public final class MapHighlightRenderer implements AutoCloseable {
    private MapHighlightField uploaded;
    private DynamicTexture atlas;
    private DynamicUniformStorage<Uniform> uniforms;

    public void draw(RenderTarget target, MapCamera camera, MapHighlightField field) {
        // A null field skips the whole pass.
        if (field == null) return;
        if (field != uploaded) upload(field);
        // 112 bytes: a 64-byte inverse matrix plus three rows of four floats, as laid out by
        // Uniform.write.
        if (uniforms == null) uniforms = new DynamicUniformStorage<>("Earth map highlights", 112, 2);
        uniforms.endFrame();
        boolean zeroToOne = MapFogPlatform.zeroToOne();
        float clear = MapFogPlatform.clearDepth();
        Matrix4f projection = clear == 0 ? camera.nativeProjectionMatrix(zeroToOne) : camera.nativeForwardProjectionMatrix(zeroToOne);
        // mul and invert act on the returned projection matrix itself, giving the inverse of
        // projection times view.
        GpuBufferSlice uniform = uniforms.writeUniform(new Uniform(projection.mul(camera.viewMatrix()).invert(),
                camera, field, clear, zeroToOne));
        GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (RenderPass pass = MapFogPlatform.openColor(target, "Earth map highlights")) {
            pass.setPipeline(MapFogPlatform.HIGHLIGHT);
            pass.setUniform("MapHighlightParameters", uniform);
            pass.bindTexture("TerrainDepth", target.getDepthTextureView(), nearest);
            pass.bindTexture("HighlightField", atlas.getTextureView(), nearest);
            MapFogPlatform.draw(pass);
        }
    }

    private void upload(MapHighlightField field) {
        // In normal flow, uploaded is null only while atlas is null, so the atlas == null check
        // short-circuits before uploaded.width() could be read.
        if (atlas == null || field.width() != uploaded.width() || field.height() != uploaded.height()) {
            if (atlas != null) atlas.close();
            atlas = new DynamicTexture(() -> "Earth map highlight field", field.width(), field.height(), false);
        }
        NativeImage image = atlas.getPixels();
        // Pixels are row-major: index i goes to column i % width and row i / width, so with width
        // 4, index 9 lands at (1, 2).
        for (int i = 0; i < field.pixels().length; i++) {
            image.setPixel(i % field.width(), i / field.width(), MapHighlightField.swapRedBlue(field.pixels()[i]));
        }
        atlas.upload();
        // Recorded only after the upload finishes, so a failed upload is retried on the next draw.
        uploaded = field;
    }

    @Override
    public void close() {
        if (uniforms != null) uniforms.close();
        if (atlas != null) atlas.close();
        uniforms = null;
        atlas = null;
        uploaded = null;
    }

    private record Uniform(Matrix4f inverse, MapCamera camera, MapHighlightField field,
                           float clear, boolean zeroToOne) implements DynamicUniformStorage.DynamicUniform {
        @Override
        public void write(ByteBuffer out) {
            inverse.get(out.position(), out);
            out.position(out.position() + 64);
            // The third float is 1 when clear is 0, otherwise 0 for zero-to-one depth and -1 for
            // the other convention; with clear fixed at 0 it is always 1.
            out.putFloat(clear).putFloat(zeroToOne ? 1 : 0).putFloat(clear == 0 ? 1 : zeroToOne ? 0 : -1).putFloat(0);
            // Floor keeps negative positions in the right chunk: x = -5 gives chunk -1 and an
            // in-chunk offset of 11, where truncation would give chunk 0.
            double chunkX = Math.floor(camera.x() / 16), chunkZ = Math.floor(camera.z() / 16);
            out.putFloat((float) chunkX).putFloat((float) chunkZ);
            out.putFloat(field.mask()).putFloat(field.probes());
            // These are the camera's offsets inside its chunk, from 0 up to but not including 16.
            out.putFloat((float) (camera.x() - 16 * chunkX)).putFloat((float) (camera.z() - 16 * chunkZ));
            out.putFloat(0).putFloat(0);
        }
    }
}
