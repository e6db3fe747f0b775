/*
 * Checks the map's shader pack path against Iris using a small pack of real GLSL. It covers
 * finding the selected pack and pulling terrain programs from its pipeline, rewriting the pack's
 * terrain program so it compiles with the map's mask, and compositing a pack-rendered picture into
 * its region of an output target. One window and one loaded pack are shared by all tests. Iris's
 * current pack is global and is reset when the class finishes.
 */
package io.github.lanlara.xaeroearth.client.render.shaderpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;

import io.github.lanlara.kltytonui.chunkmap.KuiMapDepthTarget;
import io.github.lanlara.kltytonui.chunkmap.KuiMapRenderState;

import java.nio.file.Path;
import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.programs.ShaderCreator;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.TransformPatcher;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Vector3d;
import org.lwjgl.opengl.GL11;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The map drawn with the player's shader pack, against Iris's stand-in with a small pack of real GLSL. Needs a display: run under xvfb-run. */
class ShaderPackTest {
    /**
     * Opened once for the class, because the programs and targets below need a live GL context.
     */
    private static Window window;
    private static ShaderPack pack;

    @BeforeAll
    static void open() throws Exception {
        window = new Window(64, 64, "pack");
        new Minecraft(window);
        pack = new ShaderPack(Path.of(ShaderPackTest.class.getResource("/shaderpacks/example").toURI()));
    }

    @AfterAll
    static void close() {
        // The pack is cleared before the window closes, so Iris holds no pack from this class
        // afterwards.
        Iris.setCurrentPack(null);
        window.close();
    }

    /** The pack chosen in Iris: the map's renderer finds Iris, and the pack's pipeline gives it the terrain programs it has. */
    @Test
    void packChosenInIrisGivesTheMapItsTerrainPrograms() throws Throwable {
        assertTrue(GlMapShaderPackRenderer.available());
        // Iris is found before any pack is set, but no pack counts as selected until
        // setCurrentPack runs.
        assertFalse(GlMapShaderPackRenderer.packSelected());
        Iris.setCurrentPack(pack);
        assertTrue(GlMapShaderPackRenderer.packSelected());
        IrisPackAccess iris = IrisPackAccess.get();
        try (MapPackTarget pass = new MapPackTarget(new TextureTarget(64, 64, true, false), new Vector3d())) {
            // The pipeline is made and destroyed while the MapPackTarget pass is still open, so
            // the programs are fetched inside a map pass.
            Object pipeline = iris.create(iris.selection());
            assertNotNull(iris.shader(pipeline, false, false, true));
            assertNull(iris.shader(pipeline, true, false, false));
            iris.destroy(pipeline);
        }
    }

    /** What MapPackShaderMaskMixin makes of the pack's program as Iris patches it during a map pass: it compiles, and clips to the drawn chunk parts. */
    @Test
    @SuppressWarnings("unchecked")
    void mapPassRewritesThePacksProgramIntoOneThatCompilesWithTheMask() {
        Map<PatchShaderType, String> sources = TransformPatcher.patchVanilla(pack.source("gbuffers_terrain", "vsh"), pack.source("gbuffers_terrain", "fsh"));
        // Outside a map pass, installing both rewrites hands back the very map it was given.
        assertSame(sources, MapPackFragmentMask.install(MapPackProjectionCompat.install(sources)));
        MapPackGeometry geometry = new MapPackGeometry();
        // Resources open in order, so plain is compiled before masked's rewrites run, and both are
        // compiled inside the open pass. They close in reverse order, before the pass ends.
        try (MapPackTarget pass = new MapPackTarget(new TextureTarget(64, 64, true, false), new Vector3d());
             ShaderInstance plain = ShaderCreator.create("gbuffers_terrain", sources);
             ShaderInstance masked = ShaderCreator.create("gbuffers_terrain",
                     (Map<PatchShaderType, String>) MapPackFragmentMask.install(MapPackProjectionCompat.install(sources)))) {
            // The unrewritten program lacks what the mask needs, while the rewritten one has it.
            assertFalse(geometry.supportsMask(plain));
            assertTrue(geometry.supportsMask(masked));
        }
    }

    /** A minimap's pack picture covers its region of the minimap's target: the composite lays it there and nowhere else. */
    @Test
    void packPictureIsLaidAtItsRegionOfTheTarget() {
        TextureTarget picture = new TextureTarget(16, 16, true, false);
        TextureTarget output = new TextureTarget(64, 64, true, false);
        KuiMapDepthTarget depth = new KuiMapDepthTarget();
        picture.m_83947_(true);
        // The picture is red everywhere with depth 0.5, and the output below is black with depth
        // 1.
        clear(1F, 0.5);
        try (KuiMapRenderState state = new KuiMapRenderState(output, depth)) {
            clear(0F, 1);
        }
        try (GlMapPackComposite composite = new GlMapPackComposite()) {
            // The region is 16 by 16 at (40, 8), which covers x 40 to 55 and rows 8 to 23.
            composite.render(picture, output, depth, MapPackDepthMapping.FULL_SIZE, new MapPackRegion(null, 40, 8, 16, 16), null);
        }
        output.m_83947_(true);
        // (48, 16) lies inside the region, so it must show the picture's red. (8, 8) is left of
        // the region and (48, 40) is above it, so both keep the output's black.
        assertEquals(255, red(48, 16));
        assertEquals(0, red(8, 8));
        assertEquals(0, red(48, 40));
    }

    /**
     * Clears both colour and depth of whatever framebuffer is bound, with green and blue at 0 and
     * alpha at 1.
     */
    private static void clear(float red, double depth) {
        GL11.glClearColor(red, 0F, 0F, 1F);
        GL11.glClearDepth(depth);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    }

    private static int red(int x, int y) {
        int[] pixel = new int[1];
        GL11.glReadPixels(x, y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
        // The four bytes arrive in R, G, B, A order, so on a little-endian machine red is the
        // int's lowest byte.
        return pixel[0] & 0xFF;
    }
}
