/*
 * Runs page scripts in the neon runtime against "test/script.html". Inline click handlers and page
 * scripts update the page, and a resource reload starts a fresh realm whose counters restart. A
 * page whose only script is an inline handler still sees the page globals. Script and Java reach
 * each other through a host class, including a method hidden from scripts and a callback kept on
 * the Java side. A thrown script error reaches Java with its JS stack intact. An element moved to
 * another document reports its new owner and parent to scripts.
 */
package io.github.lanlara.kltytonui.script.neon;

import static org.junit.jupiter.api.Assertions.*;

import dev.mooner.neonjs.NeonException;
import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.event.MouseEvent;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.loader.ClientLoader;
import io.github.lanlara.kltytonui.script.host.HideFromScript;
import io.github.lanlara.kltytonui.script.host.KuiScriptHost;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PageScriptTest {
    /**
     * Created anew for each test instance; `close` disposes it and every other document.
     */
    private final Document page = Document.create("test/script.html");

    @AfterEach
    void close() {
        for (Document document : Document.getAll()) document.dispose();
    }

    private static void click(Element target) {
        Event event = new MouseEvent("click", 0, 0, 0);
        event.target = target;
        Event.tiggerEvent(event);
    }

    /**
     * Evaluates with this page as the current document; try-with-resources ends the context even
     * if `eval` throws.
     */
    private void run(String script) {
        try (var scope = Document.withContext(page)) {
            NeonPageRuntime.eval(script, null, "test");
        }
    }

    @Test
    void scriptAndInlineHandlersChangeThePageAndAReloadStartsAFreshRealm() {
        // The page's script copies the document UUID onto the body at load.
        assertEquals(page.getUuid().toString(), page.body.getAttribute("data-uuid"));
        click(page.getElementById("button"));
        click(page.getElementById("button"));
        assertEquals("ping", page.getElementById("inner").getAttribute("data-pinged"));
        // After the nested ping, `event` in the handler again refers to the click, and the counter
        // reads 2.
        assertEquals("click 2", page.getElementById("button").getTextContent(), "event is the click again after the nested ping");

        // Reloading with an empty theme snapshot discards the realm, so the next click counts from
        // 1.
        ClientLoader.reloadResources(ClientLoader.prepareThemeSnapshot(List.of()));
        click(page.getElementById("button"));
        assertEquals("click 1", page.getElementById("button").getTextContent());
    }

    @Test
    void aPageWhoseOnlyScriptIsAnInlineHandlerReadsTheGlobals() {
        Document handlerOnly = Document.create("test/handler.html");
        click(handlerOnly.getElementById("button"));
        assertEquals(handlerOnly.getUuid().toString(), handlerOnly.getElementById("button").getAttribute("data-uuid"));
    }

    /**
     * Scripts load this class through `Java.type`. `listen` is static and keeps its arguments in
     * static fields so the test can inspect the options and call back into script.
     */
    public static class Host implements KuiScriptHost {
        static Map<String, Object> options;
        static Consumer<Object> callback;

        public String greet(Object name) {
            return "hi " + name;
        }

        /**
         * Hidden from scripts, so `typeof host.secret` is "undefined".
         */
        @HideFromScript
        public String secret() {
            return "hidden";
        }

        public static void listen(Map<String, Object> options, Consumer<Object> callback) {
            Host.options = options;
            Host.callback = callback;
        }
    }

    @Test
    void hostsAndScriptsCallEachOtherAndAScriptErrorKeepsItsStack() {
        run("""
                var Host = Java.type('io.github.lanlara.kltytonui.script.neon.PageScriptTest$Host'), host = new Host();
                document.body.setAttribute('data-r', host.greet(3) + ' ' + typeof host.secret);
                Host.listen({ n: 2 }, function (v) { document.body.setAttribute('data-cb', v.length + v[1]); });""");
        assertEquals("hi 3 undefined", page.body.getAttribute("data-r"));
        // The script's `{ n: 2 }` arrives as a map whose "n" equals the boxed integer 2.
        assertEquals(2, Host.options.get("n"));
        Host.callback.accept(List.of("a", "b"));
        // The Java list reaches the script function as an indexable value: length 2 plus "b" gives
        // "2b".
        assertEquals("2b", page.body.getAttribute("data-cb"));

        var failure = assertThrows(IllegalStateException.class, () -> run("function boom() { throw new Error('bad'); }\nboom();"));
        // The `IllegalStateException` wraps a `NeonException` whose JS stack still names `boom`.
        assertTrue(((NeonException) failure.getCause()).getJsStack().contains("boom"), failure.getCause().toString());
    }

    @Test
    void aMovedElementShowsItsNewParentAndOwnerToScripts() {
        Document other = Document.create("devtools/zoom-hud.html");
        run("""
                var moved = document.getElementById('inner'), before = moved.ownerDocument === document;
                var other = Java.type('io.github.lanlara.kltytonui.init.Document').get('devtools/zoom-hud.html').get(0);
                other.body.appendChild(moved);""");
        // `moved`, `before` and `other` come from the previous `run`, so top-level variables
        // persist between evaluations in one page realm.
        run("document.body.setAttribute('data-moved', [before, moved.ownerDocument === other, moved.parentNode === other.body].join())");
        assertEquals("true,true,true", page.body.getAttribute("data-moved"));
    }
}
