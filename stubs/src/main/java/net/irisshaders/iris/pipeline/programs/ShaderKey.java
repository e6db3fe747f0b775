// Stand-in for Iris's shader keys: the terrain programs, each compiled from the pack program named.
package net.irisshaders.iris.pipeline.programs;

public enum ShaderKey {
    TERRAIN_SOLID("gbuffers_terrain"), TERRAIN_CUTOUT("gbuffers_terrain"), TERRAIN_TRANSLUCENT("gbuffers_water"),
    SHADOW_TERRAIN_CUTOUT("shadow");

    public final String program;

    ShaderKey(String program) {
        this.program = program;
    }
}
