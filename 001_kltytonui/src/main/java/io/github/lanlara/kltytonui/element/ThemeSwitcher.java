/*
 * Shows a draggable floating button that toggles a popup of theme rows. Picking a row loads that
 * theme's stylesheets into head and, once every one has loaded, swaps the -theme classes on body.
 * The press, move and release handlers tell a click from a drag by a 3-pixel threshold. A drag
 * rewrites the inline left/top, and a click opens or closes the panel, which is appended to body
 * and closed by a capturing document mousedown listener. Each request bumps switchToken, so an
 * older SwitchRequest only removes its own links as they settle.
 */
package io.github.lanlara.kltytonui.element;

import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.event.MouseEvent;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.loader.ClientLoader;
import io.github.lanlara.kltytonui.registry.annotation.ElementRegister;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 主题切换器——一颗可拖动的悬浮钮(默认右下),点开弹出主题列表;选中后在 {@code <head>} 下加载该主题
 * (及其基础主题)的样式 link,全部加载成功后再把 {@code body} 上的 {@code *-theme} class 换成新主题。
 */
@ElementRegister(ThemeSwitcher.TAG_NAME)
public class ThemeSwitcher extends Element {

    public static final String TAG_NAME = "THEME-SWITCHER";

    /** 主题切换完成后派发的自定义事件,携带选中主题的 id。 */
    public static final String THEME_CHANGE_EVENT = "kui-theme-change";

    // ── 文档树上挂的固定节点 ───────────────────────────────────────────────
    /** 标记由本组件插入的主题样式 link。 */
    private static final String SHEET_MARK = "data-theme-css";
    /**
     * A sheet path is THEME_ROOT + id + "/" + id + ".css", and the href adds a leading slash, e.g.
     * id ore gives /kltytonui/theme/ore/ore.css.
     */
    private static final String THEME_ROOT = "kltytonui/theme/";
    /** {@code body} 上主题 class 的后缀。 */
    private static final String SCOPE_SUFFIX = "-theme";
    /**
     * Class names put on the panel and on each row; each row also carries its theme id in
     * data-theme-id, which applyRowState reads back.
     */
    private static final String PANEL_CLASS = "kui-theme-switcher-panel";
    private static final String ROW_CLASS = "kui-theme-switcher-row";

    // ── 按钮与弹出面板的固定几何 ────────────────────────────────────────────
    private static final int Z_INDEX = 9990;
    /**
     * These sizes repeat values written literally into the style strings (44px, 26px, 6px padding,
     * 2px border, 200px width) and drive the panel placement math, so changing only the strings
     * makes the computed geometry disagree with the rendered one.
     */
    private static final int BUTTON_SIZE = 44;
    private static final int PANEL_WIDTH = 200;
    private static final int ROW_HEIGHT = 26;
    private static final int PANEL_PADDING = 6;
    private static final int PANEL_BORDER = 2;
    private static final int PANEL_GAP = 10;
    /**
     * Minimum gap kept between the panel and each viewport edge; clamp falls back to it when the
     * viewport is too small.
     */
    private static final int VIEWPORT_MARGIN = 8;
    /** 钮身 drag 的短动阈值:移动不超过它仍算点击开面板,超过才算拖走。 */
    private static final double DRAG_THRESHOLD = 3.0;

    // ── 配色 ────────────────────────────────────────────────────────────────
    private static final String BUTTON_BACKGROUND = "#23252a";
    private static final String BUTTON_BACKGROUND_HOVER = "#33363d";
    private static final String ROW_BACKGROUND = "#23252a";
    private static final String ROW_BACKGROUND_HOVER = "#33363d";
    private static final String ROW_BACKGROUND_ACTIVE = "#3c8527";
    private static final String ROW_FOREGROUND = "#dfe3e8";
    private static final String ROW_FOREGROUND_ACTIVE = "#ffffff";
    /**
     * One 10px dot per color is appended. With the 44px button, 2px border and 8px padding there
     * are 24px of content width, so two dots plus the 3px gap (23px) fit per line, giving a 2x2
     * grid.
     */
    private static final String[] DOT_COLORS = {"#3c8527", "#7345e5", "#f0b92d", "#2d78a8"};

    // ── 内置样式 ────────────────────────────────────────────────────────────
    private static final String BUTTON_STYLE = "position:fixed;right:18px;bottom:18px;width:44px;height:44px;box-sizing:border-box;display:flex;flex-wrap:wrap;align-content:center;justify-content:center;gap:3px;padding:8px;z-index:9990;border:2px solid #0b0c0e;border-radius:22px;background:#23252a;box-shadow:0 2px 8px rgba(0,0,0,0.45);cursor:pointer;overflow:hidden;";
    /**
     * left, top, width and height are left out here and appended by openPanel; overflow-y:auto
     * lets rows scroll when the height is capped to the viewport.
     */
    private static final String PANEL_STYLE = "position:fixed;z-index:9990;box-sizing:border-box;padding:6px;border:2px solid #0b0c0e;border-radius:10px;background:#23252a;box-shadow:0 6px 20px rgba(0,0,0,0.55);color:#dfe3e8;overflow-x:hidden;overflow-y:auto;";
    private static final String ROW_STYLE = "display:flex;align-items:center;box-sizing:border-box;height:26px;padding:0 8px;border-radius:6px;cursor:pointer;font-size:12px;";
    private static final String ROW_NAME_STYLE = "flex:1 1 auto;overflow:hidden;white-space:nowrap;";
    private static final String ROW_ID_STYLE = "flex:0 0 auto;margin-left:8px;font-size:10px;color:#9aa1ab;";

    /** 按钮基底样式:内置样式,后接作者在 {@code style} 属性里写的内容。 */
    private String buttonBaseStyle = BUTTON_STYLE;
    /** 拖动后写入的定位样式,追加在基底样式之后。 */
    private String livePositionStyle = "";
    /**
     * hovering adds the hover background. dragging runs from a left press until release or until
     * another element is reported pressed. dragged becomes true once the pointer passes the
     * threshold.
     */
    private boolean hovering;
    private boolean dragging;
    private boolean dragged;
    /** 抓在钮的哪个点上:指针相对钮左上角的偏移,拖动时让钮跟着手走、不跳位。 */
    private double grabOffsetX;
    private double grabOffsetY;
    /** 按下那一刻的指针位置:拖出这个距离才算"拖走了",否则抬起当点击。 */
    private double pressX;
    private double pressY;
    /** 按下时量到的按钮尺寸,拖动时用来把钮限制在视口内。 */
    private double dragWidth = BUTTON_SIZE;
    private double dragHeight = BUTTON_SIZE;
    /** 最近一次发起的切换序号:被新请求取代的旧请求据此作废。 */
    private int switchToken;
    /**
     * Non-null exactly while the panel is open; rows holds that panel's row elements for highlight
     * refreshes.
     */
    private Element panel;
    private final List<Element> rows = new ArrayList<>();
    /**
     * A single instance is kept so the same object is passed to both addEventListener and
     * removeEventListener.
     */
    private final Consumer<Event> outsidePointerListener = this::handleOutsidePointer;

    public ThemeSwitcher(Document document) { super(document, TAG_NAME); addInternalEventListener("mousedown", this::handleMouseDown);
        addInternalEventListener("mousemove", this::handleMouseMove);
        addInternalEventListener("mouseup", this::handleMouseUp);
        addInternalEventListener("click", this::handleClick);
        addInternalEventListener("mouseenter", event -> { hovering = true; refreshButtonStyle(); });
        addInternalEventListener("mouseleave", event -> { hovering = false; refreshButtonStyle(); }); }

    /** 拼出按钮基底样式,再往钮里添四个色点。 */
    @Override protected void onInitFromDom(Element origin) {
        // Author style is appended after the built-in declarations so it comes later in the
        // attribute. Because refreshButtonStyle overwrites the style attribute, the author text
        // survives only through buttonBaseStyle.
        String authorStyle = getAttribute("style");
        buttonBaseStyle = authorStyle != null && !authorStyle.isBlank() ? BUTTON_STYLE + authorStyle : BUTTON_STYLE;
        refreshButtonStyle();
        for (String color : DOT_COLORS) {
            Element dot = Element.init(document.createElement("div"));
            dot.setAttribute("style", "width:10px;height:10px;border-radius:5px;background-color:" + color + ";");
            appendChild(dot); }
    }

    @Override public void onDisconnectedFromDocument() { closePanel(); }

    // ── 钮身交互:按下记偏移,移动跟手,抬起分流点击/拖动 ──────────────────────
    private void handleMouseDown(Event raw) {
        if (!(raw instanceof MouseEvent event)) return;
        if (event.button != 0) return;
        // measure flushes pending style and render state first. Example: a button at x=100 pressed
        // at clientX 120 gives an offset of 20, so a later pointer at 300 places left at 280.
        DOMRect rect = measure();
        grabOffsetX = event.clientX - rect.x;
        grabOffsetY = event.clientY - rect.y;
        // A zero-size rect falls back to the 44px button size for the viewport clamp.
        dragWidth = rect.width > 0 ? rect.width : BUTTON_SIZE;
        dragHeight = rect.height > 0 ? rect.height : BUTTON_SIZE;
        pressX = event.clientX;
        pressY = event.clientY;
        dragging = true;
        dragged = false;
        // handleMouseMove drops the drag as soon as the document reports a different pressed
        // element.
        if (document != null) document.setPressedElement(this); }

    private void handleMouseMove(Event raw) {
        if (!dragging || !(raw instanceof MouseEvent event)) return;
        Document doc = document;
        if (doc == null) return;
        if (doc.getPressedElement() != this) { dragging = false; return; }
        // Either axis moving more than 3px turns the press into a drag: a (2,2) move stays a
        // click, while (4,0) drags. Starting a drag closes the panel, which was placed from the
        // button's earlier rect.
        if (!dragged && (Math.abs(event.clientX - pressX) > DRAG_THRESHOLD
            || Math.abs(event.clientY - pressY) > DRAG_THRESHOLD)) {
            dragged = true;
            closePanel(); }
        if (!dragged) return;
        // Keeps the button inside the viewport, e.g. viewport width 800 with a 44px button caps
        // left at 756. right/bottom:auto cancels the built-in right:18px;bottom:18px.
        double left = clamp(event.clientX - grabOffsetX, 0,
            doc.getViewport().layoutWidth() - dragWidth);
        double top = clamp(event.clientY - grabOffsetY, 0,
            doc.getViewport().layoutHeight() - dragHeight);
        livePositionStyle = "left:" + px(left) + ";top:" + px(top) + ";right:auto;bottom:auto;";
        refreshButtonStyle(); }

    private void handleMouseUp(Event raw) {
        // dragged is left as is; handleClick decides by press distance instead.
        dragging = false; }

    private void handleClick(Event raw) {
        // A click that lands more than 3px from the press point on either axis is treated as the
        // end of a drag and toggles nothing. A click that is not a MouseEvent always toggles.
        if (raw instanceof MouseEvent click && (Math.abs(click.clientX - pressX) > DRAG_THRESHOLD
            || Math.abs(click.clientY - pressY) > DRAG_THRESHOLD)) {
            return; }
        if (panel != null) closePanel(); else openPanel(); }

    /** 重写 live 按钮的样式属性:基底 + hover 覆盖 background + 实时位置。 */
    private void refreshButtonStyle() {
        // Declarations are appended in base, hover, position order, so the hover background and
        // the drag position come after the base ones.
        StringBuilder style = new StringBuilder(buttonBaseStyle);
        if (hovering) style.append("background:").append(BUTTON_BACKGROUND_HOVER).append(';');
        style.append(livePositionStyle);
        setAttribute("style", style.toString()); }

    // ── 弹出面板 ────────────────────────────────────────────────────────────
    private void openPanel() {
        Document doc = document;
        if (doc == null || doc.body == null) return;
        // With no themes nothing is created and no listener is added.
        List<Theme> themes = availableThemes();
        if (themes.isEmpty()) return;
        DOMRect anchor = measure();
        double viewportWidth = doc.getViewport().layoutWidth(), viewportHeight = doc.getViewport().layoutHeight();
        // Height is rows times 26 plus (6+2)*2; 17 themes give 442+16 = 458. It is then capped to
        // viewport height minus 16 but never below 26, so a 300px viewport gives 284 and the rows
        // scroll.
        double panelHeight = themes.size() * ROW_HEIGHT + (PANEL_PADDING + PANEL_BORDER) * 2;
        panelHeight = Math.min(panelHeight, Math.max((double) ROW_HEIGHT, viewportHeight - VIEWPORT_MARGIN * 2));
        // Left-aligns with the button, clamped so the 200px panel keeps 8px from both edges.
        double left = clamp(anchor.x, VIEWPORT_MARGIN, viewportWidth - PANEL_WIDTH - VIEWPORT_MARGIN);
        // The panel prefers a spot above the button with a 10px gap and flips below it when that
        // would cross the top margin; the final clamp keeps it inside the viewport either way.
        double top = anchor.y - panelHeight - PANEL_GAP;
        if (top < VIEWPORT_MARGIN) top = anchor.y + (anchor.height > 0 ? anchor.height : BUTTON_SIZE) + PANEL_GAP;
        top = clamp(top, VIEWPORT_MARGIN, viewportHeight - panelHeight - VIEWPORT_MARGIN);
        Element created = Element.init(doc.createElement("div"));
        created.setAttribute("class", PANEL_CLASS);
        created.setTopLayer(true);
        created.setAttribute("style",
            PANEL_STYLE
                + "left:" + px(left) + ";top:" + px(top)
                + ";width:200px;height:" + px(panelHeight) + ";");
        // 面板内的 mousedown 不再传播,免得被"点外面关面板"的监听器当成外部点击;
        // contextmenu 同样取消默认行为并停止传播。
        created.addEventListener("mousedown", Event::stopPropagation);
        created.addEventListener("contextmenu", event -> {
            event.preventDefault();
            event.stopPropagation();
        });
        created.addEventListener("mouseenter", event -> refreshHighlight());
        // Rows of any earlier panel are dropped so refreshHighlight only touches rows of this
        // panel.
        rows.clear();
        for (Theme theme : themes) {
            Element row = Element.init(doc.createElement("div"));
            row.setAttribute("class", ROW_CLASS);
            row.setAttribute("data-theme-id", theme.id());
            row.addEventListener("mouseenter", event -> setRowHover(row, true));
            row.addEventListener("mouseleave", event -> setRowHover(row, false));
            // Each row's click handler captures its own Theme.
            row.addEventListener("click", event -> requestTheme(theme));
            Element name = Element.init(doc.createElement("div"));
            name.setAttribute("style", ROW_NAME_STYLE);
            name.setTextContent(theme.label());
            Element id = Element.init(doc.createElement("div"));
            id.setAttribute("style", ROW_ID_STYLE);
            id.setTextContent(theme.id());
            row.appendChild(name);
            row.appendChild(id);
            rows.add(row);
            created.appendChild(row); }
        panel = created;
        doc.body.appendChild(created);
        // Registered with capture true, matching the removal in closePanel; it is added only after
        // panel is set, so handleOutsidePointer sees the open panel.
        doc.addEventListener("mousedown", outsidePointerListener, true);
        refreshHighlight();
        markDirty(); }

    private void closePanel() {
        // panel is nulled first so handleOutsidePointer ignores events from here on. With nothing
        // open this only removes the listener and clears rows, and it marks dirty only when a
        // panel existed.
        Element closing = panel;
        panel = null;
        rows.clear();
        Document doc = document;
        if (doc != null) doc.removeEventListener("mousedown", outsidePointerListener, true);
        if (closing != null && closing.parentNode != null) closing.remove();
        if (closing != null) markDirty(); }

    /** 捕获侧兜底:钮上的点击由 handleClick 自管(免得冒泡回 body 刚开就关),其余点面板外一律关。 */
    private void handleOutsidePointer(Event event) {
        if (panel == null) return;
        // Presses inside the panel or on the button are ignored, leaving the button to
        // handleClick; a target that is not an Element closes the panel.
        if (event.target instanceof Element target && (panel.contains(target) || contains(target))) return;
        closePanel(); }

    // ── 换主题(异步):为主题 CSS 插入 link,成败都分明 ─────────────────────────
    /**
     * 切到 {@code theme}:为它(以及它的基础主题)各插入一条样式 link;全部加载成功后由
     * {@link SwitchRequest} 换掉 {@code body} 上的主题 class,任一失败则撤掉本次插入的 link。
     */
    void requestTheme(Theme theme) {
        Document doc = document;
        if (doc == null || doc.head == null || theme == null) return;
        // Bumping the token makes every earlier SwitchRequest stale, so its settle calls only
        // detach their own links.
        int token = ++switchToken;
        List<String> sheets = new ArrayList<>(2);
        // The base sheet is inserted before the variant, e.g. t09-arwes-transparent gives
        // [t08-arwes, t09-arwes-transparent] and pending 2.
        if (theme.baseId() != null) sheets.add(theme.baseId());
        sheets.add(theme.id());
        SwitchRequest request = new SwitchRequest(token, theme, sheets.size());
        for (String sheetId : sheets) {
            Element link = Element.init(doc.createElement("link"));
            link.setAttribute("rel", "stylesheet");
            link.setAttribute(SHEET_MARK, "1");
            link.setAttribute("href", sheetHref(sheetId));
            link.addEventListener("load", event -> request.settle(link, true));
            link.addEventListener("error", event -> request.settle(link, false));
            // The link is tracked before it is appended, so a failing settle during appendChild
            // already includes it in cleanup; a link appended after a failure is detached at once.
            request.track(link);
            doc.head.appendChild(link);
            if (request.failed()) detach(link); }
    }

    /**
     * Counts down one settle per link; loaded holds the successful links that adopt keeps.
     */
    private final class SwitchRequest {
        private final int token;
        private final Theme theme;
        private final List<Element> links = new ArrayList<>(2);
        private final List<Element> loaded = new ArrayList<>(2);
        private int pending;
        private boolean failed;

        SwitchRequest(int token, Theme theme, int pending) {
            this.token = token;
            this.theme = theme;
            this.pending = pending;
        }

        void track(Element link) { links.add(link); }

        boolean failed() { return failed; }

        void settle(Element link, boolean ok) {
            // A stale request removes only the link that just settled and never touches body
            // classes.
            if (token != switchToken) { detach(link); return; }
            if (ok) loaded.add(link); else failed = true;
            if (--pending > 0) return;
            // Any failure removes every link of this request, leaving the body classes and earlier
            // theme links as they were.
            if (failed) {
                for (Element sheet : links) detach(sheet);
                return;
            }
            adopt();
        }

        /**
         * Drops the body's other -theme classes and adds the base scope, then the theme scope. It
         * then removes every marked theme link not loaded by this request, the previous theme's
         * included.
         */
        private void adopt() {
            Document doc = document;
            if (doc == null || doc.body == null) return;
            List<String> staleScopes = new ArrayList<>(2);
            // Example: body classes "t01-ore-theme dark" switching to t02-create lose
            // t01-ore-theme and gain t02-create-theme; dark is kept because it lacks the suffix.
            for (String name : doc.body.getClassNames()) {
                if (name.endsWith(SCOPE_SUFFIX)
                    && !name.equals(theme.scope())
                    && !name.equals(theme.baseScope())) {
                    staleScopes.add(name); }}
            Element.DOMTokenList classList = doc.body.getClassList();
            classList.remove(staleScopes.toArray(new String[0]));
            if (theme.baseScope() != null) classList.add(theme.baseScope());
            classList.add(theme.scope());
            // 只保留本次加载成功的主题 link,其余带标记的主题 link 一律移除。
            for (Element child : new ArrayList<>(doc.head.children)) {
                if ("LINK".equals(child.tagName)
                    && child.hasAttribute(SHEET_MARK)
                    && !loaded.contains(child)) {
                    detach(child); }}
            refreshHighlight();
            notifyThemeChanged(); }

        private void notifyThemeChanged() {
            Event event = new Event.CustomEvent(THEME_CHANGE_EVENT, theme.id(), true);
            // target and currentTarget are set to this switcher before the event is passed to
            // Event.tiggerEvent.
            event.target = ThemeSwitcher.this;
            event.currentTarget = ThemeSwitcher.this;
            Event.tiggerEvent(event);
        }
    }

    private static void detach(Element element) {
        // Null elements and elements already out of the tree are skipped.
        if (element != null && element.parentNode != null) element.remove();
    }

    /** 按当前主题重写面板上每一行的高亮状态。 */
    private void refreshHighlight() {
        String currentId = currentThemeId();
        for (Element row : rows) applyRowState(row, currentId); }

    private void setRowHover(Element row, boolean hover) {
        if (hover) row.setAttribute("data-hover", "1");
        else row.removeAttribute("data-hover");
        applyRowState(row, currentThemeId()); }

    private void applyRowState(Element row, String currentId) {
        // Active wins over hover: the active row ignores data-hover. Hover lives in an attribute
        // so refreshHighlight can reapply it.
        boolean active = currentId != null && currentId.equals(row.getAttribute("data-theme-id"));
        boolean hover = !active && "1".equals(row.getAttribute("data-hover"));
        row.setAttribute("style",
            ROW_STYLE
                + "background-color:"
                + (active ? ROW_BACKGROUND_ACTIVE : hover ? ROW_BACKGROUND_HOVER : ROW_BACKGROUND)
                + ";color:"
                + (active ? ROW_FOREGROUND_ACTIVE : ROW_FOREGROUND)
                + ";"
        );
    }

    /** 当前生效主题 = body 上出现的主题 class 里,名单顺序最靠后的那个。 */
    private String currentThemeId() {
        // Walks all themes in list order and keeps the last match. With both t08-arwes-theme and
        // t09-arwes-transparent-theme on body, t09 wins, so the base class does not highlight the
        // base row.
        Document doc = document;
        if (doc == null || doc.body == null) return null;
        Element.DOMTokenList classList = doc.body.getClassList();
        String current = null;
        for (Theme theme : allThemes()) if (classList.contains(theme.scope())) current = theme.id();
        return current; }

    // ── 主题名单 ────────────────────────────────────────────────────────────
    private static final List<String> BUILT_IN_THEME_IDS = List.of("t01-ore", "t02-create",
            "t03-claude-square", "t04-claude-round", "t05-curseforge", "t06-modrinth-light", "t07-modrinth-dark",
            "t08-arwes", "t09-arwes-transparent", "t10-neobrutalist", "t11-hand-drawn-doodle", "t12-retro-vintage",
            "t13-vaporwave", "t14-impressionist-oil", "t15-mecha", "t16-terminal", "ore");

    public static List<String> fallbackThemeIds() {
        return BUILT_IN_THEME_IDS;
    }

    /** 完整主题名单:取 {@link ClientLoader} 登记的主题 id,为空时退回内置名单;按 id 列表缓存。 */
    static List<Theme> allThemes() {
        // The cache hits only when the snapshot is the same list object (==); an equal but new
        // list rebuilds. Concurrent callers may both build, and the later write replaces the
        // cache.
        List<String> ids = ClientLoader.themeIdsSnapshot();
        if (ids.isEmpty()) {
            ids = BUILT_IN_THEME_IDS;
        }
        ThemeCache cached = cachedThemes;
        if (cached != null && cached.ids() == ids) return cached.themes();
        List<Theme> built = new ArrayList<>(ids.size());
        for (String id : ids) {
            // Only ids present in VARIANT_BASE_IDS get a base; every other theme has null baseId
            // and baseScope.
            String baseId = VARIANT_BASE_IDS.get(id);
            built.add(new Theme(id, labelOf(id), id + SCOPE_SUFFIX,
                baseId, baseId == null ? null : baseId + SCOPE_SUFFIX));}
        List<Theme> immutable = List.copyOf(built);
        cachedThemes = new ThemeCache(ids, immutable);
        return immutable; }

    private List<Theme> availableThemes() { return allThemes(); }

    /**
     * scope is id + "-theme", the class put on body; baseScope follows the same rule for baseId.
     */
    record Theme(String id, String label, String scope, String baseId, String baseScope) {}

    private record ThemeCache(List<String> ids, List<Theme> themes) {}

    /** 变体主题 id → 需要一并加载的基础主题 id。 */
    private static final Map<String, String> VARIANT_BASE_IDS = Map.of("t09-arwes-transparent", "t08-arwes");
    private static volatile ThemeCache cachedThemes;

    private static String sheetPath(String id) { return THEME_ROOT + id + "/" + id + ".css"; }
    private static String sheetHref(String id) { return "/" + sheetPath(id); }

    /** 主题 id 转显示名:剥掉 {@code ^t\d+-} 前缀、连字符转空格、每段首字母大写。 */
    private static String labelOf(String id) {
        // Strips a leading t-number prefix, turns hyphens into spaces and uppercases the first
        // letter of each part: t11-hand-drawn-doodle gives "Hand Drawn Doodle", ore gives "Ore".
        String tail = id.replaceFirst("^t\\d+-", "");
        StringBuilder label = new StringBuilder(tail.length());
        boolean upperNext = true;
        for (int i = 0; i < tail.length(); i++) {
            char c = tail.charAt(i);
            if (c == '-') { label.append(' '); upperNext = true; }
            else { label.append(upperNext ? Character.toUpperCase(c) : c); upperNext = false; }
        }
        return label.toString(); }

    private Element.DOMRect measure() {
        Document doc = document;
        // Pending style and render state are committed only for an active document, so the rect
        // reflects the current position; otherwise the rect is read as is.
        if (doc != null && doc.isActive()) {
            doc.commitPendingStyleRecalcForRender();
            if (!doc.getPaintList().isEmpty() && doc.hasPendingRenderState()) doc.commitRenderState();
        }
        return getBoundingClientRect(); }

    private void markDirty() {
        // Marks body rather than this element, since the panel is a child of body.
        if (document != null && document.body != null) document.markDirty(document.body, 15); }

    // ── 几何工具 ────────────────────────────────────────────────────────────
    private static double clamp(double value, double min, double max) {
        // When the range is empty the minimum wins, e.g. viewport width 150 with the 200px panel
        // gives max -58, so left becomes 8.
        if (max < min) max = min;
        return value < min ? min : Math.min(value, max); }

    /**
     * Locale.ROOT keeps a dot as the decimal separator; one decimal is kept, e.g. 12.345 becomes
     * "12.3px".
     */
    private static String px(double value) { return String.format(Locale.ROOT, "%.1fpx", value); }

}
