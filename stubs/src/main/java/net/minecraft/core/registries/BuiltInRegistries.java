// Stand-in for the game's built-in registries, holding a few vanilla entity types.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Only zombie, pig and creeper are registered, each spawning a plain LivingEntity.
 */
public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>();

    static {
        for (Object[] mob : new Object[][] {{"zombie", 0.6F, 1.95F}, {"pig", 0.9F, 0.9F}, {"creeper", 0.6F, 1.7F}})
            f_256780_.register(new ResourceLocation("minecraft", (String) mob[0]),
                    new EntityType<LivingEntity>((String) mob[0], (Float) mob[1], (Float) mob[2], LivingEntity::new));
    }

    private BuiltInRegistries() {}
}
