/*
 * Adds the Earth entries to the world map's right-click menu. The entries are navigation, ruler
 * and annotation options, then on/off toggles for saved preferences. Each toggle's label and
 * action are fixed from the preference value at the moment the menu is built.
 */
package io.github.lanlara.xaeroearth.client.ui;

import io.github.lanlara.xaeroearth.client.EarthClient;
import io.github.lanlara.xaeroearth.client.EarthPreferences;
import io.github.lanlara.xaeroearth.client.mapmark.MapAnnotations;
import io.github.lanlara.xaeroearth.client.navigation.MapNavigationOption;
import io.github.lanlara.xaeroearth.client.ui.measurement.MapRuler;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import xaero.map.gui.GuiMap;
import xaero.map.gui.dropdown.rightclick.RightClickOption;

public final class MapContextActions {

    public static void add(GuiMap map, List<RightClickOption> options) {
        // Adds nothing when the map is not themed or its UI is hidden, so the stock menu is left
        // as it is.
        if (!EarthClient.themed(map) || GuiMap.hiddenUI) {
            return;
        }

        MapNavigationOption.add(map, options);

        MapRuler.addOptions(map, options);
        MapAnnotations.addOptions(map, options);

        toggle(map, options, "quality", EarthPreferences.FAST_TERRAIN.get(),
                value -> EarthPreferences.FAST_TERRAIN.set(value));

        // World save prefetching only applies to an integrated server
        if (Minecraft.m_91087_().m_91092_() != null) {
            toggle(map, options, "prefetch", EarthPreferences.BACKGROUND_WORLD_SAVE.get(),
                    value -> EarthPreferences.BACKGROUND_WORLD_SAVE.set(value));
        }
    }

    private static void toggle(GuiMap map,
                               List<RightClickOption> options,
                               String key,
                               boolean current,
                               Consumer<Boolean> set) {
        // The label key ends in the state captured now, e.g. "quality" with true gives
        // "xaeroearth.map.quality.on".
        options.add(new RightClickOption("xaeroearth.map." + key + (current ? ".on" : ".off"),
                options.size(),
                map) {
            @Override
            public void onAction(Screen screen) {
                // Checked again at click time, because the map may have stopped being themed after
                // the menu was built.
                if (!EarthClient.themed(map)) {
                    return;
                }
                // Stores the opposite of the value captured when the menu was built, not of the
                // preference's current value.
                set.accept(!current);
                EarthPreferences.save();
            }
        });
    }

    private MapContextActions() {
    }
}
