/*
 * Turns stylesheet text into rules and merges them into per-element property maps. parse cuts a
 * sheet into one Rule per selector, with shorthands expanded by declarations; compute layers the
 * tag's display default, the parent's color, each matching rule in ascending specificity and then
 * the inline style attribute, each later layer overwriting earlier keys. Rules match right to
 * left, from the element up its ancestors. color and parseColor give 0xAARRGGBB ints, 0 for
 * anything unreadable.
 */
package io.github.lanlara.kltytonui.style;

import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.layout.CssLength;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An element's computed style: its tag's defaults, the inherited color, matching rules by specificity, then its style attribute. */
public final class Style {
    /**
     * Keys are upper-case tag names, looked up with tagName as is; any tag not listed displays as
     * block.
     */
    private static final Map<String, String> DISPLAY = Map.ofEntries(Map.entry("HEAD", "none"),
            Map.entry("LINK", "none"), Map.entry("STYLE", "none"), Map.entry("SCRIPT", "none"),
            Map.entry("TITLE", "none"), Map.entry("META", "none"), Map.entry("TABLE", "table"),
            Map.entry("THEAD", "table-header-group"), Map.entry("TBODY", "table-row-group"),
            Map.entry("TFOOT", "table-footer-group"), Map.entry("TR", "table-row"),
            Map.entry("TD", "table-cell"), Map.entry("TH", "table-cell"));
    /**
     * One compound part: a tag, id or class name, the star, an attribute test with optional quoted
     * or bare value, or a pseudo. It drives both specificity and compound matching.
     */
    private static final Pattern PART = Pattern.compile("[#.]?[\\w-]+|\\*|\\[([\\w-]+)(?:=\"?([^\"\\]]*)\"?)?]|::?[\\w-]+");
    /**
     * Splits on whitespace outside parentheses, so rgb(1, 2, 3) stays one token.
     */
    private static final Pattern TOKEN_GAP = Pattern.compile("\\s+(?![^(]*\\))");
    private static final Pattern RGB = Pattern.compile("rgba?\\(([^)]*)\\)");
    private static final String[] SIDES = {"top", "right", "bottom", "left"};

    public String display, opacity, dynamicRangeLimit, mixBlendMode, isolation, filter, backdropFilter;
    private final Map<String, String> values;

    private Style(Map<String, String> values) {
        this.values = values;
        display = values.get("display");
        opacity = values.getOrDefault("opacity", "1");
        dynamicRangeLimit = values.getOrDefault("dynamic-range-limit", "standard");
        mixBlendMode = values.getOrDefault("mix-blend-mode", "normal");
        isolation = values.getOrDefault("isolation", "auto");
        filter = values.getOrDefault("filter", "none");
        backdropFilter = values.getOrDefault("backdrop-filter", "none");
    }

    public static Style compute(Element element, Style parent, List<Rule> rules) {
        Map<String, String> values = new HashMap<>();
        values.put("display", DISPLAY.getOrDefault(element.tagName, "block"));
        // Color is inherited: the root starts white and each child takes its parent's final color.
        values.put("color", parent == null ? "#ffffff" : parent.values.get("color"));
        List<Rule> matched = new ArrayList<>();
        for (Rule rule : rules) if (rule.matches(element)) matched.add(rule);
        // List.sort is stable, so rules of equal specificity keep sheet order and the later one
        // wins in putAll.
        matched.sort(Comparator.comparingInt(Rule::specificity));
        for (Rule rule : matched) values.putAll(rule.declarations);
        String inline = element.getAttribute("style");
        // Inline declarations overwrite every rule; !important is stripped during parsing, so it
        // never changes this order.
        if (inline != null) values.putAll(declarations(inline));
        return new Style(values);
    }

    public String get(String name) {
        return values.get(name);
    }

    public CssLength widthLength() {
        return CssLength.parse(values.get("width"));
    }

    public CssLength heightLength() {
        return CssLength.parse(values.get("height"));
    }

    public boolean isBorderBox() {
        return "border-box".equals(values.get("box-sizing"));
    }

    public boolean isInFlow() {
        String position = values.get("position");
        return !"none".equals(display) && !"absolute".equals(position) && !"fixed".equals(position);
    }

    /** Whether overflow on either axis clips the content. */
    public boolean clips() {
        for (String name : new String[] {"overflow", "overflow-x", "overflow-y"})
            if (values.containsKey(name) && !"visible".equals(values.get(name))) return true;
        return false;
    }

    /** The property as 0xAARRGGBB; 0 when unset or not a color. */
    public int color(String name) {
        return parseColor(values.get(name));
    }

    public static int parseColor(String value) {
        if (value == null) return 0;
        value = value.trim().toLowerCase(Locale.ROOT);
        Matcher rgb = RGB.matcher(value);
        if (rgb.matches()) {
            String[] parts = rgb.group(1).trim().split("[,\\s/]+");
            // Values with other characters, such as percentages, or with fewer than three parts
            // give 0.
            if (!rgb.group(1).matches("[\\d.,\\s/]+") || parts.length < 3) return 0;
            int alpha = parts.length > 3 ? (int) Math.round(Double.parseDouble(parts[3]) * 255) : 255;
            // Alpha is a 0 to 1 fraction scaled to 255 and rounded; channels are truncated.
            // rgba(255, 0, 0, 0.5) gives 0x80FF0000.
            return alpha << 24 | (int) Double.parseDouble(parts[0]) << 16 | (int) Double.parseDouble(parts[1]) << 8 | (int) Double.parseDouble(parts[2]);
        }
        if (value.matches("#[0-9a-f]{3,8}")) {
            String hex = value.substring(1);
            // Three or four digits are doubled, so #f00 becomes ff0000 and gives 0xFFFF0000. Eight
            // digits are RRGGBBAA moved to AARRGGBB, so #11223344 gives 0x44112233; five or seven
            // digits give 0.
            if (hex.length() <= 4) hex = hex.replaceAll("(.)", "$1$1");
            long parsed = Long.parseLong(hex, 16);
            return hex.length() == 8 ? (int) (parsed >>> 8 | (parsed & 0xFF) << 24) : hex.length() == 6 ? (int) parsed | 0xFF000000 : 0;
        }
        return switch (value) {
            case "black" -> 0xFF000000;
            case "white" -> 0xFFFFFFFF;
            case "red" -> 0xFFFF0000;
            case "green" -> 0xFF008000;
            case "blue" -> 0xFF0000FF;
            case "gray", "grey" -> 0xFF808080;
            default -> 0;
        };
    }

    /** Plain rules of a sheet, one per selector; at-rule blocks are skipped. */
    public static List<Rule> parse(String css) {
        List<Rule> rules = new ArrayList<>();
        // Comments go first so braces or semicolons inside them do not move the depth count.
        css = css.replaceAll("(?s)/\\*.*?\\*/", "");
        int depth = 0, start = 0;
        String prelude = "";
        for (int i = 0; i < css.length(); i++) {
            char c = css.charAt(i);
            // Only the outermost block's prelude and body are used, so rules nested inside
            // at-rules are skipped with them.
            if (c == '{' && depth++ == 0) {
                prelude = css.substring(start, i).trim();
                start = i + 1;
            } else if (c == '}' && depth > 0 && --depth == 0) {
                if (!prelude.startsWith("@")) {
                    Map<String, String> declarations = declarations(css.substring(start, i));
                    // Every selector in a comma list gets its own Rule, all sharing one
                    // declarations map.
                    for (String selector : prelude.split(",")) rules.add(Rule.of(selector, declarations));
                }
                // A closed block moves start past its brace, and a semicolon at depth 0 does the
                // same, so a statement such as @import never ends up in front of the next
                // selector.
                start = i + 1;
            } else if (c == ';' && depth == 0) start = i + 1;
        }
        return rules;
    }

    /** Declarations with the margin, padding, border and background shorthands expanded. */
    static Map<String, String> declarations(String text) {
        Map<String, String> out = new HashMap<>();
        for (String declaration : text.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon < 0) continue;
            String name = declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = declaration.substring(colon + 1).replace("!important", "").trim();
            String[] tokens = TOKEN_GAP.split(value);
            switch (name) {
                case "margin", "padding" -> sides(out, name + "-%s", tokens);
                case "border-width" -> sides(out, "border-%s-width", tokens);
                case "border-color" -> sides(out, "border-%s-color", tokens);
                case "border", "border-top", "border-right", "border-bottom", "border-left" -> {
                    // border reaches all four sides through the %s pattern; border-top and the
                    // like keep their side name, so sides writes that one key.
                    String side = name.equals("border") ? "%s" : name.substring(7);
                    for (String token : tokens) {
                        // Each token is sorted by kind: a color or transparent sets the color,
                        // none or a resolvable length sets the width (none as 0), and others such
                        // as solid are ignored. border: 1px solid red sets every width to 1px and
                        // every color to red.
                        String key = parseColor(token) != 0 || token.equals("transparent") ? "border-" + side + "-color"
                                : token.equals("none") || CssLength.parse(token).resolve(0) != null ? "border-" + side + "-width" : null;
                        if (key != null) sides(out, key, new String[] {token.equals("none") ? "0" : token});
                    }
                }
                case "background" -> {
                    // Only color tokens are kept; when several appear, the last wins.
                    for (String token : tokens) if (parseColor(token) != 0 || token.equals("transparent")) out.put("background-color", token);
                }
                default -> out.put(name, value);
            }
        }
        return out;
    }

    private static void sides(Map<String, String> out, String pattern, String[] t) {
        int n = t.length;
        // Expands one to four values the CSS way: missing right copies top, bottom copies top,
        // left copies right. 1px 2px gives top 1px, right 2px, bottom 1px, left 2px.
        String[] values = {t[0], t[n > 1 ? 1 : 0], t[n > 2 ? 2 : 0], t[n > 3 ? 3 : n > 1 ? 1 : 0]};
        for (int i = 0; i < 4; i++) out.put(pattern.formatted(SIDES[i]), values[i]);
    }

    /** A rule for one selector of compound parts joined by descendant or child (&gt;) combinators. */
    public record Rule(String[] selector, int specificity, Map<String, String> declarations) {
        static Rule of(String selector, Map<String, String> declarations) {
            // Spaces around > make a child combinator its own token, whatever the spacing in the
            // sheet.
            String[] tokens = selector.replace(">", " > ").trim().split("\\s+");
            int specificity = 0;
            Matcher part = PART.matcher(selector);
            while (part.find()) {
                char first = part.group().charAt(0);
                // Ids count 100, classes, attributes and pseudos 10, tags 1, the star 0. div.a >
                // #b scores 1 + 10 + 100 = 111.
                specificity += first == '#' ? 100 : first == '.' || first == '[' || first == ':' ? 10 : first == '*' ? 0 : 1;
            }
            return new Rule(tokens, specificity, declarations);
        }

        public boolean matches(Element element) {
            return matches(element, selector.length - 1);
        }

        private boolean matches(Element element, int i) {
            if (!compound(element, selector[i])) return false;
            if (i == 0) return true;
            // For a child combinator the compound two tokens back must match the direct parent; i
            // > 1 rejects a selector that begins with >.
            if (selector[i - 1].equals(">")) return i > 1 && element.parentElement != null && matches(element.parentElement, i - 2);
            // For a descendant combinator any ancestor may match the rest, each tried in turn up
            // to the root.
            for (Element up = element.parentElement; up != null; up = up.parentElement) if (matches(up, i - 1)) return true;
            return false;
        }

        private static boolean compound(Element element, String compound) {
            Matcher part = PART.matcher(compound);
            for (int at = 0; at < compound.length(); at = part.end()) {
                // The parts must cover the compound with no gaps, so any syntax PART does not know
                // makes the compound fail.
                if (!part.find(at) || part.start() != at) return false;
                String p = part.group();
                boolean ok = switch (p.charAt(0)) {
                    case '#' -> p.substring(1).equals(element.getAttribute("id"));
                    case '.' -> element.getClassList().contains(p.substring(1));
                    case '*' -> true;
                    case '[' -> part.group(2) == null ? element.hasAttribute(part.group(1))
                            : part.group(2).equals(element.getAttribute(part.group(1)));
                    // Pseudo parts never match, so a rule using one never applies.
                    case ':' -> false;
                    default -> p.equalsIgnoreCase(element.tagName);
                };
                if (!ok) return false;
            }
            return true;
        }
    }
}
