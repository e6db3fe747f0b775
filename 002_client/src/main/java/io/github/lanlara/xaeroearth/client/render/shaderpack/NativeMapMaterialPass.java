/*
 * Routes each draw of one map terrain pass according to the GL program that was active at its
 * first submit. In capture mode it sends the draw into a 258x258 offscreen framebuffer. Otherwise
 * it replays stored material tile pictures into the current raster and reruns the original draw
 * only for grid cells listed as uncovered. Tile programs are shared through the programs map keyed
 * by GL id. sources and draw() translate substituted draws back to the originals that
 * frame.uncovered is keyed by.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;
import io.github.lanlara.xaeroearth.client.chunkmap.projection.ProjectedGrid;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

final class NativeMapMaterialPass {
    private final Map<Integer, MapPackMaterialTileProgram> programs;
    private final MapPackDepthMapping.Reader rasterReader;
    private final MapPackMaterialTiles.Frame frame;
    private final Matrix4f inverse;
    private final int width, height, framebuffer, replayArray;
    private final boolean reverseDepth, zeroToOne;
    /**
     * Identity map, because draws are matched by instance rather than by equals.
     */
    private final Map<KuiNativeTerrainRenderer.Draw, KuiNativeTerrainRenderer.Draw> sources = new IdentityHashMap<>();
    private KuiNativeTerrainRenderer.Draw draw;
    private boolean submitted, replayed;
    private int programId;

    NativeMapMaterialPass(Map<Integer, MapPackMaterialTileProgram> programs, MapPackDepthMapping.Reader rasterReader,
                          MapPackMaterialTiles.Frame frame, Matrix4f inverse, int width, int height, int framebuffer,
                          int replayArray, boolean reverseDepth, boolean zeroToOne) {
        this.programs = programs;
        this.rasterReader = rasterReader;
        this.frame = frame;
        this.inverse = inverse;
        this.width = width;
        this.height = height;
        this.framebuffer = framebuffer;
        this.replayArray = replayArray;
        this.reverseDepth = reverseDepth;
        this.zeroToOne = zeroToOne;
    }

    void sources(List<KuiNativeTerrainRenderer.Draw> actual, List<KuiNativeTerrainRenderer.Draw> original) {
        // There is nothing to map without a frame or when the same list instance comes back. Pairs
        // are matched by index, so original must be at least as long as actual.
        if (frame == null || actual == original)
            return;
        for (int i = 0; i < actual.size(); i++)
            sources.put(actual.get(i), original.get(i));
    }

    void draw(KuiNativeTerrainRenderer.Draw draw) {
        // Draws without a mapping stand for themselves.
        this.draw = sources.getOrDefault(draw, draw);
    }

    boolean submitted() {
        return submitted;
    }

    int programId() {
        return programId;
    }

    void adjustViewport(MapPackViewport viewport) {
        // In capture mode the viewport is forced to the same 258x258 area that capture() sets.
        if (framebuffer == 0)
            return;
        viewport.viewport[0] = viewport.viewport[1] = 0;
        viewport.viewport[2] = viewport.viewport[3] = 258;
    }

    void submit(Runnable original) {
        // The current program is read only on the first submit of the pass; while it stays zero,
        // every submit falls back to the unmodified draw.
        boolean first = programId == 0;
        if (first)
            programId = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        if (programId == 0) {
            original.run();
            return;
        }
        var program = programs.computeIfAbsent(programId, MapPackMaterialTileProgram::new);
        // The tile program may already exist from another pass, but it is bound only on this
        // pass's first submit.
        if (first)
            program.bind(programId);
        // Unsupported programs draw normally in raster mode but draw nothing in capture mode.
        if (!program.supported()) {
            if (framebuffer == 0)
                original.run();
            return;
        }
        if (framebuffer != 0) {
            capture(program, original);
            submitted = true;
        } else {
            MapPackTarget.captureRaster(rasterReader, programId);
            if (frame == null || frame.pictures().isEmpty())
                original.run();
            else
                project(program, MapPackTarget.activeRaster(), original);
        }
    }

    private void capture(MapPackMaterialTileProgram program, Runnable original) {
        // Framebuffer binding and viewport are restored in finally, so a failing capture leaves
        // the caller's state as it was.
        int previous = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try (var stack = MemoryStack.stackPush()) {
            var viewport = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            GL11.glViewport(0, 0, 258, 258);
            try {
                program.capture(programId, original);
            } finally {
                GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previous);
                GL11.glViewport(viewport.get(0), viewport.get(1), viewport.get(2), viewport.get(3));
            }
        }
    }

    private void project(MapPackMaterialTileProgram program, MapPackDepthMapping raster, Runnable original) {
        List<ProjectedGrid.Cell> uncovered = frame.uncovered().get(draw);
        // After the first replay, a draw with no uncovered entry runs unclipped, and one with an
        // empty list draws nothing.
        if (replayed && uncovered == null) {
            original.run();
            return;
        }
        if (replayed && uncovered.isEmpty())
            return;
        try (var stack = MemoryStack.stackPush()) {
            var scissor = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissor);
            // The scissor box and enable state are saved so the per-cell scissoring below can be
            // undone.
            boolean enabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
            if (!enabled)
                GL11.glEnable(GL11.GL_SCISSOR_TEST);
            try {
                // Pictures replay only on the pass's first projected submit; replayed then stays
                // true.
                if (!replayed) {
                    int previous = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
                    GL30.glBindVertexArray(replayArray);
                    // Mode 2 applies during replay and mode 0 is set again in finally, so later
                    // draws use the normal mode even if a replay throws.
                    program.mode(2);
                    try {
                        for (var picture : frame.pictures()) {
                            // Each picture whose cell scissor reports true is drawn as one
                            // three-vertex triangle from the replay vertex array.
                            if (MapPackMaterialTiles.scissor(frame.grid(), picture.cell(), raster))
                                program.replay(picture.image(), picture.cell(), frame.grid(), raster, inverse,
                                        width, height, reverseDepth, zeroToOne, () -> GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 3));
                        }
                        replayed = true;
                    } finally {
                        program.mode(0);
                        GL30.glBindVertexArray(previous);
                    }
                }
                if (uncovered != null) {
                    // The original draw runs once per uncovered cell, clipped to that cell's
                    // scissor box.
                    for (var cell : uncovered) {
                        if (MapPackMaterialTiles.scissor(frame.grid(), cell, raster))
                            original.run();
                    }
                }
            } finally {
                GL11.glScissor(scissor.get(0), scissor.get(1), scissor.get(2), scissor.get(3));
                if (!enabled)
                    GL11.glDisable(GL11.GL_SCISSOR_TEST);
            }
        }
        // A draw with no uncovered entry runs here, after the scissor state is restored, so it is
        // not clipped.
        if (uncovered == null)
            original.run();
    }
}
