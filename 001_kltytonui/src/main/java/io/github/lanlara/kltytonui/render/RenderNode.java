/*
 * Paints a laid-out page as a sequence of nodes, each tied to one element and drawing at the
 * border box that box() reads from its renderer. Background nodes fill the box and four border
 * strips, phase nodes draw the element's own text, and model nodes hand the box to a model
 * preview. Mask push and pop nodes share the static CLIPS stack of scissor rectangles, so every
 * push needs its matching pop later in paint order. Nodes that change clip or projection first
 * call Base.commitDraws so earlier queued quads land under the previous state.
 */
package io.github.lanlara.kltytonui.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.kltytonui.element.Model;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.layout.Box;
import io.github.lanlara.kltytonui.layout.CssLength;
import io.github.lanlara.kltytonui.layout.Size;
import io.github.lanlara.kltytonui.spi.KuiModelRenderRequest;
import io.github.lanlara.kltytonui.spi.KuiModelRenderService;
import io.github.lanlara.kltytonui.style.Style;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

/** One step of a page's paint, drawing part of an element at its laid-out border box. */
public abstract class RenderNode {
    /**
     * Indexed like the w and color arrays of the background node: 0 is top, 3 is left.
     */
    private static final String[] SIDES = {"top", "right", "bottom", "left"};
    /** Open clip rectangles in target pixels: x0, y0, x1, y1. */
    private static final Deque<int[]> CLIPS = new ArrayDeque<>();
    public final Element element;

    RenderNode(Element element) {
        this.element = element;
    }

    public abstract void render(PoseStack pose);

    /** The border box as x, y, width, height, or null before layout. */
    float[] box() {
        // Null until the renderer has a size; x and y then come from the renderer as the box's
        // top-left corner.
        Size size = element.getRenderer().size.get();
        return size == null ? null : new float[] {(float) element.getRenderer().x, (float) element.getRenderer().y,
                (float) size.width(), (float) size.height()};
    }

    /** Background color, then each border side in its color (the text color when unset). */
    public static final class ElementBackgroundNode extends RenderNode {
        public ElementBackgroundNode(Element element) {
            super(element);
        }

        @Override
        public void render(PoseStack pose) {
            float[] b = box();
            Style style = element.getRawComputedStyle();
            if (b == null || style == null) return;
            Matrix4f m = PoseMatrices.of(pose);
            float x1 = b[0] + b[2], y1 = b[1] + b[3];
            fill(m, b[0], b[1], x1, y1, style.color("background-color"));
            float[] w = new float[4];
            int[] color = new int[4];
            for (int i = 0; i < 4; i++) {
                w[i] = (float) CssLength.parse(style.get("border-" + SIDES[i] + "-width")).resolveOr(0, 0);
                // A side without its own border color is drawn in the element's text color.
                color[i] = style.get("border-" + SIDES[i] + "-color") != null ? style.color("border-" + SIDES[i] + "-color") : style.color("color");
            }
            // Top and bottom strips span the full width; right and left run only between them, so
            // corners are painted once. With box 0,0,100,50 and all widths 2: top 0..100×0..2,
            // right 98..100×2..48, bottom 0..100×48..50, left 0..2×2..48.
            fill(m, b[0], b[1], x1, b[1] + w[0], color[0]);
            fill(m, x1 - w[1], b[1] + w[0], x1, y1 - w[2], color[1]);
            fill(m, b[0], y1 - w[2], x1, y1, color[2]);
            fill(m, b[0], b[1] + w[0], b[0] + w[3], y1 - w[2], color[3]);
        }

        private static void fill(Matrix4f m, float x0, float y0, float x1, float y1, int argb) {
            // Skips colors whose alpha byte is 0, which includes unset or unparsed colors, and
            // empty or inverted rectangles such as a zero-width border.
            if (argb >>> 24 != 0 && x1 > x0 && y1 > y0) Base.quad(m, x0, y0, x1, y1, argb, 0, 0, 0, 0, 0);
        }
    }

    /** The element's own text at its content edge. */
    public static final class ElementPhaseNode extends RenderNode {
        public ElementPhaseNode(Element element) {
            super(element);
        }

        @Override
        public void render(PoseStack pose) {
            float[] b = box();
            if (b == null || element.ownText().isBlank()) return;
            Box box = Box.of(element);
            // The text starts at the content edge: the border box origin moved by Box's left and
            // top offsets.
            FontDrawer.draw(PoseMatrices.of(pose), element.ownText().strip(), b[0] + (float) box.offset("left"),
                    b[1] + (float) box.offset("top"), element.getRawComputedStyle().color("color"));
        }
    }

    /** Clips what follows, up to the matching pop, to the element's border box within any open clip. */
    public static final class MaskPushNode extends RenderNode {
        public MaskPushNode(Element element) {
            super(element);
        }

        @Override
        public void render(PoseStack pose) {
            // Queued quads are flushed first so they are cut by the previous clip, not this one.
            Base.commitDraws();
            float[] b = box();
            double scale = element.document.getViewport().scissorScale();
            // An element without layout gets an empty rectangle, clipping everything until its
            // pop.
            int[] clip = {0, 0, 0, 0};
            if (b != null) {
                Vector3f from = PoseMatrices.of(pose).transformPosition(b[0], b[1], 0, new Vector3f());
                Vector3f to = PoseMatrices.of(pose).transformPosition(b[0] + b[2], b[1] + b[3], 0, new Vector3f());
                // Both corners go through the pose, then scale into target pixels, with casts
                // truncating. With an identity pose, zoom 2 and box 10,20,30,40 the clip is
                // 20,40,80,120.
                clip = new int[] {(int) (from.x * scale), (int) (from.y * scale), (int) (to.x * scale), (int) (to.y * scale)};
            }
            int[] outer = CLIPS.peek();
            // Intersecting with the enclosing clip keeps nested clips inside their parents;
            // disjoint boxes give x1 < x0 or y1 < y0, which scissor turns into a zero size.
            if (outer != null) clip = new int[] {Math.max(clip[0], outer[0]), Math.max(clip[1], outer[1]),
                    Math.min(clip[2], outer[2]), Math.min(clip[3], outer[3])};
            CLIPS.push(clip);
            scissor(clip);
        }
    }

    public static final class MaskPopNode extends RenderNode {
        public MaskPopNode(Element element) {
            super(element);
        }

        @Override
        public void render(PoseStack pose) {
            Base.commitDraws();
            // Drops this element's clip, then restores the enclosing one, or turns scissoring off
            // when none is open.
            CLIPS.pop();
            if (CLIPS.isEmpty()) GlStateManager._disableScissorTest();
            else scissor(CLIPS.peek());
        }
    }

    private static void scissor(int[] clip) {
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GlStateManager._enableScissorTest();
        // GL scissor y counts up from the viewport bottom while clip y counts down from the top.
        // With viewport height 480 and clip 0,40,100,120 the box is x 0, y 360, 100 wide, 80 high.
        GlStateManager._scissorBox(clip[0], viewport[3] - clip[3], Math.max(0, clip[2] - clip[0]), Math.max(0, clip[3] - clip[1]));
    }

    /** The model preview drawn over the element's border box. */
    public static final class ModelNode extends RenderNode {
        private final Model model;

        public ModelNode(Model model) {
            super(model);
            this.model = model;
        }

        @Override
        public void render(PoseStack pose) {
            float[] b = box();
            KuiModelRenderService.Preview preview = model.getPreview();
            if (b == null || preview == null) return;
            // Earlier quads are drawn before the model, and the preview renders under the GUI
            // projection.
            Base.commitDraws();
            Base.guiProjection();
            preview.render(new KuiModelRenderRequest(pose, model.getModelSpec(), b[0], b[1], b[2], b[3]));
        }
    }
}
