/*
 * Captures the GL viewport and depth range on the first capture() call; later calls keep those
 * values while viewport stays non-null.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import org.lwjgl.opengl.GL11;

final class MapPackViewport {
	int[] viewport;
	double[] depth;

	void capture() {
		if (this.viewport != null) {
			return;
		}
		this.viewport = new int[4];
		this.depth = new double[2];
		GL11.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport);
		GL11.glGetDoublev(GL11.GL_DEPTH_RANGE, this.depth);
	}
}
