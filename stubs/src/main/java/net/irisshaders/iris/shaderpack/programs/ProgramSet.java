// Stand-in for the programs of an Iris shader pack in a dimension, and the pack's directives.
package net.irisshaders.iris.shaderpack.programs;

import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.shaderpack.properties.PackDirectives;

public class ProgramSet {
    private final ShaderPack pack;
    private final PackDirectives directives = new PackDirectives();

    public ProgramSet(ShaderPack pack) {
        this.pack = pack;
    }

    public String source(String program, String kind) {
        return pack.source(program, kind);
    }

    public PackDirectives getPackDirectives() {
        return directives;
    }
}
