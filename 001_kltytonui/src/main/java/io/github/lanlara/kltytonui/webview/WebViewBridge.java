/*
 * Connects one WebView to registered Java handlers through versioned JSON packets. Callers invoke
 * tick repeatedly with the current view: it attaches or detaches the view, drains incoming triples
 * of generation, page address and message text into receive, expires old pending ids, then posts
 * up to 32 queued packets. A hello from an allowed page fixes the generation, session id and
 * source URI, and every later request must match all three. Replies go through enqueue into a
 * deque that is locked wherever it is touched, so handler completions can add replies after the
 * request returns.
 */
package io.github.lanlara.kltytonui.webview;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.github.lanlara.kltytonui.LanlaraUI;
import io.github.lanlara.kltytonui.spi.KuiWebViewService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletionStage;

/** Strict App bridge for one KUI WebView at a time. */
public final class WebViewBridge implements AutoCloseable {
    /**
     * Limits are 64 KiB per message in UTF-8, 64 requests awaiting replies, 256 queued outgoing
     * packets and 32 posts per tick.
     */
    private static final int MAX_BYTES = 64 * 1024, MAX_PENDING = 64, MAX_OUTGOING = 256, TICK = 32;
    /**
     * Sixty seconds; pending ids older than this are forgotten during tick.
     */
    private static final long RESPONSE_TIMEOUT_NANOS = 60_000_000_000L;
    /**
     * A handler that returns null fails requireNonNull in receive and is answered with JAVA_ERROR.
     */
    @FunctionalInterface public interface Handler { CompletionStage<JsonElement> handle(Context context, JsonElement params) throws Exception; }
    public record Context(URI source, String session) {}
    /**
     * The generation is captured at enqueue time so that packets queued for an earlier page load
     * are discarded when flushed.
     */
    private record Outgoing(long generation, String json) {}
    private final Set<URI> pages = new HashSet<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    /**
     * Maps request id to the nanoTime of dispatch; it rejects duplicate ids, counts toward
     * MAX_PENDING, and loses an entry when its response is posted or it times out.
     */
    private final Map<String, Long> pending = new HashMap<>();
    private final ArrayDeque<Outgoing> outgoing = new ArrayDeque<>();
    private KuiWebViewService.View view;
    /**
     * -1 means no page generation is known yet.
     */
    private volatile long generation = -1L;
    private volatile String session;
    private URI source;
    private volatile boolean closed;

    /**
     * Pages are stored in pageUri's canonical form, so lookups in receive compare like with like;
     * unsupported URLs throw IllegalArgumentException.
     */
    public WebViewBridge allowPage(String url) { checkOpen(); pages.add(pageUri(url)); return this; }

    public WebViewBridge register(String method, Handler handler) {
        checkOpen();
        if (method == null || method.isBlank() || method.length() > 128) throw new IllegalArgumentException("Invalid bridge method");
        handlers.put(method, Objects.requireNonNull(handler));
        return this;
    }

    /**
     * Unlike register, this is still allowed after close.
     */
    public void unregister(String method) { handlers.remove(method); }
    /**
     * A session exists only after a hello was accepted, so events cannot be emitted before the
     * page says hello.
     */
    public boolean isReady() { return !closed && session != null; }

    /** Attaches to the given view, handles its incoming messages and flushes queued outgoing packets. */
    public void tick(KuiWebViewService.View current) {
        if (closed) return;
        // Views are compared by identity; a change posts close to the old view, disables its
        // bridge and resets all session state.
        if (view != current) {
            detach();
            if (current != null) current.enableBridge(true);
            view = current;
        }
        if (view == null) return;
        String[] batch = view.drainMessages();
        // Messages arrive as flat groups of three; an incomplete trailing group is ignored and a
        // group whose generation is not a long is skipped.
        for (int i = 0; i + 2 < batch.length; i += 3) {
            long incomingGeneration;
            try {
                incomingGeneration = Long.parseLong(batch[i]);
            }
            catch (NumberFormatException ignored) {
                continue;
            }
            receive(incomingGeneration, batch[i + 1], batch[i + 2]);
        }
        long now = System.nanoTime();
        // Expiry only frees the id; a handler finishing later can still enqueue its reply if the
        // session is unchanged.
        pending.entrySet().removeIf(entry -> now - entry.getValue() > RESPONSE_TIMEOUT_NANOS);
        for (int sent = 0; sent < TICK; sent++) {
            Outgoing message;
            synchronized (outgoing) { message = outgoing.peekFirst(); }
            if (message == null) return;
            // Queued JSON is reparsed to read back the session and type it was built with.
            JsonObject packet = JsonParser.parseString(message.json).getAsJsonObject();
            // Stale packets from a previous generation or session are dropped without being
            // posted.
            if (message.generation != generation || !Objects.equals(session, packet.get("session").getAsString())) {
                synchronized (outgoing) { outgoing.removeFirst(); }
                continue;
            }
            // A refused post stops this tick's flush with the packet still at the head, so order
            // is kept.
            if (!view.postMessage(message.generation, message.json)) return; // Remove only after the view accepts it.
            // The id becomes reusable only once its response has actually been handed to the view.
            if ("response".equals(packet.get("type").getAsString())) pending.remove(packet.get("id").getAsString());
            synchronized (outgoing) { outgoing.removeFirst(); }
        }
    }

    private void receive(long incomingGeneration, String addressText, String messageText) {
        // An empty address and message is a reset signal: for the triple ("5", "", "") the session
        // is cleared and generation becomes 5 with no session.
        if (addressText.isEmpty() && messageText.isEmpty()) { reset(); generation = incomingGeneration; return; }
        if (messageText == null || messageText.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) return;
        URI address;
        try { address = pageUri(addressText); } catch (IllegalArgumentException ignored) { return; }
        // Only allowed pages are served, compared after the same normalization used by allowPage.
        if (!pages.contains(address)) return;
        JsonElement parsed;
        try { parsed = JsonParser.parseString(messageText); }
        catch (JsonParseException ignored) { return; }
        if (!parsed.isJsonObject()) return;
        JsonObject message = parsed.getAsJsonObject();
        JsonElement version = message.get("v");
        // The version must be a JSON number whose text is exactly "1", so 1 passes while 1.0 or
        // the string "1" are ignored.
        if (version == null || !version.isJsonPrimitive() || !version.getAsJsonPrimitive().isNumber()
                || !"1".equals(version.getAsString())) return;
        String sessionId = stringMember(message, "session");
        if (sessionId == null || sessionId.isEmpty() || sessionId.length() > 128) return;
        String type = stringMember(message, "type");

        if ("hello".equals(type)) {
            // A hello from an older generation than the current one is ignored.
            if (incomingGeneration < generation) return;
            // A repeated hello from the same generation, session and source keeps pending requests
            // and queued packets; any difference starts over, so a generation 3 hello after a
            // generation 2 session resets first.
            if (incomingGeneration != generation || !sessionId.equals(session) || !address.equals(source)) {
                reset(); generation = incomingGeneration; session = sessionId; source = address;
            }
            // Every accepted hello is answered with ready, including repeats.
            enqueue(incomingGeneration, packet("ready"));
            return;
        }
        if (incomingGeneration != generation || !sessionId.equals(session) || !address.equals(source)
                || !"request".equals(type)) return;
        String id = stringMember(message, "id");
        if (id == null || id.isEmpty() || id.length() > 128) return;
        if (pending.containsKey(id)) return; // Ignore duplicate ids while the original request is pending.
        String method = stringMember(message, "method");
        if (method == null || method.isBlank() || method.length() > 128) return;
        // Overload is answered immediately instead of dropped, and the id is not recorded as
        // pending.
        if (pending.size() >= MAX_PENDING) {
            respond(incomingGeneration, sessionId, id, null, "QUEUE_FULL", "Too many pending requests"); return;
        }
        Handler handler = handlers.get(method);
        if (handler == null) { respond(incomingGeneration, sessionId, id, null, "METHOD_NOT_FOUND", "Unknown method"); return; }
        // The id is recorded before the handler runs so a duplicate arriving while it works is
        // ignored.
        pending.put(id, System.nanoTime());
        try {
            JsonElement params = message.has("params") ? message.get("params") : JsonNull.INSTANCE;
            CompletionStage<JsonElement> future = Objects.requireNonNull(handler.handle(new Context(address, session), params));
            // The completion may run later and on another thread; enqueue rejects it if the
            // generation or session changed meanwhile.
            future.whenComplete((result, error) -> {
                if (error != null) LanlaraUI.LOGGER.warn("WebView bridge method {} failed", method, error);
                JsonObject response = response(sessionId, id, result, error == null ? null : "JAVA_ERROR",
                    error == null ? null : "Java handler failed");
                enqueue(incomingGeneration, response);
            });
        } catch (Exception error) {
            LanlaraUI.LOGGER.warn("WebView bridge method {} failed", method, error);
            respond(incomingGeneration, sessionId, id, null, "JAVA_ERROR", "Java handler failed");
        }
    }

    /**
     * Returns null unless the member is a JSON string, so numeric ids or methods are rejected.
     */
    private static String stringMember(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString() : null;
    }

    /**
     * Returns false when no session exists, the name is blank or over 128 characters, the packet
     * exceeds 64 KiB, or the queue is full.
     */
    public boolean emit(String event, JsonElement data) {
        if (!isReady() || event == null || event.isBlank() || event.length() > 128) return false;
        JsonObject packet = packet("event");
        packet.addProperty("event", event);
        packet.add("data", data == null ? JsonNull.INSTANCE : data);
        return enqueue(generation, packet);
    }

    private void respond(long incomingGeneration, String sessionId, String id, JsonElement result, String code, String message) {
        enqueue(incomingGeneration, response(sessionId, id, result, code, message));
    }

    private static JsonObject response(String sessionId, String id, JsonElement result, String code, String message) {
        JsonObject packet = new JsonObject();
        packet.addProperty("v", 1); packet.addProperty("type", "response"); packet.addProperty("session", sessionId);
        // ok is true exactly when no error code was given.
        packet.addProperty("id", id); packet.addProperty("ok", code == null);
        if (code == null) packet.add("result", result == null ? JsonNull.INSTANCE : result);
        else {
            JsonObject error = new JsonObject(); error.addProperty("code", code); error.addProperty("message", message);
            packet.add("error", error);
        }
        return packet;
    }

    private JsonObject packet(String type) {
        JsonObject packet = new JsonObject();
        packet.addProperty("v", 1); packet.addProperty("type", type); packet.addProperty("session", session); return packet;
    }

    private boolean enqueue(long incomingGeneration, JsonObject packet) {
        String json = packet.toString();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // An oversized response is replaced by a MESSAGE_TOO_LARGE error with the same id so the
        // page still gets an answer; other oversized packets are rejected.
        if (bytes.length > MAX_BYTES) {
            if (!"response".equals(packet.get("type").getAsString())) return false;
            json = response(packet.get("session").getAsString(), packet.get("id").getAsString(), null, "MESSAGE_TOO_LARGE", "Response exceeds 64 KiB").toString();
        }
        synchronized (outgoing) {
            // Generation and session are rechecked under the lock so a late completion cannot
            // queue into a newer session.
            if (closed || incomingGeneration != generation || !Objects.equals(session, packet.get("session").getAsString())
                    || outgoing.size() >= MAX_OUTGOING) return false;
            outgoing.addLast(new Outgoing(incomingGeneration, json));
            return true;
        }
    }

    public void detach() {
        if (view != null) {
            // The close packet is posted directly, bypassing the queue, before the bridge is
            // disabled.
            if (session != null) view.postMessage(generation, packet("close").toString());
            view.enableBridge(false);
        }
        view = null;
        reset();
    }

    /**
     * Queued packets and pending ids are discarded, not delivered.
     */
    private void reset() { session = null; source = null; generation = -1L; pending.clear(); synchronized (outgoing) { outgoing.clear(); } }
    /**
     * Detaching first lets the close packet reach the page; afterwards tick returns immediately.
     */
    @Override public void close() { detach(); closed = true; handlers.clear(); pages.clear(); }
    private void checkOpen() { if (closed) throw new IllegalStateException("Bridge closed"); }

    private static URI pageUri(String value) {
        URI uri = URI.create(value).normalize();
        String scheme = uri.getScheme();
        // Relative URLs, opaque ones such as mailto: and URLs carrying user info are refused.
        if (scheme == null || uri.isOpaque() || uri.getRawUserInfo() != null) throw new IllegalArgumentException("Absolute page URL required");
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) path = "/";
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        if ("file".equalsIgnoreCase(scheme)) {
            if (uri.getAuthority() != null && !uri.getAuthority().isEmpty())
                throw new IllegalArgumentException("Remote file URLs are not trusted");
            return URI.create("file:" + path + query).normalize(); // Drop fragments, while retaining file queries.
        }
        if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) || uri.getHost() == null)
            throw new IllegalArgumentException("Only file/http/https page URLs can be trusted");
        int port = uri.getPort();
        if (("https".equalsIgnoreCase(scheme) && port == 443) || ("http".equalsIgnoreCase(scheme) && port == 80)) port = -1;
        String key = scheme.toLowerCase(Locale.ROOT) + "://" + uri.getHost().toLowerCase(Locale.ROOT)
            + (port == -1 ? "" : ":" + port) + path + query;
        return URI.create(key).normalize();
    }
}
