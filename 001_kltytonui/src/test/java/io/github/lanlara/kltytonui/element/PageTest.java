/*
 * Drives pages through the same steps the client uses: frame ticks, pointer polling, mouse
 * buttons, Forge events and painting into a real window's framebuffer. Each test creates
 * "test/page.html" after ticking one frame, and every open document is disposed afterwards.
 * Helpers click an element's centre after a fresh tick, find elements by `data-theme-id`, and tick
 * frames until a condition holds. The tests cover theme switching, including themes from a
 * resource pack, HUD input and painting, table layout, model dragging, the zoom HUD and the paint
 * cache.
 */
package io.github.lanlara.kltytonui.element;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.layout.Position;
import io.github.lanlara.kltytonui.loader.ClientFrameForge;
import io.github.lanlara.kltytonui.loader.ClientLoader;
import io.github.lanlara.kltytonui.render.Operation;
import io.github.lanlara.kltytonui.render.ScreenDocumentCache;
import io.github.lanlara.kltytonui.task.FrameScheduler;
import io.github.lanlara.kltytonui.task.MouseMoveEngine;
import io.github.lanlara.kltytonui.ui.ZoomHudManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Pages driven as the start drives them: frames, pointer input and painting; needs a display (xvfb-run). */
class PageTest {
    /**
     * Static, so one window is opened and shared by every test in the class.
     */
    private static Window window;
    private Document page;

    @BeforeEach
    void open() {
        if (window == null) window = new Window(800, 600, "PageTest");
        // A client is built only when none exists or the current one is bound to another window.
        if (Minecraft.m_91087_() == null || Minecraft.m_91087_().m_91268_() != window) new Minecraft(window);
        page = Document.create("test/page.html");
        // One frame so layout exists before tests read bounding rectangles.
        FrameScheduler.tick();
    }

    @AfterEach
    void close() {
        // Disposes every open document, including HUD documents the page opened indirectly.
        for (Document document : Document.getAll()) document.dispose();
    }

    /**
     * Ticks first so the rectangle reflects current layout. It then moves the pointer to the
     * centre before pressing and releasing button 0, so hover state matches the click point.
     */
    private static void click(Element element) {
        FrameScheduler.tick();
        Element.DOMRect r = element.getBoundingClientRect();
        Position at = new Position(r.x + r.width / 2, r.y + r.height / 2);
        MouseMoveEngine.poll(() -> at);
        Operation.onMouseButton(at, 0, true);
        Operation.onMouseButton(at, 0, false);
    }

    /**
     * Up to 200 frames, 10 ms apart, which is about two seconds. The final assertion fails the
     * test if the condition never held.
     */
    private static void framesUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            FrameScheduler.tick();
        }
        assertTrue(done.getAsBoolean());
    }

    private Element row(String themeId) {
        return find(page.body, themeId);
    }

    /**
     * Depth-first preorder search returning the first match; the `instanceof` pattern skips
     * subtrees that return null.
     */
    private static Element find(Element root, String themeId) {
        if (themeId.equals(root.getAttribute("data-theme-id"))) return root;
        for (Element child : root.children) if (find(child, themeId) instanceof Element found) return found;
        return null;
    }

    private boolean hasLink(String themeId) {
        return page.head.children.stream().anyMatch(l -> l.getAttribute("href").contains(themeId));
    }

    @Test
    void themeSwitcherSwapsTheBodyClassOnlyOnceItsSheetLoadsAndKeepsItWhenASheetFails() throws Exception {
        assertInstanceOf(ThemeSwitcher.class, page.getElementById("switcher"));
        click(page.getElementById("switcher"));
        click(row("ore"));
        // The class must not change until the theme's sheet has loaded.
        assertFalse(page.body.getClassList().contains("ore-theme"), "not before the sheet loads");
        framesUntil(() -> page.body.getClassList().contains("ore-theme"));
        // The loaded sheet's background colour applies to the body.
        assertEquals(0xFF3B3B3B, page.body.getComputedStyle().color("background-color"));

        // Picking "t01-ore" ends with its link removed and the body still on the ore theme with
        // the ore sheet linked.
        click(row("t01-ore"));
        framesUntil(() -> !hasLink("t01-ore"));
        assertTrue(page.body.getClassList().contains("ore-theme"));
        assertFalse(page.body.getClassList().contains("t01-ore-theme"));
        assertTrue(hasLink("/ore/"));
    }

    @Test
    void aThemeFromAResourcePackLoadsWhenPicked(@TempDir Path pack) throws Exception {
        // Pack themes live at assets/kltytonui/theme/<id>/<id>.css.
        Files.createDirectories(pack.resolve("assets/kltytonui/theme/mint"));
        Files.writeString(pack.resolve("assets/kltytonui/theme/mint/mint.css"), ".mint-theme { background-color: #3eb489; }");
        Minecraft.m_91087_().m_91098_().addPack(pack);
        // Reloading picks up the added pack, so "mint" appears as a row in the switcher.
        ClientLoader.reloadResources();
        try {
            click(page.getElementById("switcher"));
            click(row("mint"));
            framesUntil(() -> page.body.getClassList().contains("mint-theme"));
            assertEquals(0xFF3EB489, page.body.getComputedStyle().color("background-color"));
        } finally {
            // The other tests list the built-in themes, as before any reload.
            ClientLoader.publishThemeSnapshot(ClientLoader.prepareThemeSnapshot(List.of()));
        }
    }

    @Test
    void postedFramesAndClicksReachThePagesAndPaintThemOverTheHud() {
        // A fresh bus with the client frame handlers registered, so posted events reach the open
        // pages.
        IEventBus bus = new IEventBus();
        bus.register(ClientFrameForge.class);
        page.setViewportZoom(1.25);
        Element reset = Document.get("devtools/zoom-hud.html").get(0).getElementById("kui-zoom-reset");
        // A render tick lays out the HUD before its reset button's rectangle is read.
        bus.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
        Element.DOMRect r = reset.getBoundingClientRect();
        // Integer pixel coordinates of the reset button's centre, used both for the pointer and
        // for the pixel read below.
        int x = (int) (r.x + r.width / 2), y = (int) (r.y + r.height / 2);
        Minecraft.m_91087_().f_91067_.onMove(x, y);
        bus.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0));
        bus.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0));
        // Zoom back at 1 shows the click went to the HUD's reset button and not to the page
        // beneath.
        assertEquals(1, page.getViewport().zoom(), "the HUD's reset got the click");

        RenderTarget main = Minecraft.m_91087_().m_91385_();
        main.m_83931_(0, 0, 0, 1);
        main.m_83954_(false);
        main.m_83947_(true);
        bus.post(new RenderGuiEvent.Post());
        int[] rgba = new int[1];
        // The main target is bound for reading so `glReadPixels` sees what the GUI post event
        // painted.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        // OpenGL rows start at the bottom, so screen y becomes height - 1 - y.
        GL11.glReadPixels(x, main.f_83916_ - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        // On a little-endian host the RGBA bytes land reversed in the int; `reverseBytes` restores
        // 0xRRGGBBAA, and `>>> 8` drops alpha.
        assertEquals(0x3C8527, Integer.reverseBytes(rgba[0]) >>> 8, "the reset is painted over the HUD");
    }

    @Test
    void tableCellsTakeTheirColumnsAndRows() {
        Element.DOMRect table = page.getElementById("table").getBoundingClientRect();
        Element.DOMRect a = page.getElementById("a").getBoundingClientRect();
        Element.DOMRect b = page.getElementById("b").getBoundingClientRect();
        Element.DOMRect c = page.getElementById("c").getBoundingClientRect();
        // Cells a and b share the first row (100 + 200 = 300), and c starts the second row at a's
        // x across the full 300 width.
        assertEquals(300, table.width, 1e-6);
        assertEquals(100, a.width, 1e-6);
        assertEquals(a.x + 100, b.x, 1e-6);
        assertEquals(200, b.width, 1e-6);
        assertEquals(a.x, c.x, 1e-6);
        assertEquals(300, c.width, 1e-6);
        assertEquals(a.y + a.height, c.y, 1e-6);
        // The table's height is exactly the two rows stacked.
        assertEquals(table.height, a.height + c.height, 1e-6);
    }

    @Test
    void draggingAModelTurnsItsPreview() {
        Model model = (Model) page.getElementById("model");
        assertNotNull(model.getPreview());
        Element.DOMRect r = model.getBoundingClientRect();
        // A drag 40 px right and 20 px up.
        Position from = new Position(r.x + 10, r.y + 10), to = new Position(r.x + 50, r.y - 10);
        MouseMoveEngine.poll(() -> from);
        Operation.onMouseButton(from, 0, true);
        MouseMoveEngine.poll(() -> to);
        Operation.onMouseButton(to, 0, false);
        // It gives yaw 20 and pitch 10, half a degree per pixel, with upward motion raising pitch.
        assertEquals(20, model.getModelSpec().yaw(), 1e-4);
        assertEquals(10, model.getModelSpec().pitch(), 1e-4);
    }

    @Test
    void aZoomChangeShowsTheHudUntilItsPageCloses() {
        page.setViewportZoom(1.25);
        Document hud = Document.get("devtools/zoom-hud.html").get(0);
        hud.commitRenderState();
        // Zoom 1.25 shows as "125%" once the HUD commits its render state.
        assertEquals("125%", hud.getElementById("kui-zoom-value").getTextContent());
        assertEquals("block", hud.getElementById("kui-zoom-hud").getComputedStyle().display);
        // Layout width is the 800 px window divided by 1.25, giving 640.
        assertEquals(640, page.getViewport().layoutWidth());
        page.dispose();
        // With its page disposed, the next manager tick hides the HUD.
        ZoomHudManager.tick();
        assertEquals("none", hud.getElementById("kui-zoom-hud").getComputedStyle().display);
    }

    @Test
    void thePaintCacheRepaintsOnlyWhenItsKeyChanges() {
        Document plain = Document.create("devtools/zoom-hud.html");
        plain.commitRenderState();
        // The cache is keyed on the document's committed render state.
        ScreenDocumentCache cache = ScreenDocumentCache.attach(plain);
        int[] paints = {0};
        Runnable paint = () -> paints[0]++;
        cache.render(plain, new PoseStack(), paint);
        cache.render(plain, new PoseStack(), paint);
        // Two renders with an unchanged key paint only once.
        assertEquals(1, paints[0]);
        plain.getElementById("kui-zoom-hud").setClassName("kui-zoom-hud visible");
        // The class change counts only after a commit, which changes the key and forces a second
        // paint.
        plain.commitRenderState();
        cache.render(plain, new PoseStack(), paint);
        assertEquals(2, paints[0]);
    }
}
