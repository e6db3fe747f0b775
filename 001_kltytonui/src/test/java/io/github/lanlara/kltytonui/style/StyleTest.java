/*
 * Parses a small sheet with a comment, compound selectors and an @media block. It then checks how
 * `Style.compute` ranks and matches rules for a span, including shorthand expansion and an inline
 * style that overrides the sheet.
 */
package io.github.lanlara.kltytonui.style;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanlara.kltytonui.init.Element;
import java.util.List;
import org.junit.jupiter.api.Test;

class StyleTest {
    @Test
    void cascadeRanksBySpecificityThenInlineAndMatchesCombinators() {
        // The chain is outer.a > inner > span#x, so the span's parent is not the `.a` element.
        Element outer = new Element(null, "div"), inner = new Element(null, "div"), span = new Element(null, "span");
        outer.setAttribute("class", "a");
        outer.appendChild(inner);
        inner.appendChild(span);
        span.setAttribute("id", "x");
        List<Style.Rule> rules = Style.parse("/* c */ #x { color: #111111 } span { color: #222; border: 2px solid #0b0c0e }"
                + " .a > span { margin: 1px } .a span { padding: 3px 4px } @media screen { span { color: red } }");
        Style style = Style.compute(span, null, rules);
        // The id rule outranks both type rules, including the later one inside @media.
        assertEquals(0xFF111111, style.color("color"));
        assertNull(style.get("margin-left"), "the span's parent is not .a");
        // The descendant rule matches where the child rule did not; "3px 4px" puts 4px on the left
        // and 3px on the bottom.
        assertEquals("4px", style.get("padding-left"));
        assertEquals("3px", style.get("padding-bottom"));
        assertEquals("2px", style.get("border-left-width"));
        assertEquals(0xFF0B0C0E, style.color("border-top-color"));
        span.setAttribute("style", "color: rgba(255, 0, 0, 0.5)");
        // The inline style beats the id rule, and alpha 0.5 becomes 0x80.
        assertEquals(0x80FF0000, Style.compute(span, null, rules).color("color"));
    }
}
