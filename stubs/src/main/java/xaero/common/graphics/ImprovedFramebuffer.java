// Stand-in for Xaero's Minimap framebuffer: a render target of its own.
package xaero.common.graphics;

import com.mojang.blaze3d.pipeline.TextureTarget;

public class ImprovedFramebuffer extends TextureTarget {
    public ImprovedFramebuffer(int width, int height, boolean useDepth) {
        super(width, height, useDepth, false);
    }
}
