// Stand-in for Iris's view of the game's level renderer.
package net.irisshaders.iris.mixin;

public interface LevelRendererAccessor {
}
