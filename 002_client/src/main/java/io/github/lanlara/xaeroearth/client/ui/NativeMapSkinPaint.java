/*
 * Draws the foreground icons of native map widgets so they line up with elements in the skin
 * document, and also supplies the settings surface colour and pending tooltips. For each visible
 * widget, icons finds its skin element and sets the shared iconTint. It then moves the widget so
 * its texture centres on the anchor and draws it through the caller's IconRenderer. In a finally
 * block it restores the widget position and clears the tint. Where a widget overlaps the open
 * menu, it is drawn as up to four clipped strips around the menu rectangle, so the menu area stays
 * uncovered.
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

/** Draws native widget icons aligned to the skin document and clipped around the open menu. */
final class NativeMapSkinPaint extends NativeMapSkinState {
  private NativeMapSkinPaint() {}

  /**
   * G is the caller's graphics type. draw renders the whole widget, while drawRegion renders only
   * inside the box given by its left, top, right and bottom edges.
   */
  interface IconRenderer<G> {
    void draw(G graphics, AbstractWidget button, int mouseX, int mouseY);

    void drawRegion(
        G graphics,
        AbstractWidget button,
        int mouseX,
        int mouseY,
        int clipLeft,
        int clipTop,
        int clipRight,
        int clipBottom);
  }

  static <G> void icons(G graphics, int mouseX, int mouseY, IconRenderer<G> renderer) {
    if (mountingControls()) {
      return;
    }
    WidgetBounds openMenu = openMenuBounds();
    double scale = document.getViewport().renderScale();
    for (WidgetView entry : widgets) {
      AbstractWidget button = entry.widget();
      if (!button.visible || !hasNativeForeground(button)) {
        continue;
      }
      String selector = "[data-native-key=\"widget-" + entry.id() + "\"] .mc-button";
      Element buttonElement = queryCached(selector);
      // A tint is set only for a GuiTexturedButton that has a matching skin element, and it comes
      // from that element's text colour.
      iconTint =
          buttonElement == null || !(button instanceof GuiTexturedButton)
              ? null
              : Text.of(buttonElement).color.getValue();
      int originalX = NativeMapSkin.x(button);
      int originalY = NativeMapSkin.y(button);
      boolean swatch = isDrawingSwatch(button);
      // Swatches centre on the button element itself, and other buttons on the nested anchor
      // element. When no element is found, the widget's own centre is kept.
      Element anchor =
          buttonElement == null || swatch
              ? buttonElement
              : queryCached(selector + " .xaeroearth-native-anchor");
      double centerX = originalX + button.getWidth() / 2.0;
      // By default the icon centres horizontally and 45% of the way down, or halfway down for
      // swatches. For example, a button at y=20 with height 20 gives 29.0.
      double centerY = originalY + button.getHeight() * (swatch ? 0.5D : 0.45D);
      if (anchor != null) {
        Element.DOMRect bounds = anchor.getBoundingClientRect();
        if (bounds.width > 0 && bounds.height > 0) {
          // The anchor's rectangle is in document units, so it is multiplied by the render scale.
          // A rectangle of zero size is ignored.
          centerX = (bounds.left + bounds.width / 2.0) * scale;
          centerY = (bounds.top + bounds.height / 2.0) * scale;
        }
      }
      int width = button.getWidth();
      int height = button.getHeight();
      int textureWidth = 10;
      int textureHeight = 10;
      int offsetX = 6;
      int offsetY = 6;
      // Without the accessor, a 10x10 texture at offset 6 is assumed. With it, the offset centres
      // the texture in the button: width 20 and texture 16 give offset 2.
      if (button instanceof GuiTexturedButtonAccess access) {
        textureWidth = access.earth$textureWidth();
        textureHeight = access.earth$textureHeight();
        offsetX = width / 2 - textureWidth / 2;
        offsetY = height / 2 - textureHeight / 2;
      }
      boolean hovered =
          swatch
              ? mouseX >= originalX
                  && mouseX < originalX + width
                  && mouseY >= originalY
                  && mouseY < originalY + height
              : NativeMapSkin.hovered(button);
      // This moves the texture's top-left corner to the anchor centre minus half the texture size.
      // Example: with originalX 100, offsetX 2, texture width 16 and centerX 120, round(112) - 100
      // - 2 = 10. An active, hovered button is nudged down one more pixel.
      int movementX =
          (int) Math.round(centerX - textureWidth / 2.0) - originalX - offsetX;
      int movementY =
          (int) Math.round(centerY - textureHeight / 2.0)
              - originalY
              - offsetY
              + (button.active && hovered ? 1 : 0);
      try {
        // Clipping uses the widget's unmoved bounds.
        int left = originalX;
        int top = originalY;
        int right = left + width;
        int bottom = top + height;
        if (movementX != 0 || movementY != 0) {
          NativeMapSkin.position(button, originalX + movementX, originalY + movementY);
        }
        // When the widget misses the menu, it is drawn whole. Otherwise the full-height left and
        // right strips are drawn first, then the top and bottom strips over the overlapping
        // columns only, so no pixel is drawn twice.
        if (openMenu == null
            || right <= openMenu.x()
            || left >= openMenu.x() + openMenu.width()
            || bottom <= openMenu.y()
            || top >= openMenu.y() + openMenu.height()) {
          // Mouse coordinates are shifted by the same movement, so the renderer's hover test
          // matches the moved widget.
          renderer.draw(graphics, button, mouseX + movementX, mouseY + movementY);
        } else {
          region(
              graphics,
              button,
              mouseX + movementX,
              mouseY + movementY,
              left,
              top,
              Math.min(right, openMenu.x()),
              bottom,
              renderer);
          region(
              graphics,
              button,
              mouseX + movementX,
              mouseY + movementY,
              Math.max(left, openMenu.x() + openMenu.width()),
              top,
              right,
              bottom,
              renderer);
          int middleLeft = Math.max(left, openMenu.x());
          int middleRight = Math.min(right, openMenu.x() + openMenu.width());
          region(
              graphics,
              button,
              mouseX + movementX,
              mouseY + movementY,
              middleLeft,
              top,
              middleRight,
              Math.min(bottom, openMenu.y()),
              renderer);
          region(
              graphics,
              button,
              mouseX + movementX,
              mouseY + movementY,
              middleLeft,
              Math.max(top, openMenu.y() + openMenu.height()),
              middleRight,
              bottom,
              renderer);
        }
      } finally {
        // Restoring here keeps the widget's real position and a null tint even if the renderer
        // throws.
        if (movementX != 0 || movementY != 0) {
          NativeMapSkin.position(button, originalX, originalY);
        }
        iconTint = null;
      }
    }
  }

  private static <G> void region(
      G graphics,
      AbstractWidget button,
      int mouseX,
      int mouseY,
      int left,
      int top,
      int right,
      int bottom,
      IconRenderer<G> renderer) {
    // Empty or inverted strips are skipped. For example, a widget lying wholly left of the menu
    // yields a right strip whose left edge exceeds its right edge.
    if (right > left && bottom > top) {
      renderer.drawRegion(graphics, button, mouseX, mouseY, left, top, right, bottom);
    }
  }

  static Integer settingsColor() {
    long generation = document.getRefreshGeneration();
    // Re-query when the cached surface is missing, detached, or from an older
    // refresh generation.
    if (settingsSurface == null || !settingsSurface.isConnected()
        || settingsSurfaceGeneration != generation) {
      // When no element matches, the cache stays null and is queried again on the next call.
      settingsSurface = document.querySelector(".xaeroearth-settings-surface");
      settingsSurfaceGeneration = generation;
    }
    return settingsSurface == null
        ? null
        : Color.parse(Background.of(settingsSurface).color);
  }

  static List<TooltipView> pendingTooltips(Object graphics) {
    // Tooltips are handed out only when both the render pass and the tooltip
    // pass used this graphics object; they are cleared once consumed.
    if (graphics != renderedExtractor
        || graphics != tooltipExtractor
        || tooltips.isEmpty()) {
      return List.of();
    }
    // The list is copied before clearing, and the stored tooltips are dropped even when the screen
    // or preference check then returns an empty list.
    List<TooltipView> pending = List.copyOf(tooltips);
    tooltips.clear();
    return screen != null
            && NativeMapSkin.currentScreen() == screen
            && EarthPreferences.ENABLED.get()
        ? pending
        : List.of();
  }
}
