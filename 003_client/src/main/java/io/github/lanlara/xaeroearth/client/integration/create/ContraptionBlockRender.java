/*
 * Places one contraption block entity in world space for rendering. Origin and rotation map the
 * block's local cell to the world and map a world eye position back, and the cell's world center
 * picks the light it is drawn with.
 */
package io.github.lanlara.xaeroearth.client.integration.create;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record ContraptionBlockRender(BlockEntity entity, Vec3 origin, Quaternionf rotation, float tick) {
    public Vec3 worldCenter() {
        BlockPos position = entity.m_58899_();
        // The block's center, not its corner, is rotated, so the result is the middle of the cell
        // after the contraption's rotation about its origin.
        Vector3f local = rotation.transform(new Vector3f(
                position.m_123341_() + 0.5F,
                position.m_123342_() + 0.5F,
                position.m_123343_() + 0.5F
        ));
        return origin.m_82520_(local.x(), local.y(), local.z());
    }

    public Vec3 localEye(Vec3 worldEye) {
        Vec3 relative = worldEye.m_82546_(origin);
        Vector3f local = rotation.transformInverse(new Vector3f(
                (float) relative.f_82479_,
                (float) relative.f_82480_,
                (float) relative.f_82481_
        ));
        return new Vec3(local.x(), local.y(), local.z());
    }

    public int packedLight(Level level) {
        Vec3 center = worldCenter();
        // Flooring the rotated center picks the single world cell whose light is sampled, even
        // when the contraption is not grid-aligned.
        BlockPos position = new BlockPos(
                Mth.m_14107_(center.f_82479_),
                Mth.m_14107_(center.f_82480_),
                Mth.m_14107_(center.f_82481_)
        );
        int block = Math.max(level.m_45517_(LightLayer.BLOCK, position), entity.m_58900_().m_60791_());
        int sky = level.m_45517_(LightLayer.SKY, position);
        // Block light is packed from bit 4 and sky light from bit 20; with both at 15 the result
        // is 240 | 15728640 = 15728880.
        return (block << 4) | (sky << 20);
    }
}
