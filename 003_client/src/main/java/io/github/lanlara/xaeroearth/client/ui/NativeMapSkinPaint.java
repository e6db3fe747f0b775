/*
 * Draws the icons of native map widgets so that each sits at the centre of its matching styled
 * element, reads the settings surface colour, and hands out queued tooltips. For each icon draw
 * the widget is moved by an offset, drawn through a caller-supplied IconRenderer with the mouse
 * shifted by the same offset, and then put back. While a menu is open, the widget is drawn only in
 * the strips around the menu's rectangle. The shared iconTint field is set only for the length of
 * one widget's draw. The settings element is cached and looked up again after each document
 * refresh generation.
 */
package io.github.lanlara.xaeroearth.client.ui;

import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.parser.Color;
import io.github.lanlara.kltytonui.style.Background;
import io.github.lanlara.kltytonui.style.Text;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.mixin.GuiTexturedButtonAccess;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import xaero.map.gui.GuiTexturedButton;

/// Icon placement, settings surface colour and pending tooltips.
final class NativeMapSkinPaint extends NativeMapSkinState {
    /**
     * Only static members are used, so no instance is made.
     */
    private NativeMapSkinPaint() {
    }

    /**
     * The renderer receives mouse coordinates already shifted by the icon offset; drawRegion must
     * limit drawing to the given left/top/right/bottom rectangle.
     */
    interface IconRenderer<G> {
        void draw(
                G graphics,
                AbstractWidget widget,
                int mouseX,
                int mouseY
        );

        void drawRegion(
                G graphics,
                AbstractWidget widget,
                int mouseX,
                int mouseY,
                int left,
                int top,
                int right,
                int bottom
        );
    }

    static <G> void icons(G graphics, int mouseX, int mouseY, IconRenderer<G> renderer) {
        // Nothing is drawn while controls are being mounted.
        if (mountingControls()) {
            return;
        }
        WidgetBounds open = openMenuBounds();
        // Element rectangles are in CSS pixels; multiplying by this scale gives GUI pixels.
        double scale = document.getViewport().renderScale();
        for (WidgetView view : widgets) {
            AbstractWidget widget = view.widget();
            if (!widget.f_93624_ || !hasNativeForeground(widget)) {
                continue;
            }
            String buttonSelector = "[data-native-key=\"widget-" + view.id() + "\"] .mc-button";
            Element button = queryCached(buttonSelector);
            // The tint is taken from the styled button's text colour only for GuiTexturedButton
            // widgets, and is null otherwise.
            iconTint = button != null && widget instanceof GuiTexturedButton
                    ? Text.of(button).color.getValue()
                    : null;
            int originalX = NativeMapSkin.x(widget);
            int originalY = NativeMapSkin.y(widget);
            boolean swatch = isDrawingSwatch(widget);
            // A non-swatch widget is centred on its inner anchor element, and a swatch on the
            // button itself. If neither element is found, the default target below is kept.
            Element anchor = button != null && !swatch
                    ? queryCached(buttonSelector + " .xaeroearth-native-anchor")
                    : button;
            // This is the default target. For a widget at y=100 with height 20, it gives 109 for a
            // normal widget and 110 for a swatch.
            double targetX = originalX + widget.m_5711_() / 2.0;
            double targetY = originalY + widget.m_93694_() * (swatch ? 0.50 : 0.45);
            if (anchor != null) {
                Element.DOMRect bounds = anchor.getBoundingClientRect();
                // A zero-sized rectangle, such as one for an element that has not been laid out,
                // leaves the default target in place.
                if (bounds.width > 0.0 && bounds.height > 0.0) {
                    // Convert the element's CSS pixels to GUI pixels.
                    targetX = (bounds.left + bounds.width / 2.0) * scale;
                    targetY = (bounds.top + bounds.height / 2.0) * scale;
                }
            }
            // Without texture access the icon is taken as 10x10 at offset 6,6. With texture access
            // it is the texture size, centred in the widget.
            int iconWidth = 10;
            int iconHeight = 10;
            int originalIconX = 6;
            int originalIconY = 6;
            if (widget instanceof GuiTexturedButtonAccess texture) {
                iconWidth = texture.earth$textureWidth();
                iconHeight = texture.earth$textureHeight();
                originalIconX = widget.m_5711_() / 2 - iconWidth / 2;
                originalIconY = widget.m_93694_() / 2 - iconHeight / 2;
            }
            // For swatches, hover is tested directly against the unmoved bounds, using half-open
            // ranges.
            boolean swatchHovered = mouseX >= originalX
                    && mouseX < originalX + widget.m_5711_()
                    && mouseY >= originalY
                    && mouseY < originalY + widget.m_93694_();
            boolean hovered = swatch ? swatchHovered : NativeMapSkin.hovered(widget);
            // Example: targetX 50.0 with iconWidth 10 rounds to 45. With originalX 30 and
            // originalIconX 6 this gives deltaX 9, so the icon's left edge moves from 36 to 45,
            // centred on 50.
            int deltaX = (int) Math.round(targetX - iconWidth / 2.0) - originalX - originalIconX;
            int deltaY = (int) Math.round(targetY - iconHeight / 2.0) - originalY - originalIconY;
            // An f_93623_ widget that is hovered gets its icon nudged one pixel down.
            if (widget.f_93623_ && hovered) {
                deltaY++;
            }
            try {
                int left = originalX;
                int top = originalY;
                int right = left + widget.m_5711_();
                int bottom = top + widget.m_93694_();
                if (deltaX != 0 || deltaY != 0) {
                    NativeMapSkin.position(widget, originalX + deltaX, originalY + deltaY);
                }
                // The clip rectangles use the unmoved bounds. They cover the left and right strips
                // at full height, then the strips above and below within the menu's horizontal
                // span.
                if (open != null
                        && right > open.x()
                        && left < open.x() + open.width()
                        && bottom > open.y()
                        && top < open.y() + open.height()) {
                    region(graphics, widget, mouseX + deltaX, mouseY + deltaY, left, top,
                            Math.min(right, open.x()), bottom, renderer);
                    region(graphics, widget, mouseX + deltaX, mouseY + deltaY,
                            Math.max(left, open.x() + open.width()), top, right, bottom, renderer);
                    int visibleLeft = Math.max(left, open.x());
                    int visibleRight = Math.min(right, open.x() + open.width());
                    region(graphics, widget, mouseX + deltaX, mouseY + deltaY, visibleLeft, top,
                            visibleRight, Math.min(bottom, open.y()), renderer);
                    region(graphics, widget, mouseX + deltaX, mouseY + deltaY, visibleLeft,
                            Math.max(top, open.y() + open.height()), visibleRight, bottom, renderer);
                } else {
                    renderer.draw(graphics, widget, mouseX + deltaX, mouseY + deltaY);
                }
            } finally {
                // The original position is restored and the tint cleared even if the renderer
                // throws.
                if (deltaX != 0 || deltaY != 0) {
                    NativeMapSkin.position(widget, originalX, originalY);
                }
                iconTint = null;
            }
        }
    }

    /**
     * Empty or inverted rectangles are skipped. For example, when the widget starts right of the
     * menu's left edge, the left strip has right <= left.
     */
    private static <G> void region(
            G graphics,
            AbstractWidget button,
            int mouseX,
            int mouseY,
            int left,
            int top,
            int right,
            int bottom,
            IconRenderer<G> renderer
    ) {
        if (right > left && bottom > top) {
            renderer.drawRegion(graphics, button, mouseX, mouseY, left, top, right, bottom);
        }
    }

    static Integer settingsColor() {
        // Uses the background colour of the settings surface element.
        long generation = document.getRefreshGeneration();
        if (settingsSurface == null || !settingsSurface.isConnected() || settingsSurfaceGeneration != generation) {
            settingsSurface = document.querySelector(".xaeroearth-settings-surface");
            settingsSurfaceGeneration = generation;
        }
        if (settingsSurface == null) {
            return null;
        }
        Background background = Background.of(settingsSurface);
        return Color.parse(background.color);
    }

    /// Returns and clears the queued tooltips when the given graphics produced them.
    static List<TooltipView> pendingTooltips(Object graphics) {
        // Tooltips are handed out only when the same graphics object was both the render and the
        // tooltip graphics; any other caller gets an empty list and the queue is left unchanged.
        if (graphics != renderedGraphics
                || graphics != tooltipGraphics
                || tooltips.isEmpty()) {
            return List.of();
        }
        // The queue is copied before it is cleared. It is cleared even when the screen or
        // preference check below discards the tooltips.
        List<TooltipView> pending = List.copyOf(tooltips);
        tooltips.clear();
        return screen == null
                || NativeMapSkin.currentScreen() != screen
                || !EarthPreferences.ENABLED.get()
                ? List.of()
                : pending;
    }

}
