/*
 * Lays out the tree in one depth-first pass that sets each element's position and border-box size,
 * then places its children. In-flow children stack below the parent's text line, fixed children
 * sit in the viewport and other out-of-flow children sit in the parent's border box. Sizes come
 * from Table when assigned, otherwise from the width and height rules below. Heights add up
 * in-flow children's outer heights.
 */
package io.github.lanlara.kltytonui.layout;

import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.render.FontDrawer;
import io.github.lanlara.kltytonui.style.Style;
import io.github.lanlara.kltytonui.viewport.LanlaraViewport;

import java.util.List;

/**
 * Block layout: boxes stack top to bottom, an element's own text takes one line above its
 * children, auto widths fill the container, and tables are laid out by {@link Table}.
 */
public final class NormalFlow {
    private NormalFlow() {
    }

    /** Lays out the tree from its root at the viewport's top left. */
    public static void layout(Element root) {
        // Clearing first stops measurements from the previous pass being reused.
        LayoutMeasureCache.clear();
        // Every size is nulled so borderWidth cannot mistake last pass's size for an assigned one.
        reset(root);
        place(root, 0, 0);
    }

    private static void reset(Element element) {
        element.getRenderer().size.set(null);
        for (Element child : element.getExistingLayoutChildren()) reset(child);
    }

    private static void place(Element element, double x, double y) {
        Element.Renderer renderer = element.getRenderer();
        renderer.x = x;
        renderer.y = y;
        Size size = Table.resolveAssignedSize(element);
        if (size == null) {
            double width = borderWidth(element);
            // The width is known before the height, so children can resolve against it.
            renderer.size.set(new Size(width, 0));
            size = new Size(width, height(element));
        }
        renderer.size.set(size);
        LanlaraViewport viewport = element.document.getViewport();
        for (Element child : element.getRenderChildren()) {
            Style style = child.getComputedStyle();
            // Skipped children keep the null size from reset, so their bounding rect is zero.
            if ("none".equals(style.display)) continue;
            if (style.isInFlow()) {
                Position at = Table.computeChildPosition(child, element);
                // The child offset is relative to this element's border-box origin.
                place(child, x + at.x(), y + at.y());
            } else if ("fixed".equals(style.get("position"))) {
                Position at = offsets(child, viewport.layoutWidth(), viewport.layoutHeight());
                // Fixed boxes use the viewport size as their containing block and ignore the
                // parent's coordinates.
                place(child, at.x(), at.y());
            } else {
                Position at = offsets(child, size.width(), size.height());
                place(child, x + at.x(), y + at.y());
            }
        }
    }

    /** An out-of-flow box's place in its containing block from left/top, or right/bottom. */
    private static Position offsets(Element element, double width, double height) {
        Style style = element.getComputedStyle();
        Box box = Box.of(element);
        Double left = CssLength.parse(style.get("left")).resolve(width), right = CssLength.parse(style.get("right")).resolve(width);
        Double top = CssLength.parse(style.get("top")).resolve(height), bottom = CssLength.parse(style.get("bottom")).resolve(height);
        // left wins over right. For width 300, right 20, margin-right 5 and border width 100, x =
        // 300 - 20 - 5 - 100 = 175. With neither set, x is margin-left.
        double x = left != null ? left + box.margin[3]
                : right != null ? width - right - box.margin[1] - borderWidth(element) : box.margin[3];
        double y = top != null ? top + box.margin[0]
                : bottom != null ? height - bottom - box.margin[2] - height(element) : box.margin[0];
        return new Position(x, y);
    }

    public static Position computeChildPosition(Element element, Element parent, List<Element> siblings) {
        Box parentBox = Box.of(parent), box = Box.of(element);
        // The first child starts below the parent's top border and padding, plus one line if the
        // parent has its own text.
        double y = parentBox.offset("top") + textHeight(parent);
        for (Element sibling : siblings) {
            if (sibling == element) break;
            // Only in-flow siblings before the element add height. If element is missing from
            // siblings, every in-flow sibling is counted.
            if (sibling.getComputedStyle().isInFlow()) y += outerHeight(sibling);
        }
        // Margins add without collapsing. With top border 1, padding 4, no text, one earlier
        // sibling of height 20 with margins 5 and 5, and margin-top 3, y = 5 + 30 + 3 = 38.
        return new Position(parentBox.offset("left") + box.margin[3], y + box.margin[0]);
    }

    public static Size computeContentSize(Element element) {
        double height = textHeight(element);
        for (Element child : element.getRenderChildren()) if (child.getComputedStyle().isInFlow()) height += outerHeight(child);
        return new Size(contentWidth(element), height);
    }

    private static double outerHeight(Element element) {
        Box box = Box.of(element);
        // In a natural measurement the stored size is ignored and the height is recomputed.
        Size laid = Size.isNaturalMeasurementContext() ? null : element.getRenderer().size.get();
        return (laid != null ? laid.height() : height(element)) + box.margin[0] + box.margin[2];
    }

    private static double textHeight(Element element) {
        // Non-blank text takes exactly one line, whatever its length.
        return element.ownText().isBlank() ? 0 : FontDrawer.lineHeight();
    }

    static double contentWidth(Element element) {
        Double constraint = Size.getNaturalContentWidthConstraint(element);
        // A natural-width constraint wins; otherwise border and padding are subtracted, never
        // below 0.
        return constraint != null ? constraint : Math.max(0, borderWidth(element) - Box.of(element).inner());
    }

    /** Used border-box width: the table's or the last layout's, else width, else shrink-to-fit out of flow, else filling the container. */
    static double borderWidth(Element element) {
        Size assigned = Table.resolveAssignedSize(element);
        if (assigned == null && !Size.isNaturalMeasurementContext()) assigned = element.getRenderer().size.get();
        if (assigned != null) return assigned.width();
        Style style = element.getComputedStyle();
        Box box = Box.of(element);
        double basis = Size.getScaleWidth(element);
        Double explicit = style.widthLength().resolve(basis);
        // A content-box width of 100 with padding 10 and border 1 on each side gives 122.
        if (explicit != null) return style.isBorderBox() ? explicit : explicit + box.inner();
        if ("table".equals(style.display)) return Table.computeContentSize(element).width() + box.inner();
        // Shrink-to-fit: the max-content width, capped at the basis.
        if (!style.isInFlow()) return Math.min(intrinsic(element, false), basis);
        // In-flow auto width fills the basis minus horizontal margins, never going negative.
        return Math.max(0, basis - box.getMarginHorizontal());
    }

    /** Border-box height: the height property, else the content's. */
    static double height(Element element) {
        Style style = element.getComputedStyle();
        Box box = Box.of(element);
        CssLength length = style.heightLength();
        // Percentage heights count as auto.
        Double explicit = length.dependsOnPercentage() ? null : length.resolve(0);
        if (explicit != null) return style.isBorderBox() ? explicit : explicit + box.innerVertical();
        Size content = "table".equals(style.display) ? Table.computeContentSize(element) : computeContentSize(element);
        return content.height() + box.innerVertical();
    }

    /** Border-box min-content (longest word) or max-content width; percentage widths count as auto. */
    static double intrinsic(Element element, boolean min) {
        Style style = element.getComputedStyle();
        Box box = Box.of(element);
        CssLength length = style.widthLength();
        Double explicit = length.dependsOnPercentage() ? null : length.resolve(0);
        if (explicit != null) return style.isBorderBox() ? explicit : explicit + box.inner();
        double content = FontDrawer.width(element.ownText(), min);
        // A table's content width replaces the text width.
        if ("table".equals(style.display)) content = Table.computeContentSize(element).width();
        else for (Element child : element.getRenderChildren())
            if (child.getComputedStyle().isInFlow())
                content = Math.max(content, intrinsic(child, min) + Box.of(child).getMarginHorizontal());
        return content + box.inner();
    }
}
