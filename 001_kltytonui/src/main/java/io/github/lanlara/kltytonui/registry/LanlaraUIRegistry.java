/*
 * Maps tag names to element classes, read once from the ElementRegister annotation of each listed
 * class, and builds elements of them by reflection; every built element is added to a weakly held
 * set, so it drops out once nothing else refers to it.
 */
package io.github.lanlara.kltytonui.registry;

import io.github.lanlara.kltytonui.element.Model;
import io.github.lanlara.kltytonui.element.ThemeSwitcher;
import io.github.lanlara.kltytonui.init.Document;
import io.github.lanlara.kltytonui.init.Element;
import io.github.lanlara.kltytonui.registry.annotation.ElementRegister;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class LanlaraUIRegistry {
    /** Live elements made from a registered tag. */
    public static final Set<Element> ELEMENTS = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<String, Class<? extends Element>> TAGS = new HashMap<>();

    static {
        // Each listed class must carry ElementRegister, or getAnnotation returns null and class
        // initialization fails; when two share a value, the later one in the list wins.
        for (Class<? extends Element> type : List.of(ThemeSwitcher.class, Model.class))
            TAGS.put(type.getAnnotation(ElementRegister.class).value(), type);
    }

    private LanlaraUIRegistry() {
    }

    /** A new element of the class registered for the (upper-case) tag, or null when none is. */
    public static Element create(Document document, String tagName) {
        Class<? extends Element> type = TAGS.get(tagName);
        if (type == null) return null;
        try {
            Element element = type.getConstructor(Document.class).newInstance(document);
            ELEMENTS.add(element);
            return element;
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot create <" + tagName + ">", failure);
        }
    }
}
