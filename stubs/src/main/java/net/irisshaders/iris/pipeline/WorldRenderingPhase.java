// Stand-in for Iris's phases of the level render.
package net.irisshaders.iris.pipeline;

public enum WorldRenderingPhase {
    NONE, TERRAIN_SOLID, TERRAIN_CUTOUT, TERRAIN_TRANSLUCENT
}
