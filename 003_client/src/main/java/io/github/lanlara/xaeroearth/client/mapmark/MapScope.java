package io.github.lanlara.xaeroearth.client.mapmark;

import xaero.map.MapProcessor;

/** One map of Xaero's World Map: world, dimension, subworld and cave layer (Integer.MAX_VALUE is the surface). */
public record MapScope(String world, String dimension, String subworld, int layer) {
    /** The map the processor shows, or null while none is selected. */
    public static MapScope selected(MapProcessor processor) {
        // A missing processor or any missing id gives null rather than a partial scope.
        if (processor == null) return null;
        String world = processor.getCurrentWorldId();
        String dimension = processor.getCurrentDimId();
        String subworld = processor.getCurrentMWId();
        // The cave layer is taken as the processor reports it, including Integer.MAX_VALUE for the
        // surface.
        return world == null || dimension == null || subworld == null ? null
                : new MapScope(world, dimension, subworld, processor.getCurrentCaveLayer());
    }
}
