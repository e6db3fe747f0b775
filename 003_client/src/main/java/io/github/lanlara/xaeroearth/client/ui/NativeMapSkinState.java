package io.github.lanlara.xaeroearth.client.ui;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

import xaero.map.gui.GuiTexturedButton;

/// The skin's document, the screen it skins with that screen's widgets, and what one frame's paint carries from step
/// to step.
class NativeMapSkinState {
    static Document document;
    static Screen screen;
    static List<WidgetView> widgets = List.of();
    static Integer iconTint;
    static Element settingsSurface;
    static long settingsSurfaceGeneration;
    /** The graphics the document was last painted for, and the one whose widgets last queued tooltips. */
    static Object renderedGraphics, tooltipGraphics;
    static List<TooltipView> tooltips = new ArrayList<>();
    /**
     * Optional, so a selector that matches nothing is cached too; computeIfAbsent stores no null
     * value.
     */
    private static final Map<String, Optional<Element>> queried = new HashMap<>();

    /** True until the document has laid out the widget elements last mounted. */
    static boolean mountingControls() {
        // Needs the document, which exists once NativeMapSkin has rendered.
        return document.hasPendingRenderState();
    }

    /** A menu of the skin open over the map, which no widget may be painted over; null while none is. */
    static WidgetBounds openMenuBounds() {
        Element menu = document.querySelector(".xaeroearth-open-menu");
        if (menu == null) return null;
        Element.DOMRect box = menu.getBoundingClientRect();
        double scale = document.getViewport().renderScale();
        // Document pixels times the render scale give GUI pixels, truncated toward zero.
        return new WidgetBounds((int) (box.left * scale), (int) (box.top * scale), (int) (box.width * scale), (int) (box.height * scale));
    }

    /** The selector's first element, remembered until the widget elements are mounted anew. */
    static Element queryCached(String selector) {
        return queried.computeIfAbsent(selector, key -> Optional.ofNullable(document.querySelector(key))).orElse(null);
    }

    static void forgetQueries() {
        queried.clear();
    }

    /** Widgets whose own drawing (an icon, a colour) shows over their element; the document draws the rest. */
    static boolean hasNativeForeground(AbstractWidget widget) {
        return widget instanceof GuiTexturedButton || isDrawingSwatch(widget);
    }

    /** A colour swatch: a widget with neither an icon nor a text. */
    static boolean isDrawingSwatch(AbstractWidget widget) {
        // A GuiTexturedButton never counts as a swatch, even when its text is empty.
        return !(widget instanceof GuiTexturedButton) && widget.m_6035_().getString().isEmpty();
    }
}
