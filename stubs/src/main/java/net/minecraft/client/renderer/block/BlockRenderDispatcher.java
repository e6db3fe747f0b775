// Stand-in for the game's block renderer. The stand-in world has no models or textures: a block with a model is a
// full cube in its map colour, or for the blocks the game tints (grass, foliage) in the tint the given level gives it,
// each face shaded and lit as that level says and left out against a solid neighbour; a fluid
// draws its open surface in the level's water colour, at section-relative positions as the game's fluid renderer does.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.client.model.data.ModelData;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BlockRenderDispatcher {
    // Per face, down, up, north, south, west, east: the normal, then four corners counter-clockwise from outside.
    private static final int[][] FACES = {
        {0, -1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1},
        {0, 1, 0, 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0},
        {0, 0, -1, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0},
        {0, 0, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1},
        {-1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0},
        {1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1}
    };

    public void renderBatched(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack pose, VertexConsumer consumer,
                              boolean checkSides, RandomSource random, ModelData data, RenderType type) {
        MapColor mapColor = state.m_284242_(level, pos);
        ColorResolver tint = mapColor == MapColor.f_283824_ ? BiomeColors.f_108789_ : mapColor == MapColor.f_283915_ ? BiomeColors.f_108790_ : null;
        // White is untinted: the block keeps its own colour.
        int tinted = tint == null ? -1 : level.m_6171_(pos, tint), color = tinted == -1 ? mapColor.f_283871_ : tinted;
        for (int side = 0; side < 6; side++) {
            int[] face = FACES[side];
            if (checkSides && !level.m_8055_(pos.m_142082_(face[0], face[1], face[2])).collision().isEmpty()) continue;
            face(consumer, face, pose.m_85850_().m_252922_(), 1, color, level.m_7717_(Direction.values()[side], true), level, pos);
        }
    }

    public void m_234363_(BlockPos pos, BlockAndTintGetter level, VertexConsumer consumer, BlockState block, FluidState fluid) {
        float height = fluid.m_76155_(level, pos);
        if (height >= 1) return;
        Matrix4f section = new Matrix4f().translation(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
        face(consumer, FACES[1], section, height, level.m_6171_(pos, BiomeColors.f_108791_), level.m_7717_(Direction.UP, true), level, pos);
    }

    private static void face(VertexConsumer consumer, int[] face, Matrix4f pose, float height, int color, float shade,
                             BlockAndTintGetter level, BlockPos pos) {
        int block = level.m_45517_(LightLayer.BLOCK, pos) << 4, sky = level.m_45517_(LightLayer.SKY, pos) << 4;
        Vector3f corner = new Vector3f();
        for (int i = 3; i < 15; i += 3) {
            pose.transformPosition(face[i], face[i + 1] * height, face[i + 2], corner);
            consumer.m_5483_(corner.x, corner.y, corner.z)
                .m_6122_((int) ((color >> 16 & 255) * shade), (int) ((color >> 8 & 255) * shade), (int) ((color & 255) * shade), 255)
                .m_7421_(0, 0).m_7120_(block, sky).m_5601_(face[0], face[1], face[2]).m_5752_();
        }
    }
}
