/*
 * Keeps one document runtime's script-side proxies of host objects in step with the host tree.
 * wrap asks the script bridge for a proxy built from flags that describe the host's shape, caches
 * it by host identity, and links extra data: a Node's parent and ownerDocument, a callback's
 * function, or an event's detail. treeChanged only queues nodes. synchronizeOwnership later pushes
 * the document roots and relinks each queued node once. release empties the queue and asks the
 * bridge to release the realm.
 */
package io.github.lanlara.kltytonui.script.neon.host;

import dev.mooner.neonjs.NeonValue;

import io.github.lanlara.kltytonui.event.Event;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.init.Node;
import io.github.lanlara.kltytonui.init.Window;
import io.github.lanlara.kltytonui.registry.LanlaraUIRegistry;
import io.github.lanlara.kltytonui.registry.annotation.ElementRegister;
import io.github.lanlara.kltytonui.script.host.KuiScriptHost;
import io.github.lanlara.kltytonui.script.neon.NeonDocumentRuntime;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class NeonDocumentBindings {
    private final NeonDocumentRuntime owner;
    private final NeonValue bridge;
    private final NeonHostIdentity hosts;
    /**
     * Nodes whose parent may have changed since the last synchronizeOwnership; a node queued
     * several times is relinked once.
     */
    private final ConcurrentLinkedQueue<Node> changedNodes = new ConcurrentLinkedQueue<>();

    public NeonDocumentBindings(NeonDocumentRuntime owner, NeonValue bridge) {
        this.owner = owner;
        this.bridge = bridge;
        this.hosts = new NeonHostIdentity(owner.engine().api());
    }

    /**
     * Returns the proxy cached for this exact host object, or null when none was made or the
     * script side has already collected it.
     */
    NeonValue cached(Object host) {
        return hosts.get(host);
    }

    NeonValue wrap(Object host, NeonValue target) {
        // The flags are positional, so their order must match the parameters of the bridge's wrap
        // member.
        NeonValue wrapped = bridge.callMember(
                "wrap",
                target,
                host instanceof KuiScriptHost,
                host instanceof Map,
                host instanceof Window,
                host instanceof NeonCallbackAdapter,
                host.getClass().isArray() || host instanceof List,
                host instanceof Class,
                host instanceof Set,
                host instanceof Iterable,
                host instanceof Iterator,
                NeonHostProperties.of(host).genericGetter(),
                NeonHostProperties.of(host).genericSetter(),
                host instanceof Element,
                converter().classReflection(host)
        );
        // The proxy is cached before linking, so any conversion of this same host during the calls
        // below reuses it instead of wrapping again.
        hosts.put(host, wrapped);
        if (host instanceof Node node) {
            connect(node, wrapped);
            // Only element instances whose class carries ElementRegister and that are present in
            // the registry's ELEMENTS are passed to retainHost.
            if (node instanceof Element element &&
                    element.getClass().isAnnotationPresent(ElementRegister.class) &&
                    LanlaraUIRegistry.ELEMENTS.contains(element)) {
                bridge.callMember("retainHost", wrapped);
            }
        } else if (host instanceof Document document) {
            // A Document links only its root element, and only when that element already has a
            // cached proxy.
            if (document.documentElement != null) connect(document.documentElement);
        } else if (host instanceof NeonCallbackAdapter callback) {
            bridge.callMember("link", wrapped, "callback", callback.function().toGuestValue());
        } else if (host instanceof Event event && event.detail != null) {
            bridge.callMember("link", wrapped, "detail", converter().toGuest(event.detail));
        }
        return wrapped;
    }

    public void treeChanged(Node node) {
        changedNodes.add(node);
    }

    /**
     * Roots are refreshed before queued nodes are relinked; seen compares by reference, so nodes
     * that are equal but distinct are each relinked.
     */
    public void synchronizeOwnership() {
        bridge.callMember("setRoots",
                converter().toGuest(owner.document()),
                converter().toGuest(owner.document().getScriptRoots()));
        Set<Node> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Node node;
        while ((node = changedNodes.poll()) != null) {
            if (seen.add(node)) connect(node);
        }
    }

    public NeonValue invoke(NeonValue function, Object self, Object argument, boolean hasArgument) {
        return bridge.callMember("invoke",
                function,
                converter().toGuest(self),
                converter().toGuest(argument),
                hasArgument);
    }

    public NeonValue invokeArgs(NeonValue function, Object self, Object[] arguments) {
        return bridge.callMember("invokeArgs",
                function,
                converter().toGuest(self),
                converter().toGuest(arguments));
    }

    public void release() {
        changedNodes.clear();
        bridge.callMember("releaseRealm");
    }

    private void connect(Node node) {
        NeonValue target = hosts.get(node);
        if (target != null) connect(node, target);
    }

    private void connect(Node node, NeonValue target) {
        Object parent = node.parentNode;
        // A parentless node that is still connected is treated as a child of its document, so the
        // top of the tree points at the document rather than null.
        if (parent == null && node.isConnected()) parent = node.document;
        bridge.callMember("setParent", target, converter().toGuest(parent));
        bridge.callMember("link", target, "ownerDocument", converter().toGuest(node.document));
    }

    private NeonHostConverter converter() {
        return owner.engine().converter();
    }
}
