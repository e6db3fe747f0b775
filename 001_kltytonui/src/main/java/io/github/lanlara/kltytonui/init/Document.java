package io.github.lanlara.kltytonui.init;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.dom.DocumentExpander;
import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.layout.NormalFlow;
import io.github.lanlara.kltytonui.loader.ClientLoader;
import io.github.lanlara.kltytonui.parser.HTML;
import io.github.lanlara.kltytonui.render.Base;
import io.github.lanlara.kltytonui.render.BodyRenderNodeProvider;
import io.github.lanlara.kltytonui.render.DocumentPaintCache;
import io.github.lanlara.kltytonui.render.RenderNode;
import io.github.lanlara.kltytonui.render.ScreenDocumentCache;
import io.github.lanlara.kltytonui.script.neon.NeonPageRuntime;
import io.github.lanlara.kltytonui.style.Style;
import io.github.lanlara.kltytonui.ui.ZoomHudManager;
import io.github.lanlara.kltytonui.viewport.LanlaraViewport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.jsoup.nodes.Attribute;

/** A page parsed from an HTML resource under assets/ (or the mod's assets/kltytonui/). */
public class Document {
    /**
     * Every open page, in creation order. Copy-on-write, so renderOpenPages and reloadAll can keep
     * iterating while a page is created or disposed meanwhile.
     */
    private static final List<Document> ALL = new CopyOnWriteArrayList<>();
    /**
     * Per thread, so each thread sees only the page it set itself.
     */
    private static final ThreadLocal<Document> CONTEXT = new ThreadLocal<>();
    private static final List<DocumentExpander> EXPANDERS = new CopyOnWriteArrayList<>();
    /**
     * True only while renderOpenPages runs, so render can tell that pass apart from a mod's own
     * call.
     */
    private static boolean paintingOpenPages;

    public final String path;
    public Element documentElement;
    public Element head;
    public Element body;
    private final UUID uuid = UUID.randomUUID();
    private final LanlaraViewport viewport = new LanlaraViewport();
    private final Map<String, List<Consumer<Event>>> listeners = new HashMap<>();
    /**
     * Replaced whole by commitRenderState and never changed in place, so a paint under way keeps
     * iterating the old list.
     */
    private List<RenderNode> paintList = List.of();
    private Element pressed;
    /** Pending work: 1 repaint, 2 layout, 4 style, 8 tree. */
    private int dirty;
    /**
     * Rises on every markDirty call, even when the flags were already set.
     */
    private long visualVersion;
    /**
     * Rises once each time reloadAll reloads this page.
     */
    private long refreshGeneration;
    private boolean disposed;
    private boolean reloadPersistent;
    /** Whether a mod renders the page itself (outside renderOpenPages), as xaeroearth does its map skin. */
    private boolean paintedByItsMod;

    private Document(String path, String html) {
        this.path = path;
        load(html);
    }

    public static List<Document> get(String path) {
        // One path may be open several times, since each create adds a new page. The returned list
        // cannot be modified.
        return ALL.stream().filter(document -> document.path.equals(path)).toList();
    }

    /** Loads and opens the page; null when the resource is missing or unreadable. */
    public static Document create(String path) {
        String html = read(path);
        if (html == null) return null;
        Document document = new Document(path, html);
        ALL.add(document);
        return document;
    }

    /** Registers an expander: it is applied to each page as it loads and hears of runtime tree changes. */
    public static void addExpander(DocumentExpander expander) {
        EXPANDERS.add(expander);
    }

    static List<DocumentExpander> expanders() {
        return EXPANDERS;
    }

    public static Iterable<Document> getAll() {
        return ALL;
    }

    /** Re-reads every open page that is not reload-persistent, as after a resource reload. */
    public static void reloadAll() {
        for (Document document : ALL) {
            // Reload-persistent pages, and pages whose resource cannot be read now, keep their
            // current tree.
            String html = document.reloadPersistent ? null : read(document.path);
            if (html == null) continue;
            // The old tree leaves the page, its listeners are dropped and its script state is
            // released before the new HTML loads. Old handlers therefore never see the new tree.
            document.documentElement.disconnected();
            document.listeners.clear();
            NeonPageRuntime.release(document);
            document.refreshGeneration++;
            document.load(html);
        }
    }

    private static String read(String path) {
        try (InputStream input = ClientLoader.getResourceStream(path)) {
            if (input != null) return new String(input.readAllBytes(), StandardCharsets.UTF_8);
            LanlaraUI.LOGGER.warn("Missing document {}", path);
        } catch (IOException failure) {
            LanlaraUI.LOGGER.error("Cannot read document {}", path, failure);
        }
        return null;
    }

    private void load(String html) {
        documentElement = build(HTML.parse(path, html));
        // Relies on the parsed root having head first and body second.
        head = documentElement.children.get(0);
        body = documentElement.children.get(1);
        // The tree is connected before the expanders run. Their insertions therefore count as
        // runtime changes, and stylesheet links start loading.
        documentElement.connected();
        for (DocumentExpander expander : EXPANDERS) expander.applyAndReportChanges(this);
        // 15 sets every pending-work bit, so the first commit restyles and lays out the whole
        // tree.
        markDirty(documentElement, 15);
        // Collected before any script runs, so scripts run in document order and a SCRIPT element
        // added by a script is not run.
        List<Element> scripts = all().stream().filter(element -> element.tagName.equals("SCRIPT")).toList();
        for (Element script : scripts) runScript(() -> NeonPageRuntime.eval(script.text, null, path));
    }

    /** Runs page script code with this page as context document; NeonPageRuntime logs a failure, which stops only that code. */
    void runScript(Runnable code) {
        // Closing the scope restores the previous context document even when the code throws.
        try (Scope scope = withContext(this)) {
            code.run();
        } catch (IllegalStateException logged) {
        }
    }

    private Element build(org.jsoup.nodes.Element source) {
        Element element = createElement(source.tagName());
        for (Attribute attribute : source.attributes()) element.setAttribute(attribute.getKey(), attribute.getValue());
        // Style and script elements keep their raw data. Others keep only their own text, without
        // their descendants' text.
        element.text = source.tagName().equals("style") || source.tagName().equals("script") ? source.data() : source.ownText();
        for (org.jsoup.nodes.Element child : source.children()) element.appendChild(build(child));
        // Init may return a different object of the registered class, so callers must use the
        // returned element.
        return Element.init(element);
    }

    public static Document getContextDocument() {
        return CONTEXT.get();
    }

    /** Makes the document the thread's context document until the returned scope closes. */
    public static Scope withContext(Document document) {
        Document previous = CONTEXT.get();
        CONTEXT.set(document);
        // Restores the context that was there before, so nested scopes unwind in order. Close the
        // scope on the thread that opened it.
        return () -> CONTEXT.set(previous);
    }

    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    /** Closes the page: its elements leave the document and it stops ticking and painting. */
    public void dispose() {
        // A second call does nothing.
        if (disposed) return;
        disposed = true;
        ALL.remove(this);
        documentElement.disconnected();
        ScreenDocumentCache.detach(this);
        NeonPageRuntime.release(this);
    }

    public boolean isActive() {
        return !disposed;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void setReloadPersistent(boolean reloadPersistent) {
        this.reloadPersistent = reloadPersistent;
    }

    public LanlaraViewport getViewport() {
        return viewport;
    }

    /** A zoom change relayouts the page and shows the zoom HUD. */
    public void setViewportZoom(double zoom) {
        viewport.setZoom(zoom);
        // 7 = repaint, layout and style.
        markDirty(documentElement, 7);
        ZoomHudManager.show(this);
    }

    public void resetViewportZoom() {
        viewport.setZoom(1);
        markDirty(documentElement, 7);
    }

    public UUID getUuid() {
        return uuid;
    }

    public List<Node> getScriptRoots() {
        return List.of(documentElement);
    }

    public Element createElement(String tagName) {
        return new Element(this, tagName);
    }

    public Element getElementById(String id) {
        // The id must not be null. The first match in document order wins.
        for (Element element : all()) if (id.equals(element.getAttribute("id"))) return element;
        return null;
    }

    /** The first element in document order that the selector (or one of a list of them) matches; null when none. */
    public Element querySelector(String selector) {
        // Adding "{}" makes the selector text a rule for Style.parse; a comma list gives several
        // rules. The selector is parsed again on every call.
        List<Style.Rule> rules = Style.parse(selector + "{}");
        for (Element element : all()) for (Style.Rule rule : rules) if (rule.matches(element)) return element;
        return null;
    }

    /** Every element of the tree, in document order. */
    private List<Element> all() {
        List<Element> out = new ArrayList<>();
        collect(documentElement, out, false);
        return out;
    }

    private static void collect(Element element, List<Element> out, boolean rendered) {
        // In rendered mode, an element with no style yet or with display:none is skipped together
        // with its whole subtree.
        if (rendered && (element.style == null || "none".equals(element.style.display))) return;
        out.add(element);
        for (Element child : rendered ? element.getRenderChildren() : element.children) collect(child, out, rendered);
    }

    /** The elements that have a box: those under the root not hidden by display:none. */
    public Iterable<Element> getElements() {
        List<Element> out = new ArrayList<>();
        collect(documentElement, out, true);
        return out;
    }

    public void setPressedElement(Element element) {
        pressed = element;
    }

    public Element getPressedElement() {
        return pressed;
    }

    public void markDirty(Element element, int flags) {
        dirty |= flags;
        visualVersion++;
    }

    public long getVisualVersion() {
        return visualVersion;
    }

    public long getRefreshGeneration() {
        return refreshGeneration;
    }

    public void addEventListener(String type, Consumer<Event> listener, boolean capture) {
        listeners.computeIfAbsent(key(type, capture), k -> new ArrayList<>()).add(listener);
    }

    public void removeEventListener(String type, Consumer<Event> listener, boolean capture) {
        List<Consumer<Event>> list = listeners.get(key(type, capture));
        if (list != null) list.remove(listener);
    }

    private static String key(String type, boolean capture) {
        // Capture listeners are kept under a separate key, so one type registered both ways keeps
        // two lists.
        return capture ? "capture:" + type : type;
    }

    public void dispatch(Event event, boolean capture) {
        event.currentTarget = this;
        // Iterates a copy, so a listener may add or remove listeners during dispatch.
        for (Consumer<Event> listener : List.copyOf(listeners.getOrDefault(key(event.type, capture), List.of())))
            listener.accept(event);
    }

    /** Recomputes every element's style from the page's loaded sheets, style elements and style attributes. */
    public void commitPendingStyleRecalcForRender() {
        // 12 = style (4) | tree (8). Both bits are cleared and layout (2) is set, because new
        // styles can move boxes. For example, dirty 8 becomes 2.
        if ((dirty & 12) == 0) return;
        dirty = dirty & ~12 | 2;
        List<Element> elements = all();
        List<Style.Rule> rules = new ArrayList<>();
        for (Element element : elements) {
            // A link contributes only once its sheet has loaded. Rules are gathered in document
            // order.
            if (element.sheet != null && element.tagName.equals("LINK")) rules.addAll(element.sheet);
            if (element.tagName.equals("STYLE")) rules.addAll(Style.parse(element.text));
        }
        // Document order puts parents before children, so each parent's style is ready when its
        // children inherit from it.
        for (Element element : elements)
            element.style = Style.compute(element, element.parentElement == null ? null : element.parentElement.style, rules);
    }

    public boolean hasPendingRenderState() {
        return dirty != 0;
    }

    /** Brings style and layout up to date and rebuilds the paint list; top-layer elements paint last. */
    public void commitRenderState() {
        commitPendingStyleRecalcForRender();
        // A repaint-only change skips layout but still rebuilds the paint list.
        if ((dirty & 2) != 0) NormalFlow.layout(documentElement);
        dirty = 0;
        List<RenderNode> nodes = new ArrayList<>();
        List<Element> top = new ArrayList<>();
        paintNodes(documentElement, nodes, top);
        // Deferred elements paint with top null, so a top-layer element nested inside another
        // paints in place rather than being deferred again.
        for (int i = 0; i < top.size(); i++) paintNodes(top.get(i), nodes, null);
        paintList = List.copyOf(nodes);
    }

    private static void paintNodes(Element element, List<RenderNode> nodes, List<Element> top) {
        if (element.style == null || "none".equals(element.style.display)) return;
        // Top-layer elements and their subtrees are skipped in tree order and painted after the
        // whole tree.
        if (element.topLayer && top != null) {
            top.add(element);
            return;
        }
        if (element instanceof BodyRenderNodeProvider provider) nodes.addAll(provider.createBodyRenderNodes());
        else {
            nodes.add(new RenderNode.ElementBackgroundNode(element));
            nodes.add(new RenderNode.ElementPhaseNode(element));
        }
        boolean clip = element.style.clips();
        // The mask push and pop bracket the children, so clipping covers only this subtree.
        if (clip) nodes.add(new RenderNode.MaskPushNode(element));
        for (Node child : element.getRenderChildNodes()) if (child instanceof Element e) paintNodes(e, nodes, top);
        if (clip) nodes.add(new RenderNode.MaskPopNode(element));
    }

    public List<RenderNode> getPaintList() {
        return paintList;
    }

    /** Ticks every element, then commits what the ticks and the frame's events changed. */
    public void tickFrame() {
        // Ticks may mark the page dirty, and the commit picks those changes up in the same frame.
        for (Element element : all()) element.tick();
        if (hasPendingRenderState()) commitRenderState();
    }

    /** Paints each open page through its screen paint cache, but for those their mods paint themselves. */
    public static void renderOpenPages(PoseStack pose) {
        paintingOpenPages = true;
        try {
            for (Document document : ALL) {
                // Set by the page's first render call outside this loop and never cleared.
                if (document.paintedByItsMod) continue;
                ScreenDocumentCache.attach(document);
                document.render(pose);
            }
        } finally {
            // Cleared in finally, so a page that throws cannot leave later mod render calls
            // looking like part of this pass.
            paintingOpenPages = false;
        }
    }

    /** Draws the page through its paint cache when it has one, else directly. */
    public void render(PoseStack pose) {
        // Any render call made outside renderOpenPages marks the page as painted by its mod from
        // then on.
        if (!paintingOpenPages) paintedByItsMod = true;
        if (hasPendingRenderState()) commitRenderState();
        Base.beginPaint(viewport.renderScale());
        DocumentPaintCache cache = DocumentPaintCache.forDocument(this);
        // Paints directly when there is no cache or the cache reports that it did not draw.
        if (cache == null || !cache.render(this, pose, () -> paint(pose))) paint(pose);
    }

    private void paint(PoseStack pose) {
        for (RenderNode node : paintList) node.render(pose);
        Base.commitDraws();
    }

    /** Resolves a link's href: "/x" from assets/, anything else beside this page. */
    String resolve(String href) {
        // Page "ui/menu/main.html" with href "a.css" gives "ui/menu/a.css", and "/x/a.css" gives
        // "x/a.css". For a path with no '/', lastIndexOf gives -1, so href is used as it is.
        return href.startsWith("/") ? href.substring(1) : path.substring(0, path.lastIndexOf('/') + 1) + href;
    }
}
