// Stand-in for the game's entity.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.ItemStack;

public class Entity {
    private final EntityType<?> type;
    protected final Level level;
    /** The level, under the name older files use. */
    public final Level f_19853_;
    public int f_19797_;
    private Component customName;
    private boolean customNameVisible, silent, noGravity;
    private Vec3 position = new Vec3(0, 0, 0), motion = new Vec3(0, 0, 0);
    private float yRot, xRot, yHeadRot;
    protected boolean onGround, sprinting;
    public boolean f_19862_;

    private final UUID uuid = UUID.randomUUID();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        f_19853_ = level;
    }

    public UUID m_20148_() {
        return uuid;
    }

    /** The block the entity is in. */
    public BlockPos m_20183_() {
        return new BlockPos((int) Math.floor(m_20185_()), (int) Math.floor(m_20186_()), (int) Math.floor(m_20189_()));
    }

    /** The same, under the name older files use. */
    public BlockPos m_142538_() {
        return m_20183_();
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public void m_6593_(Component name) {
        customName = name;
    }

    public void m_20340_(boolean visible) {
        customNameVisible = visible;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * Only counts the tick, unlike the game's, which also runs the base tick (fluids, fire,
     * portals).
     */
    public void m_8119_() {
        f_19797_++;
    }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    public Vec3 m_20182_() {
        return position;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    /** The type's width and height standing on the position. */
    public AABB m_142469_() {
        double half = type.width() / 2;
        return new AABB(m_20185_() - half, m_20186_(), m_20189_() - half, m_20185_() + half, m_20186_() + type.height(), m_20189_() + half);
    }

    public Vec3 m_20184_() {
        return motion;
    }

    public void m_20256_(Vec3 motion) {
        this.motion = motion;
    }

    public void m_20334_(double x, double y, double z) {
        motion = new Vec3(x, y, z);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yaw) {
        yRot = yaw;
    }

    public void m_146926_(float pitch) {
        xRot = pitch;
    }

    public void m_5616_(float yaw) {
        yHeadRot = yaw;
    }

    /** The unit vector the entity looks along; yaw 0 faces +Z, pitch 90 straight down. */
    public Vec3 m_20154_() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    /** Nothing removes or kills entities here. */
    public boolean m_6084_() {
        return true;
    }

    public boolean m_5833_() {
        return false;
    }

    /** Entities do not ride one another here. */
    public Entity m_20202_() {
        return null;
    }

    public Entity m_6688_() {
        return null;
    }

    public boolean m_20159_() {
        return m_20202_() != null;
    }

    public float m_274421_() {
        return 0.6F;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean m_20142_() {
        return sprinting;
    }

    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** True when water in a block the box overlaps rises above the box's bottom. */
    public boolean m_20069_() {
        // Worked out at each call, unlike the game, which returns what its last tick found.
        AABB box = m_142469_().m_82406_(0.001);
        for (int x = (int) Math.floor(box.f_82288_); x <= (int) Math.floor(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z <= (int) Math.floor(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    FluidState fluid = level.m_6425_(pos);
                    if (fluid.m_205070_(FluidTags.f_13131_) && y + fluid.m_76155_(level, pos) >= box.f_82289_) return true;
                }
        return false;
    }

    /** True when the eyes, at 85% of the height, are below the fluid's surface. */
    public boolean m_204029_(TagKey<Fluid> tag) {
        // Every type's eyes sit at 0.85 of its height, so a 1.8-tall player's are at 1.53, where
        // the game puts them at 1.62.
        double eyes = m_20186_() + type.height() * 0.85;
        BlockPos pos = new BlockPos((int) Math.floor(m_20185_()), (int) Math.floor(eyes), (int) Math.floor(m_20189_()));
        FluidState fluid = level.m_6425_(pos);
        return fluid.m_205070_(tag) && eyes < pos.m_123342_() + fluid.m_76155_(level, pos);
    }

    private int id;

    public int m_19879_() {
        return id;
    }

    /** Set as the server announces the entity, before the level adds it under that id. */
    public void m_20234_(int id) {
        this.id = id;
    }

    /** Nothing removes entities here. */
    public boolean m_213877_() {
        return false;
    }

    /** The same, under the name older files use. */
    public boolean m_146910_() {
        return m_213877_();
    }

    /** The same as m_20148_, under the name older files use. */
    public UUID m_142081_() {
        return m_20148_();
    }

    /** The position at the partial tick; no previous tick's position is kept here, so the current one. */
    public Vec3 m_20318_(float partialTick) {
        return position;
    }

    public float m_20206_() {
        return type.height();
    }

    /** No entity rides another here, so each is its own root. */
    public Entity m_20201_() {
        return this;
    }

    /** No item picks an entity here. */
    public ItemStack m_142340_() {
        return ItemStack.f_41583_;
    }
}
