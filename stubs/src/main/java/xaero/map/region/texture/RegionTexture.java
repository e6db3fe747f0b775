// Stand-in for Xaero's World Map region texture: its GL texture (none until uploaded) and its colours in memory.
package xaero.map.region.texture;

import java.nio.ByteBuffer;
import org.lwjgl.opengl.GL11;

public abstract class RegionTexture<T extends RegionTexture<T>> {
    protected ByteBuffer colorBuffer;
    protected int glColorTexture = -1;

    /** The stand-in never uploads, so there is no GL texture. */
    public int getGlColorTexture() {
        return glColorTexture;
    }

    public ByteBuffer getDirectColorBuffer() {
        return colorBuffer;
    }

    public int getColorBufferFormat() {
        return GL11.GL_RGBA;
    }
}
