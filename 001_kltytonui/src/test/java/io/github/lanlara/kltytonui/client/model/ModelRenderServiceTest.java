/*
 * Checks the model preview service by rendering previews into a client whose drawn-vertex list the
 * tests read back and measure. A player preview first draws with a default skin, and `tick`
 * reports that it needs recapturing once a skin is delivered for its UUID. After `close`, nothing
 * is drawn. Entity previews draw only once the client has a level. Unsupported specs make `create`
 * return null and write warnings to standard error, and `invalidate` makes open previews report a
 * rebuild on their next tick.
 */
package io.github.lanlara.kltytonui.client.model;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import com.mojang.blaze3d.vertex.PoseStack;
import io.github.lanlara.kltytonui.model.ModelSpec;
import io.github.lanlara.kltytonui.spi.KuiModelRenderRequest;
import io.github.lanlara.kltytonui.spi.KuiModelRenderService;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class ModelRenderServiceTest {
    /**
     * A fresh client for each test instance; `render` reads the drawn vertices through it, and the
     * tests deliver skins and set the level on it.
     */
    private final Minecraft client = new Minecraft(null);

    /**
     * Clears the shared vertex list first, so the result holds only this preview's vertices. The
     * returned list is that same live list, so the next call clears it. The request always uses a
     * fixed "player" spec and a 64 by 64 box at the origin.
     */
    private List<float[]> render(KuiModelRenderService.Preview preview) {
        List<float[]> drawn = client.m_91269_().m_110104_().drawnVertices();
        drawn.clear();
        preview.render(new KuiModelRenderRequest(new PoseStack(), ModelSpec.parse("player", "x", null, null, null, null), 0, 0, 64, 64));
        return drawn;
    }

    /**
     * Spread of the x coordinates (index 0 of each vertex); only meaningful for a non-empty list.
     */
    private static float width(List<float[]> vertices) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float[] v : vertices) {
            min = Math.min(min, v[0]);
            max = Math.max(max, v[0]);
        }
        return max - min;
    }

    @Test
    void playerPreviewDrawsTheDefaultSkinThenRecapturesWhenItsSkinArrives() {
        UUID uuid = new UUID(0, 2);
        KuiModelRenderService.Preview preview = ModelRenderService.INSTANCE.create(
                ModelSpec.parse("player", uuid.toString(), null, null, null, null));
        // Copied because the list `render` returns is cleared by the next render.
        List<float[]> wide = List.copyOf(render(preview));
        // The default skin yields 144 vertices.
        assertEquals(6 * 6 * 4, wide.size());
        client.m_91109_().deliver(uuid, new ResourceLocation("skins", "alex"),
                new MinecraftProfileTexture("http://skins/alex", Map.of("model", "slim")));
        // `true` here means the delivered slim skin invalidated the captured model.
        assertTrue(preview.tick());
        // Slim arms are narrower, so the fitted model spans less width.
        assertTrue(width(render(preview)) < width(wide));
        preview.close();
        // A closed preview draws nothing, even though it is still asked to render.
        assertTrue(render(preview).isEmpty());
    }

    @Test
    void entityPreviewsNeedALevelAndUnknownTypesFailOnceWithOneWarning() {
        KuiModelRenderService.Preview pig = ModelRenderService.INSTANCE.create(ModelSpec.parse("bakedmodel", "pig", null, null, null, null));
        // Without a level the pig preview has no entity to draw.
        assertTrue(render(pig).isEmpty(), "no level, no entity");
        client.f_91073_ = new ClientLevel();
        assertEquals(24, render(pig).size());

        // Standard error is swapped for a buffer so the warnings can be counted, and it is
        // restored in `finally` even when an assertion fails.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertNull(ModelRenderService.INSTANCE.create(ModelSpec.parse("bakedmodel", "minecraft:dragonfly", null, null, null, null)));
            // The same unknown type is asked for twice; the count below shows it is warned about
            // only once.
            assertNull(ModelRenderService.INSTANCE.create(ModelSpec.parse("bakedmodel", "minecraft:dragonfly", null, null, null, null)));
            assertNull(ModelRenderService.INSTANCE.create(ModelSpec.parse("gecko", "minecraft:pig", null, null, null, null)));
            assertNull(ModelRenderService.INSTANCE.create(ModelSpec.parse("player", "not-a-uuid", null, null, null, null)));
            assertNull(ModelRenderService.INSTANCE.create(ModelSpec.parse("player", "", null, null, null, null)));
        } finally {
            System.setErr(err);
        }
        String text = log.toString();
        // A split limit of -1 keeps trailing empty parts, so the number of parts minus one is the
        // number of occurrences.
        assertEquals(1, text.split("Unknown entity type", -1).length - 1, text);
        assertTrue(text.contains("GeckoLib is not loaded"));
        assertEquals(3, text.split("Cannot render", -1).length - 1, text);
    }

    @Test
    void invalidateMakesOpenPreviewsRebuild() {
        KuiModelRenderService.Preview preview = ModelRenderService.INSTANCE.create(
                ModelSpec.parse("player", new UUID(0, 3).toString(), null, null, null, null));
        // The first tick settles the new preview, so the second returns `false`; after
        // `invalidate` the tick returns `true` again.
        preview.tick();
        assertFalse(preview.tick());
        ModelRenderService.invalidate();
        assertTrue(preview.tick());
    }
}
