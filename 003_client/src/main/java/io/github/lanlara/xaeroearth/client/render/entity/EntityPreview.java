/*
 * Turns one entity into a triangle list by running the game's entity renderer with a
 * VertexConsumer that records vertices instead of drawing them. Capture packs each vertex's
 * position, normal and color into a four-corner scratch buffer. At every fourth vertex end, it
 * writes that quad out as two triangles. Texture coordinates, overlay and light values are
 * ignored. capture wraps the flipped result in a Model placed at the entity's position, ready for
 * MapEntityLayer.
 */
package io.github.lanlara.xaeroearth.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.lwjgl.BufferUtils;

/** An entity's model as the game's renderer draws it, taken as triangles to draw on the map. */
public final class EntityPreview {
    /** 28 bytes a vertex (position, normal, RGBA); placed with its origin at (x, y, z), grown by scale. */
    public record Model(ByteBuffer vertices, double x, double y, double z, float scale) {
    }

    /** Captures the entity's quads, two triangles each, at its position. */
    public static Model capture(Entity entity, float partialTick, double scale) {
        Capture capture = new Capture();
        // Every render type gets the same Capture, so all of the entity's layers end up in one
        // buffer.
        Minecraft.m_91087_().m_91290_().m_114382_(entity).m_7392_(entity, entity.m_146908_(), partialTick, new PoseStack(), type -> capture, 0xF000F0);
        // flip limits the buffer to exactly the bytes written, which is what MapEntityLayer
        // uploads and counts.
        return new Model(capture.triangles.flip(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), (float) scale);
    }

    private static final class Capture implements VertexConsumer {
        private static final int[] TRIANGLES = {0, 1, 2, 2, 3, 0};
        /**
         * Four vertices at 28 bytes each. Position floats sit at 0, normal floats at 12 and RGBA
         * bytes at 24, all written by absolute index.
         */
        private final ByteBuffer quad = ByteBuffer.allocate(4 * 28).order(ByteOrder.nativeOrder());
        /**
         * A direct buffer, since it goes straight to glBufferData. It starts at 4096 bytes.
         */
        private ByteBuffer triangles = BufferUtils.createByteBuffer(1 << 12);
        private int corner;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            // Absolute puts leave the position untouched, so a corner's fields may arrive in any
            // order before the vertex ends.
            quad.putFloat(corner * 28, (float) x).putFloat(corner * 28 + 4, (float) y).putFloat(corner * 28 + 8, (float) z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            quad.put(corner * 28 + 24, (byte) r).put(corner * 28 + 25, (byte) g).put(corner * 28 + 26, (byte) b).put(corner * 28 + 27, (byte) a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            quad.putFloat(corner * 28 + 12, x).putFloat(corner * 28 + 16, y).putFloat(corner * 28 + 20, z);
            return this;
        }

        @Override
        public void m_5752_() {
            // After the fourth vertex, corner wraps from 4 to 0 and the quad is emitted as corners
            // 0,1,2,2,3,0: 6 vertices, 168 bytes.
            if (++corner < 4) return;
            corner = 0;
            // When fewer than 168 bytes remain, capacity doubles (4096, 8192, ...) and what was
            // written so far is copied over.
            if (triangles.remaining() < 6 * 28) triangles = BufferUtils.createByteBuffer(triangles.capacity() * 2).put(triangles.flip());
            // Each slice is a 28-byte view of one corner. Quad's own position stays at 0, so the
            // scratch buffer is simply overwritten by the next quad.
            for (int index : TRIANGLES) triangles.put(quad.slice(index * 28, 28));
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
        }

        @Override
        public void m_141991_() {
        }
    }

    private EntityPreview() {
    }
}
