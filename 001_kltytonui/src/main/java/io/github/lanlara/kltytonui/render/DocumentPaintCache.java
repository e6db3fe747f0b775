/*
 * Holds at most one paint cache per document in a shared concurrent map; renderers look one up and
 * hand it a runnable that paints the document directly.
 */
package io.github.lanlara.kltytonui.render;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.lanlara.kltytonui.init.Document;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Paints a document, possibly from a cache; paint draws it directly. */
public interface DocumentPaintCache {
    Map<Document, DocumentPaintCache> REGISTERED = new ConcurrentHashMap<>();

    boolean render(Document document, PoseStack matrices, Runnable paint);

    static DocumentPaintCache forDocument(Document document) {
        return REGISTERED.get(document);
    }

    static void register(Document document, DocumentPaintCache cache) {
        REGISTERED.put(document, cache);
    }

    /**
     * Removes only when this cache is still the one registered, so a newer registration survives.
     */
    static void unregister(Document document, DocumentPaintCache cache) {
        REGISTERED.remove(document, cache);
    }
}
