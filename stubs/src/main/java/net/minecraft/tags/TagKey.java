// Stand-in for the game's tag key: a named group of blocks, fluids or items.
package net.minecraft.tags;

/**
 * Keys are equal by name alone here; the game's keys also compare the registry.
 */
public record TagKey<T>(String name) {
}
