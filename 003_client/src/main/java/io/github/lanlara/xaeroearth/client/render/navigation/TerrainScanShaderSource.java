/*
 * Loads a shader file under `xaeroearth:shaders/` as UTF-8 text. An IOException is turned into an
 * IllegalStateException that names the resource.
 */
package io.github.lanlara.xaeroearth.client.render.navigation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

final class TerrainScanShaderSource {
    static String read(Minecraft minecraft, String path) {
        ResourceLocation id = ResourceLocation.m_135820_("xaeroearth:shaders/" + path);
        // The stream is closed by the try-with-resources block even when reading fails.
        try (InputStream input = minecraft.m_91098_().m_215593_(id).m_215507_()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot load terrain scan shader " + id, failure);
        }
    }

    private TerrainScanShaderSource() {
    }
}
