/*
 * Places one captured block entity in the world using the contraption's origin and rotation. Block
 * centres are rotated and then offset, eye positions are mapped back the inverse way, and light is
 * sampled at the world cell under the rotated centre.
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

/** One Create block-entity model plus the captured rigid pose used to place it this frame. */
public record ContraptionBlockRender(
        BlockEntity entity,
        Vec3 origin,
        Quaternionf rotation,
        float tick
) {
    /**
     * Rotates the block centre in contraption space, then adds the origin. For example, block
     * (1,0,0) with no rotation and origin (10,64,5) gives (11.5,64.5,5.5).
     */
    public Vec3 worldCenter() {
        BlockPos pos = entity.getBlockPos();
        Vector3f local = rotation.transform(new Vector3f(
                pos.getX() + 0.5F,
                pos.getY() + 0.5F,
                pos.getZ() + 0.5F
        ));
        return origin.add(local.x(), local.y(), local.z());
    }

    /**
     * Undoes worldCenter's mapping: subtracts the origin, then applies the inverse rotation, at
     * float precision.
     */
    public Vec3 localEye(Vec3 worldEye) {
        Vec3 origin = this.origin;
        Vec3 offset = worldEye.subtract(origin);
        Vector3f local = rotation.transformInverse(new Vector3f(
                (float) offset.x,
                (float) offset.y,
                (float) offset.z
        ));
        return new Vec3(local.x(), local.y(), local.z());
    }

    public int packedLight(Level world) {
        Vec3 worldCenter = worldCenter();
        BlockPos pos = new BlockPos(
                Mth.floor(worldCenter.x),
                Mth.floor(worldCenter.y),
                Mth.floor(worldCenter.z)
        );
        // The world's block light is raised to at least the block's own emission, so a lamp on a
        // dark contraption still lights itself.
        int block = Math.max(
                world.getBrightness(LightLayer.BLOCK, pos),
                entity.getBlockState().getLightEmission()
        );
        int sky = world.getBrightness(LightLayer.SKY, pos);
        // Packs block light into bits 4 and up and sky light into bits 20 and up. For example,
        // block 7 and sky 15 give 112 | 15728640 = 15728752.
        return block << 4 | sky << 20;
    }
}
