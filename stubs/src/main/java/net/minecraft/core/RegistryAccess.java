// Stand-in for the game's registry access of a level: its registries by key; here the biome registry.
package net.minecraft.core;

import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public class RegistryAccess {
    private final Map<ResourceKey<?>, Registry<?>> registries;

    public RegistryAccess() {
        Registry<Biome> biomes = new Registry<>();
        // The stand-in world's one biome, with the plains colours.
        biomes.register(new ResourceLocation("minecraft", "plains"), new Biome(0x91BD59, 0x77AB2F, 0x3F76E4));
        registries = Map.of(Registries.f_256952_, biomes);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<T> registry = (Registry<T>) registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return registry;
    }
}
