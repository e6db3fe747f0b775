/*
 * Lists the theme style sheets that the game's resource manager can find.
 */
package io.github.lanlara.kltytonui.forge;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceService {
    private ResourceService() {}

    /** Every .css under a namespace's theme/ folder, as "namespace/path". */
    public static List<String> listThemeResourcePaths(ResourceManager resourceManager) {
        List<String> paths = new ArrayList<>();
        // Only the keys of the returned map are read. Each id becomes its namespace and path
        // joined by a slash, so namespace kltytonui with path x.css gives kltytonui/x.css.
        for (ResourceLocation id : resourceManager.m_214159_("theme", id -> id.m_135815_().endsWith(".css")).keySet())
            paths.add(id.m_135827_() + "/" + id.m_135815_());
        return paths;
    }
}
