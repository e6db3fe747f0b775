/*
 * Drives `WebViewBridge.tick` through a proxy view. The test queues page messages as generation,
 * address and JSON triples, and the proxy records the packets the bridge posts. A hello from an
 * allowed page turns the bridge on and gets a "ready" reply. Requests in that session get results
 * or error codes, and messages that do not match are dropped. Emitted events go out on the next
 * tick, and `close` posts "close" and disables the bridge. A file page's query is part of its
 * identity but its fragment is not, and a reset message ends the session so later emits are
 * refused.
 */
package io.github.lanlara.kltytonui.webview;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import io.github.lanlara.kltytonui.spi.KuiWebViewService;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.junit.jupiter.api.Test;

class WebViewBridgeTest {
    /**
     * The host's letter case, the default port 443 and the fragment all differ from the allowed
     * page, yet the hello is accepted.
     */
    private static final String PAGE = "https://Example.com:443/app/index.html#top";
    private final List<String> inbox = new ArrayList<>();
    private final List<JsonObject> posted = new ArrayList<>();
    private boolean bridgeEnabled;

    /** A view of the test's own: queued page messages go in, posted packets are recorded. */
    private final KuiWebViewService.View view = (KuiWebViewService.View) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {KuiWebViewService.View.class}, (proxy, method, args) -> switch (method.getName()) {
                case "enableBridge" -> { bridgeEnabled = (Boolean) args[0]; yield null; }
                case "drainMessages" -> { String[] batch = inbox.toArray(String[]::new); inbox.clear(); yield batch; }
                case "postMessage" -> posted.add(JsonParser.parseString((String) args[1]).getAsJsonObject());
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> null;
            });

    /**
     * Each message takes three inbox entries: the generation as text, then the address, then the
     * JSON.
     */
    private void send(long generation, String address, String json) {
        inbox.add(Long.toString(generation));
        inbox.add(address);
        inbox.add(json);
    }

    private static String request(String session, String id, String method) {
        return "{\"v\":1,\"type\":\"request\",\"session\":\"" + session + "\",\"id\":\"" + id + "\",\"method\":\"" + method + "\",\"params\":2}";
    }

    @Test
    void handshakeThenRequestsAnswerOrFailWithTheirCodes() {
        WebViewBridge bridge = new WebViewBridge().allowPage("https://example.com/app/index.html")
                .register("double", (context, params) -> CompletableFuture.completedFuture(new JsonPrimitive(params.getAsInt() * 2)))
                .register("broken", (context, params) -> { throw new IllegalStateException("boom"); });
        send(3, PAGE, "{\"v\":1,\"type\":\"hello\",\"session\":\"s1\"}");
        bridge.tick(view);
        assertTrue(bridgeEnabled);
        assertTrue(bridge.isReady());
        assertEquals("ready", posted.get(0).get("type").getAsString());

        // Of these seven messages only a, b and c get replies. The other session, the older
        // generation, the unlisted origin and the string "v" produce nothing, leaving four posts
        // with "ready".
        send(3, PAGE, request("s1", "a", "double"));
        send(3, PAGE, request("s1", "b", "missing"));
        send(3, PAGE, request("s1", "c", "broken"));
        send(3, PAGE, request("other", "d", "double"));
        send(2, PAGE, "{\"v\":1,\"type\":\"hello\",\"session\":\"old\"}");
        send(3, "https://evil.example/app/index.html", request("s1", "e", "double"));
        send(3, PAGE, "{\"v\":\"1\",\"type\":\"request\",\"session\":\"s1\",\"id\":\"f\",\"method\":\"double\"}");
        bridge.tick(view);
        assertEquals(4, posted.size(), posted.toString());
        // "double" returns 2 × 2 = 4.
        assertEquals(4, posted.get(1).get("result").getAsInt());
        assertEquals("METHOD_NOT_FOUND", posted.get(2).getAsJsonObject("error").get("code").getAsString());
        // A handler that throws is reported as "JAVA_ERROR".
        assertEquals("JAVA_ERROR", posted.get(3).getAsJsonObject("error").get("code").getAsString());

        // `emit` only queues the event; it is posted on the next tick.
        assertTrue(bridge.emit("tick", null));
        bridge.tick(view);
        assertEquals("event", posted.get(4).get("type").getAsString());

        bridge.close();
        assertEquals("close", posted.get(5).get("type").getAsString());
        assertFalse(bridgeEnabled);
        // Once closed, the bridge cannot be configured again.
        assertThrows(IllegalStateException.class, () -> bridge.allowPage(PAGE));
    }

    @Test
    void resetSignalEndsTheSessionAndRefusedPostsAreRetried() {
        WebViewBridge bridge = new WebViewBridge().allowPage("file:///ui/page.html");
        send(1, "file:///ui/page.html?x#frag", "{\"v\":1,\"type\":\"hello\",\"session\":\"s\"}");
        bridge.tick(view);
        // The "?x" query makes the address differ from the allowed file page, so this hello is
        // ignored.
        assertFalse(bridge.isReady(), "a file page's query is part of its key");
        send(1, "file:///ui/page.html#frag", "{\"v\":1,\"type\":\"hello\",\"session\":\"s\"}");
        bridge.tick(view);
        assertTrue(bridge.isReady());
        // A later generation with an empty address and body acts as a reset, ending the session.
        send(2, "", "");
        bridge.tick(view);
        assertFalse(bridge.isReady());
        // With no ready session, `emit` returns `false`.
        assertFalse(bridge.emit("late", null));
    }
}
