/*
 * Each frame of a themed map screen, render builds the skin document once and mounts one element
 * per screen widget. It then paints the document and hands ICONS to NativeMapSkinPaint.icons so
 * the widgets' own foregrounds land over their elements, and finally fills the document's tooltip
 * box. Widget elements are rebuilt only when the document's refresh generation or the screen's
 * widget list changes. Otherwise each frame only rewrites their position, size and display,
 * dividing GUI pixels by the viewport's render scale. All state sits in NativeMapSkinState's
 * static fields, shared by every call.
 */
package io.github.lanlara.xaeroearth.client.ui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.xaeroearth.client.ClientScreen;
import io.github.lanlara.xaeroearth.client.EarthClient;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import xaero.map.gui.GuiMap;

/// Xaero's map screen skinned by the kltytonui document xaeroearth/skin/map.html: an element for each widget, the
/// widgets' own icons placed on their elements, and tooltips shown by the document. Run by GuiMapSkinMixin once the
/// screen is drawn.
public final class NativeMapSkin extends NativeMapSkinState {
    private static final NativeMapSkinPaint.IconRenderer<GuiGraphics> ICONS = new NativeMapSkinPaint.IconRenderer<>() {
        @Override
        public void draw(GuiGraphics graphics, AbstractWidget widget, int mouseX, int mouseY) {
            Integer tint = iconTint;
            // iconTint is read at each draw; bits 16–23, 8–15, 0–7 and the top byte go to
            // m_157429_ as fractions of 255, so 0x80FF8000 gives 1, 0.502, 0, 0.502. A null tint
            // skips this call, and the finally resets all four to 1 even when the widget's drawing
            // throws.
            if (tint != null) RenderSystem.m_157429_((tint >> 16 & 255) / 255F, (tint >> 8 & 255) / 255F, (tint & 255) / 255F, (tint >>> 24) / 255F);
            try {
                widget.m_88315_(graphics, mouseX, mouseY, 0);
            } finally {
                RenderSystem.m_157429_(1, 1, 1, 1);
            }
        }

        @Override
        public void drawRegion(GuiGraphics graphics, AbstractWidget widget, int mouseX, int mouseY, int left, int top, int right, int bottom) {
            // m_280588_ takes the region's edges before the draw, and m_280618_ is paired with it
            // in finally so the two stay balanced if draw throws.
            graphics.m_280588_(left, top, right, bottom);
            try {
                draw(graphics, widget, mouseX, mouseY);
            } finally {
                graphics.m_280618_();
            }
        }
    };

    /**
     * Refresh generation the widget elements were last built for; -1 before the first build.
     */
    private static long mounted = -1;

    private NativeMapSkin() {
    }

    public static void render(GuiMap map, GuiGraphics graphics, int mouseX, int mouseY) {
        // On a screen that isn't themed the skin forgets its screen and paints nothing.
        if (!EarthClient.themed(map)) {
            screen = null;
            return;
        }
        // Built on the first themed frame and reused for every later screen.
        if (document == null) document = Document.create("xaeroearth/skin/map.html");
        screen = map;
        // Mounting before document.render makes this frame's paint use this frame's widget
        // positions.
        mount(map.m_6702_());
        renderedGraphics = graphics;
        document.render(new PoseStack());
        // Icons are drawn after the document so they lie over their elements.
        NativeMapSkinPaint.icons(graphics, mouseX, mouseY, ICONS);
        tooltipGraphics = graphics;
        for (WidgetView view : widgets) {
            AbstractWidget widget = view.widget();
            // A widget queues a tooltip only when f_93624_ is set and the mouse is inside its
            // half-open rectangle: at x 10 and width 20, mouseX 10 to 29 hits and 30 misses.
            if (widget.f_93624_ && mouseX >= x(widget) && mouseY >= y(widget) && mouseX < x(widget) + widget.m_5711_()
                    && mouseY < y(widget) + widget.m_93694_()) tooltips.add(new TooltipView(widget.m_6035_().getString(), mouseX, mouseY));
        }
        show(NativeMapSkinPaint.pendingTooltips(graphics));
    }

    /** Gives each widget an element placed over it, anew when the screen's widgets change or the page is reloaded. */
    private static void mount(List<AbstractWidget> shown) {
        double scale = document.getViewport().renderScale();
        // List.equals compares pairwise, so the same widgets in a new order also trigger a
        // rebuild, as does any refresh of the page.
        if (mounted != document.getRefreshGeneration() || !shown.equals(widgets.stream().map(WidgetView::widget).toList())) {
            mounted = document.getRefreshGeneration();
            Element root = document.getElementById("xaeroearth-widgets");
            // Iterates a copy because remove() changes root.children.
            for (Element old : List.copyOf(root.children)) old.remove();
            // Ids are list positions, so the keys run widget-0, widget-1 and so on, matching what
            // queryCached looks up below.
            widgets = shown.stream().map(widget -> new WidgetView(String.valueOf(shown.indexOf(widget)), widget)).toList();
            for (WidgetView view : widgets) {
                Element element = root.appendChild(document.createElement("div"));
                element.setAttribute("data-native-key", "widget-" + view.id());
                Element button = element.appendChild(document.createElement("div"));
                button.setAttribute("class", "mc-button");
                // A widget that draws its own foreground gets an empty anchor instead of its label
                // text.
                if (!hasNativeForeground(view.widget())) button.setTextContent(view.widget().m_6035_().getString());
                else button.appendChild(document.createElement("div")).setAttribute("class", "xaeroearth-native-anchor");
            }
            // Cached selectors would still point at the removed elements, so the cache is dropped
            // after each rebuild.
            forgetQueries();
        }
        for (WidgetView view : widgets) {
            AbstractWidget widget = view.widget();
            Element element = queryCached("[data-native-key=\"widget-" + view.id() + "\"]");
            // A widget at x 120 with render scale 2 gets left:60.0px, since %s prints the double
            // with its .0; this runs every frame, so a moved or hidden widget follows at once.
            element.setAttribute("style", "position:fixed;left:%spx;top:%spx;display:%s".formatted(x(widget) / scale, y(widget) / scale,
                    widget.f_93624_ ? "block" : "none"));
            // The size goes on the inner mc-button, the wrapper's first child, not on the
            // positioned wrapper.
            element.children.get(0).setAttribute("style", "width:%spx;height:%spx".formatted(widget.m_5711_() / scale, widget.m_93694_() / scale));
        }
    }

    /** The document's tooltip box shows the first tooltip at its point, on the next paint. */
    private static void show(List<TooltipView> pending) {
        Element box = document.getElementById("xaeroearth-tooltip");
        double scale = document.getViewport().renderScale();
        // The style is replaced whole, so the next shown tooltip's style also clears display:none.
        if (pending.isEmpty()) box.setAttribute("style", "display:none");
        else {
            // Only the first pending tooltip shows, 10 right of and 12 above its point: at 100,50
            // with scale 2 it sits at left 55.0px, top 19.0px.
            TooltipView tooltip = pending.get(0);
            box.setTextContent(tooltip.text());
            box.setAttribute("style", "left:%spx;top:%spx".formatted((tooltip.x() + 10) / scale, (tooltip.y() - 12) / scale));
        }
    }

    /**
     * Left and top edges, used both for the tooltip hit test and for placing the elements.
     */
    static int x(AbstractWidget widget) {
        return widget.m_252754_();
    }

    static int y(AbstractWidget widget) {
        return widget.m_252907_();
    }

    static boolean hovered(AbstractWidget widget) {
        return widget.m_198029_();
    }

    static void position(AbstractWidget widget, int x, int y) {
        widget.m_264152_(x, y);
    }

    static Screen currentScreen() {
        return ClientScreen.screen(Minecraft.m_91087_());
    }
}
