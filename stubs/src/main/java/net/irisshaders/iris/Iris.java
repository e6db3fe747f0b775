// Stand-in for Iris (and Oculus), the shader-pack mod: the pack the player chose, none until one is, and the
// dimension it draws.
package net.irisshaders.iris;

import java.util.Optional;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.minecraft.client.Minecraft;

public final class Iris {
    private static ShaderPack currentPack;

    private Iris() {}

    public static Optional<ShaderPack> getCurrentPack() {
        return Optional.ofNullable(currentPack);
    }

    /** What the shader-pack screen applies: the chosen pack, or null for shaders off. */
    public static void setCurrentPack(ShaderPack pack) {
        currentPack = pack;
    }

    public static String getCurrentDimension() {
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91073_ == null ? "minecraft:overworld" : minecraft.f_91073_.m_46472_().m_135782_().toString();
    }
}
