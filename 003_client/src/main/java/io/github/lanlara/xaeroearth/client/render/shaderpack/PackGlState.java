/*
 * Snapshots texture and program state on construction and puts it back in close(), for wrapping a
 * shader-pack draw in try-with-resources. It records the active unit, the current program, the
 * first 12 RenderSystem shader textures, and the 2D texture and sampler bound on each unit.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL33;

final class PackGlState implements AutoCloseable {
	private final int active;
	private final int program;
	private final int[] minecraftTextures;
	private final int[] textures;
	private final int[] samplers;

	PackGlState() {
		this.active = GlStateManager._getActiveTexture();
		this.program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
		this.minecraftTextures = new int[12];
		// Capped at 32 units or the driver limit, whichever is lower; higher units are neither
		// saved nor restored.
		this.textures = new int[Math.min(32, GL11.glGetInteger(GL20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS))];
		this.samplers = new int[this.textures.length];
		for (int i = 0; i < this.minecraftTextures.length; i++) {
			this.minecraftTextures[i] = RenderSystem.getShaderTexture(i);
		}
		// Reading per-unit bindings requires switching the active unit, so the saved unit is
		// selected again afterwards.
		for (int unit = 0; unit < this.textures.length; unit++) {
			GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
			this.textures[unit] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
			this.samplers[unit] = GL11.glGetInteger(GL33.GL_SAMPLER_BINDING);
		}
		GL13.glActiveTexture(this.active);
	}

	@Override
	public void close() {
		for (int unit = 0; unit < this.textures.length; unit++) {
			GlStateManager._activeTexture(GL13.GL_TEXTURE0 + unit);
			GlStateManager._bindTexture(this.textures[unit]);
			GL33.glBindSampler(unit, this.samplers[unit]);
		}
		// The unit is set directly in GL and through GlStateManager, so both the context and the
		// manager's record end on the saved unit before the program is restored.
		GL13.glActiveTexture(this.active);
		GlStateManager._activeTexture(this.active);
		GlStateManager._glUseProgram(this.program);
		for (int i = 0; i < this.minecraftTextures.length; i++) {
			RenderSystem.setShaderTexture(i, this.minecraftTextures[i]);
		}
	}
}
