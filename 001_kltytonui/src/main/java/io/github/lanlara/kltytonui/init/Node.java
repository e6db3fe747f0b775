package io.github.lanlara.kltytonui.init;

public class Node {
    public Document document;
    public Node parentNode;

    /** True when the node's tree root is its document's root element. */
    public boolean isConnected() {
        // Walks up parentNode. A detached subtree ends at its own top, so it is not connected.
        Node root = this;
        while (root.parentNode != null) root = root.parentNode;
        return document != null && root == document.documentElement;
    }
}
