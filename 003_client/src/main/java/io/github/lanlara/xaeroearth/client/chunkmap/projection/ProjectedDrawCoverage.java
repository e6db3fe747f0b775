/*
 * Splits visible terrain draws into batches by screen clip rectangle and hands each batch to
 * submit, publishing the current clip through a thread-local. Draws with no entry in clipped go
 * out together first, with whatever clip was already active. Each clip then gets one batch, in the
 * order the clips are first met. A draw with several clips is submitted once per clip. The
 * previous thread-local value is restored afterwards, so calls can nest.
 */
package io.github.lanlara.xaeroearth.client.chunkmap.projection;

import io.github.lanlara.kltytonui.chunkmap.KuiNativeTerrainRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public record ProjectedDrawCoverage(
    Map<KuiNativeTerrainRenderer.Draw, List<Clip>> clipped
) {
    public record Clip(int x, int y, int width, int height) {}

    public static final ProjectedDrawCoverage NONE = new ProjectedDrawCoverage(Map.of());
    /**
     * Read by submit callbacks through currentClip. It is null unless a clip batch is running on
     * this thread.
     */
    private static final ThreadLocal<Clip> ACTIVE = new ThreadLocal<>();

    public static Clip currentClip() {
        return ACTIVE.get();
    }

    public void draw(
        List<KuiNativeTerrainRenderer.Draw> visible,
        Consumer<List<KuiNativeTerrainRenderer.Draw>> submit
    ) {
        // With no clipped draws, everything is submitted in one batch and the thread-local is left
        // unchanged.
        if (clipped.isEmpty()) {
            if (!visible.isEmpty()) {
                submit.accept(visible);
            }
            return;
        }
        ArrayList<KuiNativeTerrainRenderer.Draw> full = new ArrayList<>();
        LinkedHashMap<Clip, List<KuiNativeTerrainRenderer.Draw>> cells = new LinkedHashMap<>();
        for (KuiNativeTerrainRenderer.Draw draw : visible) {
            List<Clip> clips = clipped.get(draw);
            if (clips == null) {
                full.add(draw);
                continue;
            }
            for (Clip clip : clips) {
                // Clips are records and compare by value, so equal rectangles from different draws
                // share one batch.
                cells.computeIfAbsent(clip, ignored -> new ArrayList<>()).add(draw);
            }
        }

        if (!full.isEmpty()) {
            submit.accept(full);
        }
        // The outer clip is saved so that a nested call can restore it. When there was none, the
        // thread-local is removed instead of set to null.
        Clip old = ACTIVE.get();
        try {
            for (var cell : cells.entrySet()) {
                ACTIVE.set(cell.getKey());
                submit.accept(cell.getValue());
            }
        } finally {
            if (old == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(old);
            }
        }
    }
}
