// Stand-in for Xaero's World Map pooled texture buffer: a direct buffer of one texture's RGBA texels.
package xaero.map.pool.buffer;

import java.nio.ByteBuffer;
import org.lwjgl.BufferUtils;

public class PoolTextureDirectBufferUnit {
    private final ByteBuffer buffer = BufferUtils.createByteBuffer(64 * 64 * 4);

    public ByteBuffer getDirectBuffer() {
        return buffer;
    }
}
