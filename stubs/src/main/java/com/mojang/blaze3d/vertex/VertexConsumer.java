// Stand-in for the game's vertex sink.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_6122_(int r, int g, int b, int a);

    VertexConsumer m_7421_(float u, float v);

    VertexConsumer m_7122_(int u, int v);

    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_5601_(float x, float y, float z);

    void m_5752_();

    void m_7404_(int r, int g, int b, int a);

    void m_141991_();

    default VertexConsumer m_193479_(int argb) {
        return m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer m_86008_(int overlay) {
        return m_7122_(overlay & 0xFFFF, overlay >>> 16);
    }

    default VertexConsumer m_85969_(int light) {
        return m_7120_(light & 0xFFFF, light >>> 16);
    }
}
