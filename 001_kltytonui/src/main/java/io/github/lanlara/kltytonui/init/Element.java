/*
 * Holds one node of the element tree: an upper-cased tag name, ordered attributes, its own text,
 * child elements and event listeners. Changes to attributes, text, children or top-layer state are
 * reported to the owning document through markDirty with a flag value. appendChild and remove keep
 * the children list and both parent links in step, and fire connected or disconnected on the
 * subtree when it joins or leaves the document's root tree. Around these moves they call the
 * DocumentExpander hooks and NeonPageRuntime. Layout writes a position and size into the Renderer,
 * and getBoundingClientRect reads them back.
 */
package io.github.lanlara.kltytonui.init;

import io.github.lanlara.kltytonui.dom.DocumentExpander;
import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.layout.Size;
import io.github.lanlara.kltytonui.registry.LanlaraUIRegistry;
import io.github.lanlara.kltytonui.resource.async.style.StyleAsyncHandler;
import io.github.lanlara.kltytonui.script.neon.NeonPageRuntime;
import io.github.lanlara.kltytonui.style.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class Element extends Node {
    public final String tagName;
    public Element parentElement;
    public final List<Element> children = new ArrayList<>();
    /** Rules of a loaded {@code <link rel="stylesheet">}; null until it loads. */
    public List<Style.Rule> sheet;
    String text = "";
    Style style;
    boolean topLayer;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final Map<String, List<Consumer<Event>>> listeners = new HashMap<>();
    private final Renderer renderer = new Renderer();

    public Element(Document document, String tagName) {
        this.document = document;
        // Upper-casing with Locale.ROOT makes checks such as "LINK" in connected() independent of
        // the source's case and of the default locale.
        this.tagName = tagName.toUpperCase(Locale.ROOT);
    }

    /** Turns a plain element whose tag is registered into its element class, moving attributes, text and children over. */
    public static Element init(Element origin) {
        // Only an exact Element is upgraded, and a subclass is returned unchanged. If the registry
        // returns null, the origin itself is returned.
        Element element = origin.getClass() == Element.class ? LanlaraUIRegistry.create(origin.document, origin.tagName) : null;
        if (element == null) return origin;
        element.attributes.putAll(origin.attributes);
        element.text = origin.text;
        // The copy is needed because appendChild removes each child from origin.children, which
        // would otherwise change the list during iteration.
        for (Element child : List.copyOf(origin.children)) element.appendChild(child);
        // Runs after attributes, text and children have moved, so the subclass sees a filled
        // element.
        element.onInitFromDom(origin);
        return element;
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public void setAttribute(String name, String value) {
        // Map.put returns the old value, so the document is marked only when the value really
        // changes; a first set compares against null and marks it. The value must not be null.
        if (!value.equals(attributes.put(name, value))) changed(7);
    }

    public void removeAttribute(String name) {
        // Marks the document only if the attribute existed.
        if (attributes.remove(name) != null) changed(7);
    }

    /** This element's own text, without its children's. */
    public String ownText() {
        return text;
    }

    public String getTextContent() {
        StringBuilder content = new StringBuilder(text);
        // Own text comes before the children's text, depth first: text "a" with children "b" and
        // "c" gives "abc".
        for (Element child : children) content.append(child.getTextContent());
        return content.toString();
    }

    public void setTextContent(String value) {
        // Iterates a copy because each remove() takes the child out of this list.
        for (Element child : List.copyOf(children)) child.remove();
        text = value == null ? "" : value;
        changed(15);
    }

    public String getInnerText() {
        return getTextContent();
    }

    public Element appendChild(Element child) {
        // Read before the move, so the expander hooks run only when this parent is already in the
        // document's tree.
        boolean runtime = isConnected();
        if (runtime) for (DocumentExpander expander : Document.expanders()) expander.validateRuntimeInsertion(document, this, child);
        // The old document is kept for adopt. remove() then detaches the child from any old
        // parent, so appending an existing child moves it to the end.
        Document previous = child.document;
        child.remove();
        children.add(child);
        // Node.isConnected walks parentNode, so both links have to be set before the check below.
        child.parentNode = child.parentElement = this;
        // Adopting comes before connected(), so a stylesheet link resolves its href against the
        // new owner.
        child.adopt(document, previous);
        if (child.isConnected()) child.connected();
        changed(15);
        if (runtime) for (DocumentExpander expander : Document.expanders()) expander.normalizeRuntimeChildren(document, this);
        return child;
    }

    public void remove() {
        Element parent = parentElement;
        if (parent == null) return;
        // Computed before detaching, because once detached the root of this subtree is the element
        // itself.
        boolean connected = isConnected();
        parent.children.remove(this);
        parentNode = parentElement = null;
        if (connected) disconnected();
        parent.changed(15);
        // Runs after the parent is marked dirty, so an expander can put back content the parent
        // needs.
        if (connected) for (DocumentExpander expander : Document.expanders()) expander.restoreRequiredContent(parent.document, parent);
        NeonPageRuntime.treeChanged(this);
    }

    /** Moves the subtree into the owner document and tells the scripts of both documents. */
    private void adopt(Document owner, Document previous) {
        document = owner;
        NeonPageRuntime.treeChanged(this, previous);
        // Descendants are revisited only when the owner changes.
        if (owner != previous) for (Element child : children) child.adopt(owner, previous);
    }

    public boolean contains(Element other) {
        // Walks up from other, so an element contains itself.
        for (Element e = other; e != null; e = e.parentElement) if (e == this) return true;
        return false;
    }

    /** A stylesheet link starts loading once it joins the document. */
    void connected() {
        // Needs rel of stylesheet in any case and an href. The href is resolved by the document,
        // then descendants are visited parent first.
        if ("LINK".equals(tagName) && "stylesheet".equalsIgnoreCase(getAttribute("rel")) && hasAttribute("href"))
            StyleAsyncHandler.INSTANCE.load(this, document.resolve(getAttribute("href")));
        for (Element child : children) child.connected();
    }

    void disconnected() {
        // The hook fires on the parent before any of its children.
        onDisconnectedFromDocument();
        for (Element child : children) child.disconnected();
    }

    public Iterable<String> getClassNames() {
        return classes();
    }

    private List<String> classes() {
        String names = attributes.get("class");
        // Trims the value and splits it on whitespace runs: " a  b " gives [a, b]. A missing or
        // blank value gives an empty list, and duplicates are kept.
        return names == null || names.isBlank() ? List.of() : List.of(names.trim().split("\\s+"));
    }

    public DOMTokenList getClassList() {
        // Holds no state; each call reads the class attribute afresh.
        return new DOMTokenList();
    }

    public void setClassName(String names) {
        setAttribute("class", names);
    }

    public void setTopLayer(boolean topLayer) {
        this.topLayer = topLayer;
        changed(1);
    }

    public void addEventListener(String type, Consumer<Event> listener) {
        // Each type keeps its listeners in the order they were added, and duplicates are allowed.
        listeners.computeIfAbsent(type, k -> new ArrayList<>()).add(listener);
    }

    protected void addInternalEventListener(String type, Consumer<Event> listener) {
        addEventListener(type, listener);
    }

    /** Runs this element's on… attribute, then its listeners; a listener may add or remove listeners meanwhile. */
    public void dispatch(Event event) {
        String handler = attributes.get("on" + event.type);
        // The attribute for type "click" is "onclick". It runs through document.runScript with the
        // label path#onclick, and only when a document exists.
        if (handler != null && document != null)
            document.runScript(() -> NeonPageRuntime.eval(handler, event, document.path + "#on" + event.type));
        // Iterating a snapshot means listeners added or removed by a listener take effect from the
        // next dispatch.
        for (Consumer<Event> listener : List.copyOf(listeners.getOrDefault(event.type, List.of()))) listener.accept(event);
    }

    public Style getComputedStyle() {
        // Commits pending style work first; getRawComputedStyle skips this step and can return an
        // older style.
        if (document != null) document.commitPendingStyleRecalcForRender();
        return style;
    }

    public Style getRawComputedStyle() {
        return style;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public DOMRect getBoundingClientRect() {
        Size size = renderer.size.get();
        // The size is null until place() sets it, and NormalFlow.reset clears it, so an unlaid
        // element reports a zero rectangle.
        return size == null ? new DOMRect(0, 0, 0, 0) : new DOMRect(renderer.x, renderer.y, size.width(), size.height());
    }

    protected void onInitFromDom(Element origin) {
    }

    public void onDisconnectedFromDocument() {
    }

    public void tick() {
    }

    public List<Element> getRenderChildren() {
        return children;
    }

    public List<Element> getExistingLayoutChildren() {
        return children;
    }

    public List<Node> getRenderChildNodes() {
        return new ArrayList<>(children);
    }

    private void changed(int flags) {
        // Elements without a document record no changes.
        if (document != null) document.markDirty(this, flags);
    }

    /** Layout result: the border box's document position and size, set by the last layout. */
    public static final class Renderer {
        /**
         * NormalFlow stores a width-only Size here before the height is known, then the final
         * size.
         */
        public final AtomicReference<Size> size = new AtomicReference<>();
        public double x;
        public double y;
    }

    public static class DOMRect {
        public final double x, y, width, height, left, top;

        public DOMRect(double x, double y, double width, double height) {
            // left and top always equal x and y.
            this.x = left = x;
            this.y = top = y;
            this.width = width;
            this.height = height;
        }
    }

    public final class DOMTokenList {
        public void add(String name) {
            List<String> names = new ArrayList<>(classes());
            // Keeps the existing order and appends only a new name: "a b" with add("c") gives "a b
            // c".
            if (!names.contains(name)) names.add(name);
            setClassName(String.join(" ", names));
        }

        public void remove(String... names) {
            List<String> kept = new ArrayList<>(classes());
            // removeAll drops every occurrence of each name.
            kept.removeAll(List.of(names));
            // Removing every class leaves class="" rather than removing the attribute.
            setClassName(String.join(" ", kept));
        }

        public boolean contains(String name) {
            return classes().contains(name);
        }
    }
}
