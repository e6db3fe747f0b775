package io.github.lanlara.kltytonui.dom;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Node;

/**
 * 文档扩展器——把额外的结构挂进文档树,并提供运行期子节点变更的钩子。
 */
public interface DocumentExpander {

    /** 把本扩展器负责的内容挂到 {@code doc} 上。 */
    void apply(Document doc);

    /**
     * Apply an expander and report whether it changed the tree. The default always reports a change.
     */
    default boolean applyAndReportChanges(Document doc) {
        // Callers relying on the default treat every apply as a tree change; override to return
        // false when nothing was attached.
        apply(doc);
        return true;
    }

    /**
     * Whether runtime {@code innerHTML} insertion under {@code parent} may be handled as a single
     * batch. Disabled by default.
     */
    default boolean supportsInnerHtmlBatch(Document doc, Node parent) {
        // Returning false makes runtime innerHTML insertions go one child at a time rather than as
        // one batch.
        return false;
    }

    /** Hook used by elements that manage internal DOM structure. */
    default void validateRuntimeInsertion(Document doc, Node parent, Node child) {
    }

    /** Hook used by elements that normalize external live children into internal storage. */
    default void normalizeRuntimeChildren(Document doc, Node parent) {
    }

    /** Hook used by elements that must restore stripped internal required children. */
    default void restoreRequiredContent(Document doc, Node parent) {
    }
}
