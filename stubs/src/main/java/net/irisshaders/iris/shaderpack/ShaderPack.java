// Stand-in for an Iris shader pack: the program sources under its shaders/ folder (name.vsh, name.fsh).
package net.irisshaders.iris.shaderpack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.irisshaders.iris.shaderpack.programs.ProgramSet;

public class ShaderPack {
    private final Path shaders;

    public ShaderPack(Path root) {
        shaders = root.resolve("shaders");
    }

    public ProgramSet getProgramSet(String dimension) {
        return new ProgramSet(this);
    }

    /** The program's source of the kind (vsh or fsh); null when the pack has none. */
    public String source(String program, String kind) {
        Path file = shaders.resolve(program + "." + kind);
        try {
            return Files.isRegularFile(file) ? Files.readString(file) : null;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}
