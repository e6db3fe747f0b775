/*
 * Works out the block height where the cave map view is cut for the current cave layer. An
 * automatic ceiling is stored per layer, so it stays fixed while that layer is shown even if the
 * layer's cave start later moves. Every other case clears the stored value through reset.
 */
package io.github.lanlara.xaeroearth.client.bridge;

import xaero.common.HudMod;
import xaero.common.XaeroMinimapSession;
import xaero.hud.minimap.common.config.option.MinimapProfiledConfigOptions;
import xaero.map.MapProcessor;
import xaero.map.WorldMap;
import xaero.map.config.primary.option.WorldMapPrimaryClientConfigOptions;

public final class CaveModelCeiling {
    private int automaticLayer = Integer.MAX_VALUE;
    private int automaticCeiling = Integer.MAX_VALUE;

    public int resolve(MapProcessor mapProcessor) {
        int layer = mapProcessor.getCurrentCaveLayer();
        // Both extremes mean no cave layer is in use, so the sentinel itself is returned.
        if (layer == Integer.MAX_VALUE || layer == Integer.MIN_VALUE) {
            reset();
            return layer;
        }
        int caveStart = mapProcessor.getMapWorld().getCurrentDimension().getLayeredMapRegions().getLayer(layer).getCaveStart();
        int caveModeStart = WorldMap.INSTANCE.getConfigs().getClientConfigManager().getPrimaryConfigManager()
                .getEffective(WorldMapPrimaryClientConfigOptions.CAVE_MODE_START);
        boolean automaticCaveStart = (caveModeStart == Integer.MAX_VALUE || caveModeStart == Integer.MIN_VALUE)
                && !fixedMinimapCut();
        // A fixed start from either map config, or an unknown cave start, is never cached; for
        // example, a cave start of 63 gives 64.
        if (!automaticCaveStart || caveStart == Integer.MAX_VALUE || caveStart == Integer.MIN_VALUE) {
            reset();
            return caveStart == Integer.MAX_VALUE || caveStart == Integer.MIN_VALUE ? caveStart : caveStart + 1;
        }
        // Only a change of layer recomputes the ceiling.
        if (automaticLayer != layer) {
            automaticLayer = layer;
            automaticCeiling = caveStart + 1;
        }
        return automaticCeiling;
    }

    public void reset() {
        automaticLayer = Integer.MAX_VALUE;
        automaticCeiling = Integer.MAX_VALUE;
    }

    /**
     * True only when a minimap session exists, the minimap is on, manual cave mode is on and its
     * configured start is not Integer.MAX_VALUE.
     */
    private static boolean fixedMinimapCut() {
        XaeroMinimapSession session = XaeroMinimapSession.getCurrentSession();
        if (session == null || !HudMod.INSTANCE.getSettings().getMinimap()
                || !session.getMinimapProcessor().isManualCaveMode()) {
            return false;
        }
        int manual = HudMod.INSTANCE.getHudConfigs().getClientConfigManager()
                .getEffective(MinimapProfiledConfigOptions.MANUAL_CAVE_MODE_START);
        return manual != Integer.MAX_VALUE;
    }
}
