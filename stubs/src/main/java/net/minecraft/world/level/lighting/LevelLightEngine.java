// Stand-in for the game's light engine: only its type is used here.
package net.minecraft.world.level.lighting;

public class LevelLightEngine {
}
