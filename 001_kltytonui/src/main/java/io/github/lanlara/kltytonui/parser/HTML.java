package io.github.lanlara.kltytonui.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Element;

/** Parses pages and keeps each page's script code, its {@code <script>} elements and on… attributes, for the engine's warm-up. */
public final class HTML {
    /**
     * Keyed by page path; concurrent so parse and preparedScripts may run on different threads.
     */
    private static final Map<String, List<PreparedScript>> SCRIPTS = new ConcurrentHashMap<>();

    private HTML() {
    }

    public record PreparedScript(String source, String sourceName) {
    }

    /** The page's root element; its script code replaces what an earlier parse of the path left. */
    public static Element parse(String path, String html) {
        // Jsoup always builds an html element, and it is the document's first child element.
        Element root = Jsoup.parse(html).child(0);
        List<PreparedScript> scripts = new ArrayList<>();
        for (Element element : root.getAllElements()) {
            // Only inline script text is kept; a src attribute is not followed.
            if (element.tagName().equals("script")) scripts.add(new PreparedScript(element.data(), path));
            // Every attribute starting with on counts; names like page.html#onclick tell the
            // handlers apart.
            for (Attribute attribute : element.attributes())
                if (attribute.getKey().startsWith("on")) scripts.add(new PreparedScript(attribute.getValue(), path + "#" + attribute.getKey()));
        }
        // Replaces rather than merges, so a reparse drops scripts the page no longer has.
        SCRIPTS.put(path, scripts);
        return root;
    }

    public static List<PreparedScript> preparedScripts() {
        // A new list over all pages; the order between pages follows the map and is not fixed.
        return SCRIPTS.values().stream().flatMap(List::stream).toList();
    }
}
