// Stand-in for the game's fluid type; fluids are told apart by their tag (see FluidState).
package net.minecraft.world.level.material;

public abstract class Fluid {
}
