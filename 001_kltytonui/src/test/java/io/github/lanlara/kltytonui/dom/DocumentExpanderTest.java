/*
 * Registers a document expander and checks when the document calls each of its hooks. Creating a
 * page runs `apply`, which appends a footer to the body. An insertion the expander rejects throws
 * out of `appendChild`. Removing a body child calls `normalizeRuntimeChildren` and then
 * `restoreRequiredContent` for the body. The expander stays registered after the test, so a shared
 * flag switches its behaviour off in `finally`.
 */
package io.github.lanlara.kltytonui.dom;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.init.Node;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DocumentExpanderTest {
    @Test
    void expanderAttachesContentOnLoadAndGuardsRuntimeChanges() {
        List<String> calls = new ArrayList<>();
        // A one-element array, so the anonymous expander can read a flag the test changes later.
        boolean[] enabled = {true};
        Document.addExpander(new DocumentExpander() {
            @Override
            public void apply(Document doc) {
                if (enabled[0]) doc.body.appendChild(Element.init(doc.createElement("footer")));
            }

            @Override
            public void validateRuntimeInsertion(Document doc, Node parent, Node child) {
                // Tag names come back upper case, so an element created as "script" is matched as
                // "SCRIPT".
                if (enabled[0] && ((Element) child).tagName.equals("SCRIPT")) throw new IllegalArgumentException("internal");
            }

            @Override
            public void normalizeRuntimeChildren(Document doc, Node parent) {
                if (enabled[0]) calls.add("normalize " + ((Element) parent).tagName);
            }

            @Override
            public void restoreRequiredContent(Document doc, Node parent) {
                if (enabled[0]) calls.add("restore " + ((Element) parent).tagName);
            }
        });
        try {
            Document page = Document.create("test/page.html");
            // The footer is expected as the body's last child, after the page's own content.
            Element footer = page.body.children.get(page.body.children.size() - 1);
            assertEquals("FOOTER", footer.tagName);
            assertThrows(IllegalArgumentException.class, () -> page.body.appendChild(Element.init(page.createElement("script"))));
            footer.remove();
            // Normalise runs before restore, each once, for the body the footer left.
            assertEquals(List.of("normalize BODY", "restore BODY"), calls);
            page.dispose();
        } finally {
            // Turning the flag off makes the still-registered expander inert for other tests.
            enabled[0] = false;
        }
    }
}
