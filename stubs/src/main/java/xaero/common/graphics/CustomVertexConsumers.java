// Stand-in for Xaero's Minimap vertex buffers handed to its map pass.
package xaero.common.graphics;

public class CustomVertexConsumers {
}
